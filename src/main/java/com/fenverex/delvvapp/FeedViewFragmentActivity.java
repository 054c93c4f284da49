/*
 * Hosts a four-tab ViewPager of feed fragments under a sliding tab strip, all built in onCreate.
 * The adapter creates one fragment per title and passes along the feed type read from the
 * launching intent. Both the page-change listener and the adapter record a "FeedType" analytics
 * event through the shared globals' Mixpanel instance. The listener tracks each page selection,
 * and the adapter tracks the first tab when its fragment is created, which covers the initially
 * shown page.
 */
package com.fenverex.delvvapp;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedViewFragmentActivity extends FenverexFragmentActivity {
    // Instance variables
    private MyPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;

    private final Handler handler = new Handler();

    String feedType = "web";
    FenverexGlobals globals;
    String MPTAG = "Mixpanel, FVFA";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = FenverexGlobals.getInstance();

        // Android accepts window features only before the content view is added, so these come
        // ahead of the layout call.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // Replaces the "web" default, and becomes null if the intent carries no "feed" extra.
        feedType = getIntent().getStringExtra("feed");

        set(R.layout.feed_view_fragment);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.feed_view_tabs);
        pager = (ViewPager) findViewById(R.id.feed_view_pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the screen density; at density 2.0 this gives 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // The strip reads titles and page count from the pager's adapter, so the adapter must be
        // set first.
        tabs.setViewPager(pager);
        tabs.setTextColor(Color.WHITE);
        // Colours are ARGB ints: a full-alpha indicator and a semi-transparent underline.
        tabs.setIndicatorColor(0xffff873a);
        tabs.setUnderlineColor(0x66ff403a);
        tabs.setBackgroundColor(0xff777777);

        // Registered on the strip rather than the pager, because once the strip is attached it
        // forwards page events to this delegate.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener () {
            // Same order as the adapter's titles, so page index i names the selected tab.
            private final String[] TITLES = {"Recommendations", "Most Popular", "Social", "Trending"};
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            
            @Override
            public void onPageSelected(int i) {
                Log.d(MPTAG, TITLES[i]);
                
                JSONObject mpProps = new JSONObject();
                try {
                    mpProps.put("feed", TITLES[i]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each selection is sent as a "FeedType" event whose "feed" property holds the tab
                // title.
                globals.mMixpanel.track("FeedType",     mpProps);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {"Recommendations", "Most Popular", "Social", "Trending"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only the first tab's creation is tracked. FragmentPagerAdapter calls getItem only
            // when a position has no fragment in the manager yet, so this does not repeat on every
            // swipe.
            if(TITLES[position].equals("Recommendations")){
                Log.d(MPTAG, TITLES[position] + "from getItem");
                JSONObject mpProps = new JSONObject();
                try {
                    mpProps.put("feed", TITLES[position]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                globals.mMixpanel.track(   "FeedType",     mpProps);
            }
             // Every tab gets the same feed type, and its own title selects which feed it shows.
             return FeedViewFragment.newInstance(feedType, TITLES[position], pager);
        }
    }
}
