/*
 * Shows one church's details in two swipeable tabs, a timetable and an info page, with a bookmark
 * toggle in the toolbar. onCreate builds the pager and tabs, then copies the church's title, id
 * and address from the launching intent into fields that the fragments and the menu read later.
 * The options menu asks ChurchBookmarkManager for the current state to pick the icon. A tap on the
 * toggle flips the bookmark, swaps the icon, logs an analytics event and shows a snackbar.
 */
package com.ralvavan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that manages a church detail view. It consists of tabs
 * that show the details of the church.
 */
public class DetailsActivity extends AppCompatActivity {

    /**
     * Church data from the launching intent; InfoFragment reads these three fields from its host
     * activity when it builds its view, so they must be filled in by then.
     */
    String title;
    String id;
    String address;

    /**
     * Kept so updateBookmarkButton can reach the toggle item; it stays null until
     * onCreateOptionsMenu has run.
     */
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Add "up" in toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Each tab label comes from the adapter's getPageTitle, so tabs appear in the order
        // fragments were added in setupViewPager.
        tabLayout.setupWithViewPager(viewPager);

        //Aggiorno titolo
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        id = intent.getStringExtra("id");
        address = intent.getStringExtra("address");
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details_menu, menu);
        this.menu = menu;
        //Set the appropriate bookmark button icon
        ChurchBookmarkManager bookmarkManager = new ChurchBookmarkManager(this);
        // The icon reflects the stored state for the id taken from the intent, so reopening the
        // screen for a saved church shows the "on" icon.
        Boolean bookmarked = bookmarkManager.isBookmarked(id);
        updateBookmarkButton(bookmarked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle action bar item clicks here.
        int id = item.getItemId();

        ChurchBookmarkManager bookmarkManager = new ChurchBookmarkManager(this);
        // Uses this.id because the local id in this method holds the menu item id, not the church
        // id; the bookmark object is only used by the toggle branch.
        ChurchBookmarkManager.ChurchBookmark churchBookmark = new ChurchBookmarkManager.ChurchBookmark(title, address, this.id);

        if (id == R.id.bookmark_toggle){
            // toggle's result is treated as the new state: true means the church is now saved,
            // false that it was removed, and the icon, analytics event and snackbar text all
            // follow that value.
            Boolean res = bookmarkManager.toggle(churchBookmark);
            updateBookmarkButton(res);
            String snackbarMsg;
            if (res){
                snackbarMsg = getString(R.string.add_bookmark_snackbar);
                Bundle bundle = new Bundle();
                bundle.putString("origin", "details");
                bundle.putString("uuid", this.id);
                bundle.putString("title", this.title);
                bundle.putString("address", this.address);
                FirebaseAnalytics.getInstance(this).logEvent("save_bookmark", bundle);
            }
            else{
                snackbarMsg = getString(R.string.remove_bookmark_snackbar);
                Bundle bundle = new Bundle();
                bundle.putString("origin", "details");
                bundle.putString("uuid", this.id);
                bundle.putString("title", this.title);
                bundle.putString("address", this.address);
                FirebaseAnalytics.getInstance(this).logEvent("remove_bookmark", bundle);
            }

            Snackbar snackbar = Snackbar.make(findViewById(R.id.details_layout), snackbarMsg, Snackbar.LENGTH_SHORT);
            if (res) {
                // Only the "added" snackbar gets an action, which opens BookmarksActivity.
                snackbar.setAction(R.string.show_all_toast, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent bookmarksIntent = new Intent(getApplicationContext(), BookmarksActivity.class);
                        startActivity(bookmarksIntent);
                    }
                });
            }
            snackbar.show();
        }

        // Returned even after handling the toggle, so the superclass still receives every item.
        return super.onOptionsItemSelected(item);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TimeTableFragment(), getString(R.string.tab_timetable));
        adapter.addFragment(new InfoFragment(), getString(R.string.tab_info));
        viewPager.setAdapter(adapter);
    }

    private void updateBookmarkButton(boolean bookmarked){
        if (bookmarked)
            menu.findItem(R.id.bookmark_toggle).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bookmark_on, getTheme()));
        else
            menu.findItem(R.id.bookmark_toggle).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bookmark_off, getTheme()));
    }

    /**
     * Backs the pager with two parallel lists: index n in mFragmentList is the page and index n in
     * mFragmentTitleList is its tab label. addFragment is the only writer and appends to both, so
     * they stay the same length and getCount can use the fragment list alone. With the two calls
     * in setupViewPager, position 0 is the timetable and position 1 the info page.
     */
    static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
