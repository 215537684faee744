/*
 * Binds each bookmark of the list it is given to a bookmark_item row showing name and address, and
 * routes row actions back to BookmarksActivity. The list is the activity's own bookmarks list, so
 * the activity's edits change getItemCount and what onBindViewHolder reads. Each view holder
 * stores the bound bookmark's name, address and uuid in plain fields; its click, long-click and
 * menu listeners are set once in the constructor and read those fields when fired, so they act on
 * whichever bookmark was bound last. Taps and the menu's timetable item open DetailsActivity, a
 * long tap starts a drag and the menu's delete item calls the activity's deleteItem.
 */
package com.ralvavan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class BookmarksListAdapter extends RecyclerView.Adapter<BookmarksListAdapter.BookmarkViewHolder> {

    /**
     * Used by the holders to start activities, drags and deletes, and as the analytics context.
     */
    final BookmarksActivity activity;
    /**
     * Stored as the same reference the activity passes in, so the activity's removals, insertions
     * and swaps change this list too.
     */
    private List<ChurchBookmarkManager.ChurchBookmark> dataset;

    /**
     * Constructor
     *
     * @param dataset Bookmark dataset
     */
    public BookmarksListAdapter(List<ChurchBookmarkManager.ChurchBookmark> dataset, BookmarksActivity activity) {
        this.dataset = dataset;
        this.activity = activity;
    }

    /**
     * Makes the view holder.
     *
     * @param parent
     * @param viewType
     */
    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookmark_item, parent, false);

        // The row's root is cast to ViewGroup because the holder constructor takes one.
        return new BookmarkViewHolder((ViewGroup) v, activity);
    }

    /**
     *
     * This binds the bookmark information to a view.
     *
     * @param holder   View holder
     * @param position Bookmark position (in the list)
     */
    @Override
    public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        // Copies the bookmark's name into title and its uuid into id; the listeners read these
        // fields, not the list.
        holder.title = dataset.get(position).name;
        holder.address = dataset.get(position).address;
        holder.id = dataset.get(position).uuid;

        // Pushes the copied name and address into the row's labels.
        holder.updateView();
    }



    /**
     *
     * Gets the number of items in the whole dataset
     *
     * @return Number of items
     */
    @Override
    public int getItemCount() {
        // Counts the shared list, so it changes as soon as the activity edits that list.
        return dataset.size();
    }



    /**
     * Binds an item to a view and provides an interface for user actions.
     */
    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {

        // View elements
        public TextView nameLabel, addressLabel;
        /**
         * Anchor for the row's popup menu.
         */
        public ImageView moreButton;

        // Bookmark data model
        public String address, id;
        /**
         * Holds the bookmark name and is sent to DetailsActivity as the title extra.
         */
        public String title;


        /**
         * View holder constructor
         *
         * @param itemElement View wrapper
         * @param activity    Outside activity
         */
        public BookmarkViewHolder(ViewGroup itemElement, final BookmarksActivity activity) {
            // The listeners below are created once per holder and reused each time it is rebound.
            super(itemElement);

            // Getting view views
            nameLabel = itemElement.findViewById(R.id.church_name);
            addressLabel = itemElement.findViewById(R.id.church_address);
            moreButton = itemElement.findViewById(R.id.more_button);


            // Card behaviour
            itemElement.setOnClickListener(new View.OnClickListener() {
                /**
                 * Callback for tap
                 *
                 * @param view
                 */
                @Override
                public void onClick(View view) {
                    // Open details
                    Intent intent = new Intent(activity, DetailsActivity.class);
                    // DetailsActivity receives the bookmark's uuid under id, plus title and
                    // address.
                    intent.putExtra("id", id);
                    intent.putExtra("title", title);
                    intent.putExtra("address", address);
                    activity.startActivity(intent);

                    // Log open details
                    Bundle bundle = new Bundle();
                    bundle.putString("origin", "bookmarks");
                    // Analytics receives the same uuid, title and address, tagged with origin
                    // bookmarks.
                    bundle.putString("uuid", BookmarkViewHolder.this.id);
                    bundle.putString("title", BookmarkViewHolder.this.title);
                    bundle.putString("address", BookmarkViewHolder.this.address);
                    FirebaseAnalytics.getInstance(activity).logEvent("open_details", bundle);
                }
            });
            itemElement.setOnLongClickListener(new View.OnLongClickListener() {
                /**
                 * Start dragging element upon long tap.
                 *
                 * @param view
                 */
                @Override
                public boolean onLongClick(View view) {
                    // Starts a drag through the activity's current helper; returning false means
                    // the long click is not reported as consumed.
                    activity.touchHelper.startDrag(BookmarkViewHolder.this);
                    return false;
                }
            });


            // Popup menu behaviour
            moreButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Show popup menu on tap
                 *
                 * @param view
                 */
                @Override
                public void onClick(View view) {
                    // The menu is anchored to the more button of this row.
                    PopupMenu popup = new PopupMenu(activity, moreButton);
                    popup.getMenuInflater()
                            .inflate(R.menu.bookmark_popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        /**
                         * Perform action when clicking on one of the items.
                         *
                         * @param item
                         */
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Same action as tapping the row, but logged with origin
                            // bookmarks_more.
                            if (item.getItemId() == R.id.show_timetable) {          // Open details
                                Intent intent = new Intent(activity, DetailsActivity.class);
                                intent.putExtra("id", id);
                                intent.putExtra("title", title);
                                intent.putExtra("address", address);
                                activity.startActivity(intent);

                                // Log open details
                                Bundle bundle = new Bundle();
                                bundle.putString("origin", "bookmarks_more");
                                bundle.putString("uuid", BookmarkViewHolder.this.id);
                                bundle.putString("title", BookmarkViewHolder.this.title);
                                bundle.putString("address", BookmarkViewHolder.this.address);
                                FirebaseAnalytics.getInstance(activity).logEvent("open_details", bundle);
                            }
                            else if (item.getItemId() == R.id.delete) {               // Delete bookmark
                                // getAdapterPosition is read at menu-click time, so it reflects
                                // the row's place after any earlier moves.
                                activity.deleteItem(getAdapterPosition());

                                // Log remove bookmark from menu
                                Bundle bundle = new Bundle();
                                bundle.putString("origin", "bookmarks_more");
                                FirebaseAnalytics.getInstance(activity).logEvent("remove_bookmark", bundle);
                            }
                            // Returns true for every item, including ids matched by neither
                            // branch.
                            return true;
                        }
                    });

                    popup.show();
                }
            });

        }

        /**
         * Called after each bind to show the current title and address.
         */
        public void updateView() {
            nameLabel.setText(title);
            addressLabel.setText(address);
        }
    }

}
