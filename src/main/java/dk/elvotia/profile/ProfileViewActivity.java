/*
 * Shows a two-page swipeable screen, with a profile on page 0 and ratings on page 1, under a tab
 * strip and a toolbar title that follows the selected page. onCreate attaches the pager, adapter
 * and TabLayout, then calls init for the up button and the page listener, then gives both tabs
 * icon-only custom views. The shared Global.from value opens the ratings page when it equals
 * "driveratings" and is cleared, so later launches start on page 0.
 */
package dk.elvotia.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import dk.elvotia.R;
import dk.elvotia.helper.Global;

import timber.log.Timber;

public class ProfileViewActivity extends AppCompatActivity {



    ViewPager vpPager;
    FragmentPagerAdapter adapterViewPager;
    private AlertDialog dialog;
    private TabLayout tabLayout;
    private TextView tabView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        setContentView(R.layout.profileview);
        ButterKnife.bind(this);
        vpPager = findViewById(R.id.vpPager);
        adapterViewPager = new ProfileViewActivity.MyPagerAdapter(getSupportFragmentManager());
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(vpPager);
        vpPager.setAdapter(adapterViewPager);
        // Must run after vpPager is assigned, because init adds its page listener to it.
        init();
        // Each tab gets its own inflated TextView, created with no parent; tabView is reused only
        // as a variable.
        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setCompoundDrawablePadding(12);

        // The icon is drawn below the text, 12 px from it, with 25 px of bottom padding.
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_person_black_24dp);
        tabView.setPadding(0, 0, 0, 25);
        // getTabAt(0) and getTabAt(1) exist only because the two-page adapter is already attached;
        // a missing index returns null.
        tabLayout.getTabAt(0).setCustomView(tabView);

        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setCompoundDrawablePadding(12);

        tabView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_chat_black_24dp);
        tabView.setPadding(0, 0, 0, 25);
        tabLayout.getTabAt(1).setCustomView(tabView);

        // Global.from must not be null here.
        if (Global.from.equals("driveratings")){
            // Moving from page 0 to 1 fires onPageSelected, so the title switches to the comments
            // string; the first page shown at launch fires nothing and keeps the layout's title.
            vpPager.setCurrentItem(1);
            Global.from = "";
        }



    }


    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the cases handled in getItem.
         */
        private static int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 returns null, which a count of 2 never asks for.
            switch (position) {
                case 0: // Fragment # 0 - This will show the profile
                    return ProfileViewFragment.newInstance(0, "Page # 2");
                case 1: // Fragment # 1 - This will show the ratings
                    return RatingsFragment.newInstance(1, "Page # 1");

                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Gives "Page 0" or "Page 1".
            return "Page " + position;
        }

    }






    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        // home is the up arrow enabled in init, and it closes the activity; the event still goes
        // on to super.
        if (item.getItemId() == android.R.id.home) {
           finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void init(){
// To show back button in actionbar
Toolbar toolbar = findViewById(R.id.toolbar);
setSupportActionBar(toolbar);
getSupportActionBar().setDisplayHomeAsUpEnabled(true);
// Final so the page listener below can capture it; pages other than 0 and 1 leave the title
// unchanged.
final TextView title = findViewById(R.id.title);
        vpPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position==0){
                    title.setText(R.string.myprofile);
                }else if(position==1){
                    title.setText(R.string.comments);
                }
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });

    }
}
