/*
 * Shows the explanation of the Mass as swipeable pages. A state pager adapter builds one
 * htmlFragment per entry of PAGES and passes it the file name in the "page" argument. viewPager is
 * a public field, reachable from outside the activity.
 */
package com.ralvavan;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * What is the Mass: pages of assets/html/ in a pager. The pages turn it through
 * AndroidInterface.scroll(n) (htmlFragment).
 */
public class MassActivity extends AppCompatActivity {

    /**
     * Array order sets page positions: position 0 is index.html, and getCount follows the array's
     * length, so a file added here becomes a new page.
     */
    static final String[] PAGES = {"index.html", "introductory_rites.html", "liturgy_of_the_word.html", "liturgy_of_the_eucharist.html", "concluding_rites.html"};

    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.mass_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewpager);
        // Only the visible page is resumed; the state adapter may drop off-screen fragments and
        // later rebuild them through getItem, so each page must be built from its arguments alone.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                bundle.putString("page", PAGES[position]);
                htmlFragment fragment = new htmlFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
