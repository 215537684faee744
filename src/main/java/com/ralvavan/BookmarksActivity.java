/*
 * Shows the saved bookmarks in a RecyclerView and lets the user reorder them by dragging and
 * delete them by swiping left or from a row's menu. loadBookmarks reads the list from
 * ChurchBookmarkManager, wraps that same list object in a new BookmarksListAdapter and attaches a
 * fresh ItemTouchHelper. Each edit changes the shared bookmarks list in place, notifies the
 * adapter and then calls consolidateChanges, which writes the whole list back through
 * ChurchBookmarkManager.saveAll. The list is reloaded on each onResume, so bookmark changes made
 * on other screens appear when the user comes back.
 */
package com.ralvavan;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import static com.ralvavan.Constants.DEBUG_TAG;

public class BookmarksActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Rebuilt on every loadBookmarks; the view holders call back into this activity, not into the
     * adapter.
     */
    public BookmarksListAdapter bookmarksListAdapter;
    /**
     * Holds the helper currently attached to the list; view holders start drags through it on a
     * long tap.
     */
    ItemTouchHelper touchHelper;

    /**
     * The same list object the adapter displays, so removing or inserting here changes what the
     * adapter counts and binds.
     */
    List<ChurchBookmarkManager.ChurchBookmark> bookmarks;


    /**
     * Shows a page listing all the bookmarks
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.bookmarks_title));

        recyclerView = findViewById(R.id.recycler_view);
        // Item changes do not alter the RecyclerView's own size, so it can skip relayout of itself
        // when rows change.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // onResume follows onCreate and calls loadBookmarks again, so on first start the list is
        // read twice and the second run replaces the adapter and touch helper.
        this.loadBookmarks();

        // The help overlay is hidden here only, when at least one bookmark exists at creation.
        if (this.bookmarks.size() > 0)
            findViewById(R.id.help_overlay).setVisibility(View.GONE);

    }

    /**
     * Reload bookmarks when the activity is refreshed
     */
    @Override
    protected void onResume() {

        super.onResume();
        this.loadBookmarks();
    }

    /**
     * Method called when a bookmark is deleted.
     *
     * @param position          Position of the item in the bookmarks list
     */
    public void deleteItem(int position) {

        // The removed bookmark is kept in a local variable so the snackbar's undo can put it back.
        ChurchBookmarkManager.ChurchBookmark deleted = bookmarks.remove(position);
        bookmarksListAdapter.notifyItemRemoved(position);
        bookmarksListAdapter.notifyItemRangeChanged(position, bookmarks.size());
        // The deletion is saved at once, before the snackbar shows; undo saves again.
        consolidateChanges();

        Snackbar snackbar = Snackbar.make(findViewById(R.id.bookmarks_layout), R.string.church_bookmark_deleted_snackbar, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.undo_snackbar, new View.OnClickListener() {

            /**
             * Restores data on click
             *
             * @param view
             */
            @Override
            public void onClick(View view) {
                // Undo reinserts at the index captured when the item was deleted: deleting index 2
                // of 5 leaves 4 items, and undo puts it back at 2, giving 5 again.
                bookmarks.add(position, deleted);
                bookmarksListAdapter.notifyItemInserted(position);
                consolidateChanges();
            }
        });

        snackbar.show();
    }

    /**
     * Method called when consolidating changes in the bookmark data model.
     */
    public void consolidateChanges() {
        // saveAll serialises the entire list, so every change rewrites all bookmarks.
        ChurchBookmarkManager bookmarkManager = new ChurchBookmarkManager(this);
        bookmarkManager.saveAll(bookmarks);
    }

    /**
     * Loads bookmarks from the shared preferences.
     */
    public void loadBookmarks() {

        bookmarks = new ChurchBookmarkManager(this).getAll();

        // Create new adapter
        bookmarksListAdapter = new BookmarksListAdapter(bookmarks, this);
        recyclerView.setAdapter(bookmarksListAdapter);

        // Set up drag and swipe listener
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Switch two elements when the user swaps them.

                int firstPosition = viewHolder.getAdapterPosition();
                int secondPosition = target.getAdapterPosition();

                // We swap the element by going one step at a time
                if (firstPosition < secondPosition) {
                    for (int i = firstPosition; i < secondPosition; i++) {
                        Collections.swap(bookmarks, i, i + 1);
                    }
                } else {
                    for (int i = firstPosition; i > secondPosition; i--) {
                        Collections.swap(bookmarks, i, i - 1);
                    }
                }

                bookmarksListAdapter.notifyItemMoved(firstPosition, secondPosition);
                // A move is saved only when the position changed, while the move event is logged
                // on every call.
                if (firstPosition != secondPosition)
                    consolidateChanges();

                // Log move bookmark
                Bundle bundle = new Bundle();
                bundle.putString("origin", "bookmarks_gesture");
                FirebaseAnalytics.getInstance(BookmarksActivity.this).logEvent("move_bookmark", bundle);

                return true;
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                if (viewHolder instanceof BookmarksListAdapter.BookmarkViewHolder) {
                    // A left swipe deletes through the same path as the row menu, so it also
                    // offers undo.
                    deleteItem(viewHolder.getAdapterPosition());

                    // Log remove bookmark from swipe
                    Bundle bundle = new Bundle();
                    bundle.putString("origin", "bookmarks_gesture");
                    FirebaseAnalytics.getInstance(BookmarksActivity.this).logEvent("remove_bookmark", bundle);
                }
            }


            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off here because the view holder's long-click listener
                // starts drags itself.
                return false;
            }
        };

        // The helper of the previous load is detached first.
        if (touchHelper != null)
            touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        Log.i(DEBUG_TAG, "Bookmark list loaded");

    }


    /**
     * Defines the action for the navigateUp button.
     *
     * @return True
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation behaves like Back and closes this screen.
        onBackPressed();
        return true;
    }

}
