/*
 * Hosts the home screen: a five-tab ViewPager under a styled tab strip, a right-hand options
 * drawer, an action-bar popup that switches the feed type among web, apps and events, and a
 * swipeable first-run tour. MyPagerAdapter builds one fragment per tab and publishes the Topics
 * fragment and the Favorites and Recently Viewed row lists through the FenverexGlobals singleton,
 * whose refresh flags are read back when a tab is selected. Feed-type changes are kept in feedType
 * and, in most paths, pushed to the Home tab's fragment by changeGlobalState. Topic subscriptions
 * arriving through onNewIntent or onTopicSelected are sent as add_user_keyword or
 * remove_user_keyword requests, and local state changes only when the response Status is OK. Most
 * user actions also send Mixpanel events.
 */
package com.fenverex.delvvapp;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.fenverex.delvvapp.views.OnSwipeTouchListener;
import com.fenverex.ui.ActionItem;
import com.fenverex.ui.QuickAction;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself in FenverexGlobals as home and receives topic picks from fragments
 * through OnTopicSelectedListener.
 */
public class HomeFragmentPagerActivity extends FenverexFragmentActivity implements OnTopicSelectedListener {
	
	private final Handler handler = new Handler();

	FenverexGlobals globals;

	/**
	 * Feed type handed to each new feed fragment and to the Home fragment by changeGlobalState;
	 * starts as web, and onCreate replaces it with the intent's feed extra when present.
	 */
	String feedType = "web";
	/**
	 * Tab index requested by the launching or new intent; -1 means none was requested.
	 */
	int pagenum = -1;
	/**
	 * Single-element array reused on every changeGlobalState call to carry feedType to the Home
	 * fragment.
	 */
	String[] globalSettings = new String[1];

	String MPTAG = "Mixpanel, FVFA";
	/**
	 * Properties for the LandOnFeed event sent in onCreate.
	 */
	JSONObject landed = new JSONObject();
	
	/**
	 * Builds the tabs by position: 0 Home, 1 Topics, 2 Trending, 3 Favorites, 4 Recently Viewed.
	 * TITLES and FEEDTYPES are parallel, so FEEDTYPES[position] names the feed a tab loads;
	 * position 0, for example, loads Recommended under the Home title.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "Home", "Topics", "Trending", "Favorites", "Recently Viewed"};
        private final String[] FEEDTYPES = { "Recommended", "Explore", "Trending", "Favorites", "Recently Viewed"};
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			
		}
		
		/**
		 * Reproduces the tag FragmentPagerAdapter gives the fragments it adds, built from the
		 * pager's view id and the position, so findFragmentByTag can find a tab's fragment once it
		 * exists. For a pager id of 7 and index 3 the tag is android:switcher:7:3.
		 */
		public String getFragmentTag(int index){
			Log.d(TAG, "Frag tag: "+index);
			return "android:switcher:" + pager.getId() + ":" + index;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}
	    

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * FragmentPagerAdapter calls this when it has no fragment under the position's tag, so the
		 * analytics and globals side effects here happen when a tab's fragment is created, not on
		 * every visit.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// Home also falls through to the final else below, which builds its fragment; this
			// block only sends the HomeFeed event.
			if (TITLES[position].equals("Home")) {
				Log.d(MPTAG, TITLES[position]);
				JSONObject detailProperties = new JSONObject();
				try {
					detailProperties.put("feed", "Home");
				} catch (JSONException e) {
					e.printStackTrace();
				}  
				globals.mMixpanel.track("HomeFeed", detailProperties);
				
				Log.i(TAG, "MyPagerAdapter Set with feed type : " + feedType);
			} 
			
			// Topics is the only tab not backed by a NewFeedViewFragment.
			if(position == 1 ){
				Log.d(TAG, "POPULATING POSITION 1");
				getSupportFragmentManager();
				// The topics page is published in FenverexGlobals so onNewIntent and onTopicSelected
				// can add or remove topics on it.
				TopicSubscriberFragment mysf = TopicSubscriberFragment.newInstanceMyTopics();
				f = mysf;
				FenverexGlobals.getInstance().home_mysf = mysf;
			}	
			else if(position == 2){ //Trending
				Log.d(TAG, "POPULATING POSITION 2");
				// Trending gets a feed fragment with no globals registration and no
				// back-reference.
				f = NewFeedViewFragment.newInstance(feedType, FEEDTYPES[position], pager);
				Log.d(TAG, "feed found for nfvf : " + FEEDTYPES[position]);
			}
			else {
				// Positions 0, 3 and 4 land here.
				NewFeedViewFragment f2 = 
						NewFeedViewFragment.newInstance(feedType, FEEDTYPES[position], pager);
				
				f = f2;
				Log.d(TAG, "feed found for nfvf : " + FEEDTYPES[position]);
				
				// The favorites and recently viewed row lists are shared through FenverexGlobals by
				// reference to the fragment's mRows.
				if(TITLES[position].equals("Favorites")){
					FenverexGlobals.getInstance().favorites = f2.mRows;
				}
				if(TITLES[position].equals("Recently Viewed")){
					FenverexGlobals.getInstance().recently_viewed = f2.mRows;
				}
				// Only the Home fragment gets a back-reference to this activity.
				if(TITLES[position].equals("Home")){
					f2.parentActivity=HomeFragmentPagerActivity.this;
				}
			}
			
			return f;
		}
	} 
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	public MyPagerAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// requestFeature has to run before any content is added to the window, which is why it
		// precedes set.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		if (getActionBar() != null) {
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.action_bar);
		getActionBar().show();
		}
		
		globals = FenverexGlobals.getInstance();
	    
        Log.d("ActiveView", "onCreate AB variant trackedfvfa_"+globals.user_variant);
        try {
			landed.put("feed","home");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Sent on every creation of the activity, including recreation after a configuration
		// change.
		globals.mMixpanel.track("LandOnFeed", landed);
		
		// setOnce leaves the $transitioned people property unchanged if it is already set.
		globals.mMixpanel.getPeople().setOnce("$transitioned", true);
	
		// getStringExtra returns null when the extra is absent, hence the fallback to web.
		feedType = getIntent().getStringExtra("feed");
		if (feedType == null) 
			feedType = "web";
		Log.d(TAG, "FEED TYPE: " + feedType);

		// set builds the drawer and the content layout; the findViewById calls for the tabs and
		// pager only succeed after it.
		this.set(R.layout.feed_view_fragment);
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.feed_view_tabs);
		tabs.setAllCaps(true);

	  
		pager = (ViewPager) findViewById(R.id.feed_view_pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		
		globals.home = this;
		pager.setAdapter(adapter);

		Log.d("Mixpanel, HFPA","before setpage in HFPA");
		pagenum = getIntent().getIntExtra("pagenum", -1);
		// Values of 4 and above are ignored, so Recently Viewed cannot be opened from the intent;
		// -1, the default for an absent extra, leaves the pager on Home.
		if(pagenum != -1 && pagenum < 4){
			Log.d("Mixpanel, HFPA","STARTED FROM PN, set page: "+pagenum);
			pager.setCurrentItem(pagenum);
		}
		
		// Converts 4 dp to pixels for the current screen, e.g. 8 px at density 2.0.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		Typeface tf = Typeface.createFromAsset(
				getAssets(), "HelveticaNeue-Light.otf");
		// Binding the strip to the pager builds one tab per adapter page, labelled with
		// getPageTitle.
		tabs.setViewPager(pager);
		// Padding and text size are given in sp and converted with spToPixels, so they follow the
		// user's font scale.
		tabs.setTabPaddingLeftRight((int)spToPixels(this, 15));
		tabs.setTextSize((int)spToPixels(this, 16));
		tabs.setTypeface(tf, Typeface.NORMAL);
		tabs.setBackgroundColor(Color.parseColor("#3988E2"));
		tabs.setIndicatorColor(Color.parseColor("#FFFFFF"));
		tabs.setIndicatorHeight(12);
		tabs.setTextColor(Color.parseColor("#FFFFFF"));
		tabs.setDividerColor(Color.parseColor("#3988E2"));
		adapter.getItem(2);
			// The strip passes the pager's page changes on to this listener; each selection logs
			// the tab, brings the tab strip back and refreshes the tab if FenverexGlobals marks it
			// stale.
			tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	

			// Must stay in step with the adapter's TITLES, since the same position indexes both.
			private final String[] TITLES = { "Home", "Topics", "Trending", "Favorites", "Recently Viewed" };
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Holds animating true for 200 ms so scrollUp and scrollDown ignore calls during
				// the page switch, then runs scrollDown, which slides the tab strip back if it was
				// up.
				animating = true;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
				    public void run() {
				    	animating = false;
				    	scrollDown();
				    }
				}, 200); 
				Log.d(MPTAG, TITLES[position]);
				JSONObject detailProperties = new JSONObject();
				try {
					detailProperties.put("feed", TITLES[position]);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}  
				globals.mMixpanel.track("HomeFeed", detailProperties);
				
				if (TITLES[position].equals("Topics")){
					if(FenverexGlobals.getInstance().refresh_topics == true){
						{
							FragmentManager fm = getSupportFragmentManager();
							// The refresh flag is cleared only after the fragment is found, so if
							// the tab's fragment doesn't exist yet the flag stays set and is
							// checked again on the next selection.
							Fragment f = fm.findFragmentByTag(adapter.getFragmentTag(1));
					    	if(f != null){
					    	TopicSubscriberFragment tsf = (TopicSubscriberFragment)f;
					    	tsf.doPopulation();
					    	FenverexGlobals.getInstance().refresh_topics=false;
					    	}
				    	}
					}
						
				}
				
				// Favorites and Recently Viewed are invalidated while Home is fully refreshed;
				// each has its own flag in FenverexGlobals and uses the tab index that
				// getFragmentTag expects.
				if (TITLES[position].equals("Favorites")){
					if(FenverexGlobals.getInstance().refresh_favorites == true){
						FragmentManager fm = getSupportFragmentManager();
						Fragment f = fm.findFragmentByTag(adapter.getFragmentTag(3));
				    	if(f != null){
				    		NewFeedViewFragment fvf = (NewFeedViewFragment)f;
				    		fvf.invalidate();
				    		FenverexGlobals.getInstance().refresh_favorites=false;
				    	}
					}
				}
				else if(TITLES[position].equals("Recently Viewed"))
				{
					if(FenverexGlobals.getInstance().refresh_recently_viewed == true){
						FragmentManager fm = getSupportFragmentManager();
						Fragment f = fm.findFragmentByTag(adapter.getFragmentTag(4));
				    	if(f != null){
				    		NewFeedViewFragment fvf = (NewFeedViewFragment)f;
				    		fvf.invalidate();
				    		FenverexGlobals.getInstance().refresh_recently_viewed=false;
				    	}
					}
				}
				else if(TITLES[position].equals("Home"))
				{
					if(FenverexGlobals.getInstance().refresh_recommendations == true){
						FragmentManager fm = getSupportFragmentManager();
						Fragment f = fm.findFragmentByTag(adapter.getFragmentTag(0));
				    	if(f != null){
				    		NewFeedViewFragment fvf = (NewFeedViewFragment)f;
				    		fvf.refresh();
				    		FenverexGlobals.getInstance().refresh_recommendations=false;
				    	}
					}
					
				}
					
				
			}
		});
	}
	
	/**
	 * mRightDrawer is created in set, so this works only after onCreate has called set.
	 */
	public void openDrawer(){
		mRightDrawer.openMenu();
	}

	/**
	 * Multiplies by scaledDensity, which includes the user's font scale: 16 sp at scaledDensity
	 * 3.0 gives 48 px. Callers cast the result to int, truncating any fraction.
	 */
	public static float spToPixels(Context context, float sp) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return sp * scaledDensity;
	}
	
 /**
  * Replace setContentView basically so that I can add another layer around 
  * the fragment passed in
  * @param layoutResID
  */
	@Override
	public void set(int layoutResID) {
	    // Wraps the given layout as the content of a right-side overlay drawer that can be dragged
	    // from anywhere in the window, with menu_right as its menu.
	    mRightDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
	    mRightDrawer.setContentView(layoutResID);
	    mRightDrawer.setMenuView(R.layout.menu_right);
	    mRightDrawer.setMenuSize(500);
	    
	    Typeface tf = Typeface.createFromAsset(
				getAssets(), "HelveticaNeue-Light.otf");
	    TextView tv = (TextView) mRightDrawer.findViewById(R.id.do_header);
	    tv.setTypeface(tf);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_header);
	    tv.setTypeface(tf);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_sort);
	    // The section headings are bold and the options regular.
	    tv.setTypeface(tf, Typeface.BOLD);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_most_recent);
	    tv.setTypeface(tf, Typeface.BOLD);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_most_popular);
	    tv.setTypeface(tf);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_most_shared);
	    tv.setTypeface(tf);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_filter);
	    tv.setTypeface(tf, Typeface.BOLD);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_recommended);
	    tv.setTypeface(tf, Typeface.BOLD);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_keyword_match);
	    tv.setTypeface(tf);
	    tv = (TextView) mRightDrawer.findViewById(R.id.do_all_articles);
	    tv.setTypeface(tf);
	    
	    mRightDrawer.setTouchBezelSize(0); // the drawer applies it to its touch area when measured
	    
	    // Every option in the drawer, including Done, only closes the drawer; no choice is
	    // recorded here.
	    View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRightDrawer.closeMenu();
			}

			
		};
		mRightDrawer.findViewById(R.id.do_most_recent).setOnClickListener(ocl);
		mRightDrawer.findViewById(R.id.do_most_popular).setOnClickListener(ocl);
		mRightDrawer.findViewById(R.id.do_most_shared).setOnClickListener(ocl);
		mRightDrawer.findViewById(R.id.do_recommended).setOnClickListener(ocl);
		mRightDrawer.findViewById(R.id.do_keyword_match).setOnClickListener(ocl);
		mRightDrawer.findViewById(R.id.do_all_articles).setOnClickListener(ocl);
		mRightDrawer.findViewById(R.id.do_done).setOnClickListener(ocl);
	    
	    super.set(layoutResID);
	}
	
	
    /**
     * Kept so switchFeedType can refresh the popup built in onCreateOptionsMenu; null until that
     * method runs with an action bar present.
     */
    QuickAction quickActionReference;
    /**
     * Created in onCreateOptionsMenu; switchFeedType updates these directly and needs them to
     * exist.
     */
    private ActionItem webItem;
    private ActionItem appsItem;
    private ActionItem eventsItem;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Every handler below is installed only when an action bar exists.
    	if (getActionBar() != null) {
    		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			
    		getActionBar().setCustomView(R.layout.action_bar);
			getActionBar().show();

			View home_btn = 
					getActionBar().getCustomView().findViewById(R.id.home);
			View category = 
					getActionBar().getCustomView().findViewById(R.id.middle);
			Typeface tf = Typeface.createFromAsset(
					getAssets(), "HelveticaNeue-Light.otf");
			TextView delvvtext = (TextView) getActionBar().getCustomView().findViewById(R.id.fenverex_text);
			TextView cattext = (TextView) getActionBar().getCustomView().findViewById(R.id.category_text);
			delvvtext.setTypeface(tf, Typeface.NORMAL);
			cattext.setTypeface(tf, Typeface.BOLD);
			
			// The category label's current text decides which of the three items starts selected;
			// for any other text none of the setSelected calls run.
			String curtext = cattext.getText().toString();            
			            
	        // create the action item
	        
	        webItem 	= new ActionItem(1, "news", "Articles from around the web, curated for you by Glean.", getResources().getDrawable(R.drawable.web_icon_unselected));
	        // Action ids 1, 2 and 3 identify news, apps and events to the click listener below.
	        appsItem 	= new ActionItem(2, "apps", "Find the best apps on Glean, tuned to your interests.", getResources().getDrawable(R.drawable.app_icon_unselected));
	        eventsItem	= new ActionItem(3, "events", "Never miss out - find out what's going on near you.", getResources().getDrawable(R.drawable.event_icon_unselected));
	        
	        if (curtext.equals("news")) { 
	        webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_selected));
	        webItem.setSelected(true);
	        appsItem.setSelected(false);
	        eventsItem.setSelected(false);
	        } else if (curtext.equals("apps")) {
	        	appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_selected));
	        	appsItem.setSelected(true);
	        	webItem.setSelected(false);
	        	eventsItem.setSelected(false);
	        } else if (curtext.equals("events")) {
	        	eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_selected));
	        	eventsItem.setSelected(true);
	        	appsItem.setSelected(false);
	        	webItem.setSelected(false);
	        }
	        
	        // One popup per onCreateOptionsMenu call, shared by the click handler, the category
	        // button and quickActionReference.
	        final QuickAction quickAction = new QuickAction(this, QuickAction.VERTICAL);
	        
	        quickAction.addActionItem(webItem);
	        quickAction.addActionItem(appsItem);
	        quickAction.addActionItem(eventsItem);
	    
	        // Each choice updates the label, swaps the icons so only the chosen item shows as
	        // selected, redraws the popup, sets feedType and pushes it to the Home fragment. Any
	        // id other than 1 or 2 is treated as events.
	        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            @Override
	            public void onItemClick(QuickAction source, int pos, int actionId) {           
	                quickAction.getActionItem(pos);
	                
	                //here we can filter which action item was clicked with pos or actionId parameter
	                if (actionId == 1) { // news
	                    Toast.makeText(getApplicationContext(), "news", Toast.LENGTH_SHORT).show();
	                    cattext.setText("news");
	                    webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_selected));
	                    appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_unselected));
	                    eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_unselected));
	                    webItem.setSelected(true);
	                    appsItem.setSelected(false);
	                    eventsItem.setSelected(false);
	                    quickAction.refresh();
	                    feedType = "web";
	                    changeGlobalState();
	                } else if (actionId == 2) { // apps
	                    Toast.makeText(getApplicationContext(), "apps", Toast.LENGTH_SHORT).show();
	                    cattext.setText("apps");
	                    webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_unselected));
	                    appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_selected));
	                    eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_unselected));
	                    appsItem.setSelected(true);
	                    webItem.setSelected(false);
	                    eventsItem.setSelected(false);
	                    quickAction.refresh();
	                    feedType = "apps";
	                    changeGlobalState();
	                } else {
	                	//event
	                	Toast.makeText(getApplicationContext(), "events", Toast.LENGTH_SHORT).show();
	                	cattext.setText("events");
	                	webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_unselected));
	                	appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_unselected));
	                	eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_selected));
	                	eventsItem.setSelected(true);
	                	appsItem.setSelected(false);
	                	webItem.setSelected(false);
	                	quickAction.refresh();
	                	feedType = "events";
	                	changeGlobalState();	                	
	                }
	            }
	        });
	        
	        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
	            @Override
	            public void onDismiss() {
	            }
	        });
	     category.setOnClickListener(
	    	    new View.OnClickListener() {
	    	        @Override
	    	        public void onClick(View v) {
	    				// The popup is anchored to the middle_arrow view rather than to the
	    				// clicked view.
	    				View ct = HomeFragmentPagerActivity.this.findViewById(R.id.middle_arrow);
	    				quickAction.show(ct);}
	    	    });
	     
	     View search = 
					getActionBar().getCustomView().findViewById(R.id.search);
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// FLAG_ACTIVITY_NO_ANIMATION together with overridePendingTransition(0, 0)
					// opens search with no transition animation.
					Intent intent = new Intent(HomeFragmentPagerActivity.this, SearchFragmentPagerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});  
			
		// The home button opens mDrawer, which is distinct from mRightDrawer opened by openDrawer.
		home_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				HomeFragmentPagerActivity.this.mDrawer.openMenu();
			}
		});
		
		quickActionReference = quickAction;
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Shows the given feed type in the action bar and popup, matched ignoring case; an unknown
     * value changes only the fonts. Only the apps case sends PushToAppFeed and calls
     * changeGlobalState, so web and events change feedType without notifying the Home fragment.
     */
    public void switchFeedType(String fT){
    	Typeface tf = Typeface.createFromAsset(
				getAssets(), "HelveticaNeue-Light.otf");
		TextView delvvtext = (TextView) getActionBar().getCustomView().findViewById(R.id.fenverex_text);
		TextView cattext = (TextView) getActionBar().getCustomView().findViewById(R.id.category_text);
		delvvtext.setTypeface(tf, Typeface.NORMAL);
		cattext.setTypeface(tf, Typeface.BOLD);
		
		cattext.getText().toString();            
        
	    if(fT.equalsIgnoreCase("web")){
	    	Toast.makeText(getApplicationContext(), "news", Toast.LENGTH_SHORT).show();
            cattext.setText("news");
            webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_selected));
            appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_unselected));
            eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_unselected));
            webItem.setSelected(true);
            appsItem.setSelected(false);
            eventsItem.setSelected(false); 
            quickActionReference.refresh();
            feedType = "web";
	    }
	    else if(fT.equalsIgnoreCase("apps")){
	    	Toast.makeText(getApplicationContext(), "apps", Toast.LENGTH_SHORT).show();
            cattext.setText("apps");
            appsItem.setSelected(true);
            webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_unselected));
            appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_selected));
            eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_unselected));
            webItem.setSelected(false);
            eventsItem.setSelected(false); 
            feedType = "apps";
            
            Log.d("Mixpanel", "switchFeedType");
            FenverexGlobals globals = FenverexGlobals.getInstance();
            JSONObject itemProps = new JSONObject();
            globals.mMixpanel.track("PushToAppFeed", itemProps);
            
	    	changeGlobalState();
	    }
	    
	    else if(fT.equalsIgnoreCase("events")){
	    	Toast.makeText(getApplicationContext(), "events", Toast.LENGTH_SHORT).show();
            cattext.setText("events");
            webItem.setIcon(getResources().getDrawable(R.drawable.web_icon_unselected));
            appsItem.setIcon(getResources().getDrawable(R.drawable.app_icon_unselected));
            eventsItem.setIcon(getResources().getDrawable(R.drawable.event_icon_selected));
            eventsItem.setSelected(true);
            appsItem.setSelected(false);
            webItem.setSelected(false); 
            feedType = "events";
	    }
	    
	    if(quickActionReference != null){
	    	Log.d("HFPA","refresh quick action");
	    	quickActionReference.refresh();
	    }
    }
    
    /**
     * Slides the tab strip up once; animating blocks repeat calls, and 200 ms later both flags
     * change together so the strip counts as up.
     */
    public void scrollUp() {
    	if (!this.animating && !this.scrolledUp) {
    	final Animation slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_filled);
    	this.tabs.startAnimation(slideUpAnim);
    	this.animating = true;
    	
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one, normally the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
		    public void run() {
		    	animating = false;
		    	scrolledUp = true;
		    }
		}, 200);    	
    	}
    } 
    
    /**
     * Mirror of scrollUp: acts only when the strip is up and nothing is animating, so a scrollDown
     * right after scrollUp is ignored until the 200 ms delay has set scrolledUp.
     */
    public void scrollDown() {
    	
    	if (!this.animating && this.scrolledUp) {
    	final Animation slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_filled);
    	this.tabs.startAnimation(slideDownAnim);
    	this.animating = true;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
		    public void run() {
		    	animating = false;
		    	scrolledUp = false;
		    }
		}, 200); 
    	}
    } 
    
    /**
     * True while the tab strip is slid up; changed only by the delayed runnables in scrollUp and
     * scrollDown.
     */
    public boolean scrolledUp = false;
    /**
     * Shared guard for scrollUp, scrollDown and page selection; while true neither scroll method
     * starts an animation.
     */
    public boolean animating = false;
    
    
	/**
	 * Handles three kinds of extras, checked in this order: topics to subscribe, topics_to_remove
	 * to unsubscribe, otherwise a page and feed switch. Topic extras are dropped while
	 * FenverexGlobals.home_mysf is null, and only the adapter sets it when building position 1.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("Mixpanel, HFPA","onNewIntent");
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that created
		// the activity.
		this.setIntent(intent);
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			TopicSubscriberFragment topic_fragment = 
					FenverexGlobals.getInstance().home_mysf;
			
			if(extras.containsKey("topics")){
				if(topic_fragment != null){
					// newstring = Cupcake:id;Donut:id;Eclair:id;...
					String[] ts = extras.getString("topics").split(";");
					// For Cupcake:12;Donut the entries are Cupcake:12, giving name Cupcake and id
					// 12, and Donut, which has no id; an empty entry, like the middle of a;;b, has
					// an empty name and is skipped.
					for(String s: ts){
						String tdetail[] = s.split(":");
						String tname = tdetail[0];
						if (tname.length() > 0){
							Topic topic = new Topic();
							topic.name = tname;
							if (tdetail.length == 2){
								int tid = Integer.parseInt(tdetail[1]);
								topic.id = tid;
							}
							
							// A request is sent only for names not already in the user's keywords,
							// and none at all while that list is null.
							if (FenverexGlobals.getInstance().user.keywords != null
									&& !FenverexGlobals.getInstance().user.keywords.contains(tname)) {
								// One add request per new topic runs on the thread pool; the
								// keyword list and topic fragment change only in the callback, and
								// only when Status is OK.
								new HttpFetcher(	
										this, new HttpFetcher.FetcherCallback() {
											@Override
											public void onPostExecute(String result) {     		
												Log.d("HFPA TopicSubscriptionFrag", "JSON response: " + result);
												
												ObjectMapper mapper = new ObjectMapper();
												TypeReference<LinkedHashMap<String,Object>> typeRef 
												= new TypeReference<LinkedHashMap<String,Object>>() {}; 
												try {
													LinkedHashMap<String,Object> o = mapper.readValue(result, typeRef);
													
													// A missing Status or a body that isn't a JSON
													// object ends in the catch below, so the user sees
													// the same error toast as for a non-OK status.
													String success = (String) o.get("Status");
													Log.d("HFPA TopicSubscriptionFrag", "stripped from JSON: " + success);
													
													if(success.equals("OK")){
														Log.d("HFPA TopicSubscriptionFrag", "- - passed success check ");
														// perform success actions
														
														FenverexGlobals.getInstance().user.keywords.add(tname);
														topic_fragment.AddTopicToList(tname);
														
													} else {
														// perform failure actions
														Toast.makeText(getApplicationContext(), "Error, topic not added", Toast.LENGTH_LONG).show();
													}

												} catch (Exception e) {
													e.printStackTrace();
													Toast.makeText(getApplicationContext(), "Error, topic not added", Toast.LENGTH_LONG).show();
												}
											}
										}
										).executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												"add_user_keyword",
												tname);
							}
						}
					}
				}
			}else if(extras.containsKey("topics_to_remove")){
				if(topic_fragment != null){
					// handle topics_to_remove
					String[] ts = extras.getString("topics_to_remove").split(";");
					// Unlike the add path, every entry here must carry name:id, because tdetail[1]
					// is read for each one.
					for(String s: ts){
						String tdetail[] = s.split(":");
						String tname = tdetail[0];
						int tid = Integer.parseInt(tdetail[1]);
						Topic topic = new Topic();
						topic.name = tname;
						topic.id = tid;
	
						// Removal is requested only for names the user currently has.
						if (FenverexGlobals.getInstance().user.keywords != null
								&& FenverexGlobals.getInstance().user.keywords.contains(tname)) {
							new HttpFetcher(	
									this, new HttpFetcher.FetcherCallback() {
										@Override
										public void onPostExecute(String result) {     		
											Log.d("HFPA TopicSubscriptionFrag", "JSON response: " + result);
											
											ObjectMapper mapper = new ObjectMapper();
											TypeReference<LinkedHashMap<String,Object>> typeRef 
											= new TypeReference<LinkedHashMap<String,Object>>() {}; 
											try {
												LinkedHashMap<String,Object> o = mapper.readValue(result, typeRef);
												
												String success = (String) o.get("Status");
												Log.d("HFPA TopicSubscriptionFrag", "stripped from JSON: " + success);
												
												if(success.equals("OK")){
													Log.d("HFPA TopicSubscriptionFrag", "- - passed success check ");
													// perform success actions
													
													FenverexGlobals.getInstance().user.keywords.remove(tname);
													topic_fragment.RemoveTopicFromList(tname);
													
												} else {
													// perform failure actions
													Toast.makeText(getApplicationContext(), "Error, topic not removed", Toast.LENGTH_LONG).show();
												}

											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(getApplicationContext(), "Error, topic not removed", Toast.LENGTH_LONG).show();
											}
										}
									}
									).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											"remove_user_keyword",
											tname);
						}
					}
				}
			}else{
				// getInt returns 0 when pagenum is absent, so an intent carrying only a feed also
				// moves the pager to Home.
				int pn = extras.getInt("pagenum");
				String fT = extras.getString("feed");
				
				Log.d("Mixpanel, HFPA","-- pn from onNew: "+pn+ " feedType: "+fT);
				Log.d(TAG,"onNewIntent hit");
				// Only web, apps and events are accepted as a new feed type; other values leave
				// feedType and the Home fragment unchanged.
				if(fT != null && fT != feedType)
					if(fT.equals("web") | fT.equals("apps") | fT.equals("events")){
						feedType = fT;
						changeGlobalState();
					}
				pagenum=pn;
				// Pages 0 to 3 are selectable here; 4 and any negative value are ignored.
				if(pagenum > -1 && pagenum < 4){
					Log.d("Mixpanel, HFPA","STARTED FROM PN, set page "+pagenum);
					pager.setCurrentItem(pagenum);
				}
				
			}
		}
	}
	
	/**
	 * Pushes feedType to the Home tab's fragment, found by its pager tag. If that fragment doesn't
	 * exist yet nothing is sent, and the new feedType reaches Home only when the adapter later
	 * builds that tab with it.
	 */
	public void changeGlobalState() {
		FragmentManager fm = getSupportFragmentManager();
		
		Fragment f = fm.findFragmentByTag(adapter.getFragmentTag(0));
		Log.d(TAG,"CHANGEGLOBALSTATE: "+feedType);
		if(f != null){
			NewFeedViewFragment fvf = (NewFeedViewFragment)f;
			globalSettings[0] = feedType;
			fvf.changeGlobalState("HFPA", globalSettings);
		}
	}

	@Override
	  public void onBackPressed() {
	    // Back always asks for confirmation; Yes sends the Exit event and finishes, No only closes
	    // the dialog.
	    new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle("Whoops!")
	            .setMessage("Are you sure you want to exit Glean?")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    
                		JSONObject itemProps = new JSONObject();
        				Log.d("Mixpanel", "Exit");
						try {
							itemProps.put("exit", "exit");
						} catch (JSONException e) {
							e.printStackTrace();
						}  
        				
        				globals.mMixpanel.track("Exit",itemProps);
        				
        				finish();    
	                }
	
	            })
	            .setNegativeButton("No", null)
	            .show();
	  }
	
	
	/**
	 * Swipe listener shared by every tour page; tour_step resets it after a bounce at either end.
	 */
	private OnSwipeTouchListener ostl;
	FrameLayout fullframe, subframe;
	/**
	 * Index of the tour page on screen, used for both layoutmap and framemap.
	 */
	int curr_index = 0;
	/**
	 * Set when the tour starts in onWindowFocusChanged so it isn't started twice; cleared if
	 * tour_step steps outside the pages.
	 */
	private boolean started_tour = false;
	/**
	 * True while a page transition runs; tour_step drops further steps until the fade-out
	 * finishes.
	 */
	private boolean tour_paging = false;
	/**
	 * Both mark the tour as shown and remove the current page, the last child added to its frame.
	 */
	private View.OnClickListener stop_tour, finish_tour;
    /**
     * The tour page currently shown; each step inflates a new one.
     */
    private View last_child;
    /**
     * Advances the tour one page; used by forward arrows and dismiss buttons.
     */
    private View.OnClickListener ocl;
    
    /**
     * Starts a tour over parallel arrays: page i is inflated from layoutmap[i] and added on top of
     * framemap[i]. currTour is the id stored as shown when the user skips or finishes. Returns
     * with no effect when either array is null or empty or their lengths differ.
     */
    public void do_tour(final int[] layoutmap, final ViewGroup[] framemap, final int currTour){
    	if (framemap==null || layoutmap==null || framemap.length==0 || layoutmap.length==0 || layoutmap.length!=framemap.length)
    		return;
    	
    	final LayoutInflater layoutInflator = LayoutInflater.from(getBaseContext());
    	last_child = layoutInflator.inflate(layoutmap[0], null);
    	// Swipe left moves forward and swipe right moves back.
    	ostl = new OnSwipeTouchListener(HomeFragmentPagerActivity.this) {
            public void onSwipeRight() {
                tour_step(layoutmap,framemap,false);
            }
            
            public void onSwipeLeft() {
            	tour_step(layoutmap,framemap,true);
            }
        };
       
    	last_child.setOnTouchListener(ostl);
		// Adding at getChildCount puts the page above the frame's existing children; stop_tour and
		// finish_tour rely on it being the last child when they remove it.
		framemap[0].addView(last_child,framemap[0].getChildCount());
		
		stop_tour = new View.OnClickListener() {
            public void onClick(View v) {
            	LocalPreferences.setShownTour(getApplicationContext(), currTour);
            	framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount()-1);
            }
        };
        
        finish_tour = new View.OnClickListener() {
            public void onClick(View v) {
            	LocalPreferences.setShownTour(getApplicationContext(), currTour);
            	framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount()-1);
            }
        };
        
        ocl = new View.OnClickListener() {
            public void onClick(View v) {
                tour_step(layoutmap,framemap,true);
            }
        };
    	
    	// The first page never shows a back arrow; the forward arrow is hidden when the tour has
    	// only one page.
    	final ImageView tour_back = (ImageView) last_child.findViewById(R.id.tour_back);
    	if (tour_back!=null) {
    		tour_back.setVisibility(View.GONE);
    	}
    	
    	final ImageView tour_forward = (ImageView) last_child.findViewById(R.id.tour_forward);
    	if (tour_forward!=null) {
    		if (layoutmap.length == 1)
    			tour_forward.setVisibility(View.GONE);
    		else {
    			tour_forward.setVisibility(View.VISIBLE);
    			tour_forward.setOnClickListener(ocl);
    		}
    	}
    	
    	// The page fades in over 200 ms while sliding in from 1000 px to the right.
    	curr_index = 0;
    	AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
		animation1.setDuration(200);
		animation1.setFillAfter(true);
		last_child.startAnimation(animation1);
		
    	ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", 1000f, 0f);
        anim.setDuration(200);
        anim.start();
    	
    	// Each button is optional in a page layout and is wired only if present.
    	Button okay_dismiss = (Button)last_child.findViewById(R.id.tour_dismiss);
    	if (okay_dismiss!=null) okay_dismiss.setOnClickListener(ocl);
    	Button tour_finish = (Button)last_child.findViewById(R.id.tour_finish);
    	if (tour_finish!=null) tour_finish.setOnClickListener(finish_tour);
    	TextView skip_tour = (TextView)last_child.findViewById(R.id.tour_skip);
    	if (skip_tour!=null) skip_tour.setOnClickListener(stop_tour);
    }
    
    /**
     * Moves one page forward or back. At either end it only slides the page back to rest and
     * resets the swipe listener; with three pages, moving forward at index 2 bounces. Otherwise
     * the page fades out and slides off over 200 ms, and the next one is built when the fade ends.
     */
    public void tour_step(final int[] layoutmap, final ViewGroup[] framemap, final boolean move_forward){
    	if (curr_index == 0 && !move_forward && last_child!=null) {
    		ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0f);
            anim.setDuration(200);
            anim.start();
            ostl.reset();
            return;
    	} else if (curr_index == layoutmap.length-1 && move_forward && last_child!=null) {
    		ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0f);
            anim.setDuration(200);
            anim.start();
            ostl.reset();
            return;
    	} else if (!tour_paging){
    		// Cleared at the end of onAnimationEnd, so swipes or taps during the 200 ms fade are
    		// dropped.
    		tour_paging = true;
    		AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
			animation1.setDuration(200);
			animation1.setFillAfter(true);
			animation1.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// The outgoing page is removed before curr_index changes, because it is the
					// last child of framemap at the old index.
					framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount()-1);
					final LayoutInflater layoutInflator = LayoutInflater.from(getBaseContext());
					if (move_forward) curr_index = curr_index + 1;
					else curr_index = curr_index - 1;
					// Going back from index 1: curr_index becomes 0, layoutmap[0] is inflated into
					// framemap[0], its back arrow is hidden and it slides in from -1000 px.
					if (curr_index < layoutmap.length && curr_index >= 0) {
						last_child = layoutInflator.inflate(layoutmap[curr_index], null);
						// The same swipe listener is attached again so swipes keep working on the
						// new page.
						last_child.setOnTouchListener(ostl);
						framemap[curr_index].addView(last_child, framemap[curr_index].getChildCount());

						// initialize the buttons and stuff here
						final ImageView tour_back = (ImageView) last_child.findViewById(R.id.tour_back);
				    	if (tour_back!=null) {
				    		if (curr_index>0) tour_back.setVisibility(View.VISIBLE);
				    		else tour_back.setVisibility(View.GONE);
				    		tour_back.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					            	tour_step(layoutmap,framemap,false);
					            }
					        });
				    	}
				    	
				    	final ImageView tour_forward = (ImageView) last_child.findViewById(R.id.tour_forward);
				    	if (tour_forward!=null) {
				    		// The forward arrow shows on every page but the last.
				    		if (curr_index<(layoutmap.length-1)) tour_forward.setVisibility(View.VISIBLE);
				    		else tour_forward.setVisibility(View.GONE);
				    		tour_forward.setOnClickListener(ocl);
				    	}
				    	
				    	AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
						animation1.setDuration(200);
						animation1.setFillAfter(true);
						last_child.startAnimation(animation1);
						
						if (move_forward) {
					    	ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", 1000f, 0f);
					        anim.setDuration(200);
					        anim.start();
						} else {
					    	ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", -1000f, 0f);
					        anim.setDuration(200);
					        anim.start();
						}
				    	
				    	Button okay_dismiss = (Button)last_child.findViewById(R.id.tour_dismiss);
				    	if (okay_dismiss!=null) okay_dismiss.setOnClickListener(ocl);
				    	Button tour_finish = (Button)last_child.findViewById(R.id.tour_finish);
				    	if (tour_finish!=null) tour_finish.setOnClickListener(finish_tour);
				    	TextView skip_tour = (TextView)last_child.findViewById(R.id.tour_skip);
				    	skip_tour.setOnClickListener(stop_tour);
					} else {
						// An index outside the pages ends the tour: nothing new is added and
						// started_tour is cleared.
						started_tour = false;
					}
					tour_paging = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
			});
			last_child.startAnimation(animation1);
			
			// Forward slides the old page out to the left and back slides it right, opposite to
			// where the new page comes in from.
			if (move_forward) {
		    	ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), -1000f);
		        anim.setDuration(200);
		        anim.start();
			} else if (curr_index>0) {
		    	ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 1000f);
		        anim.setDuration(200);
		        anim.start();
			} else {
				ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0f);
		        anim.setDuration(200);
		        anim.start();
			}
    	}
    }

	boolean ls_enabled = false;
	
	@SuppressLint("InflateParams")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Runs on any focus change, gained or lost; the first one shows the one-page tour 0 over
		// view_full_frame if LocalPreferences says it hasn't been shown.
		if (!LocalPreferences.getShownTour(getApplicationContext(),0) && !started_tour) {
			started_tour = true;
			fullframe = ((FrameLayout) findViewById(R.id.view_full_frame));
			subframe = ((FrameLayout) findViewById(R.id.view_frame));
			ViewGroup[] framemap = {fullframe};
			int[] layoutmap = {R.layout.tour_main_3};
			do_tour(layoutmap, framemap,0);
			
			// Tour 0 is marked shown as soon as it starts, so later checks find it shown even if
			// the user never dismisses it.
			LocalPreferences.setShownTour(getApplicationContext(), 0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Depends on the current page: on Topics it subscribes to the topic through add_user_keyword
	 * under the same rules as onNewIntent, on Trending it opens the topic's feed and sends
	 * ViewTopic, and on any other page it only logs.
	 */
	@Override
	public void onTopicSelected(String topicName) {
		Log.i("HFPA TopicSubscriptionFrag", "Getting to: "+pager.getCurrentItem());
		
		if(pager.getCurrentItem() == 1){
			// plus button select
			TopicSubscriberFragment topic_fragment = 
					FenverexGlobals.getInstance().home_mysf;
			
			if(topic_fragment != null){
				Log.d("HFPA TopicSubscriptionFrag", "onTopicSelected called in HFPA");
				
				if (FenverexGlobals.getInstance().user.keywords != null
					&& !FenverexGlobals.getInstance().user.keywords.contains(topicName)) {
					// The topic is added locally only when the server reports Status OK; parse
					// failures and other statuses show an error toast.
					new HttpFetcher(	
							this, new HttpFetcher.FetcherCallback() {
								@Override
								public void onPostExecute(String result) {     		
									Log.d("HFPA TopicSubscriptionFrag", "JSON response: " + result);
									
									ObjectMapper mapper = new ObjectMapper();
									TypeReference<LinkedHashMap<String,Object>> typeRef 
									= new TypeReference<LinkedHashMap<String,Object>>() {}; 
									try {
										LinkedHashMap<String,Object> o = mapper.readValue(result, typeRef);
										
										String success = (String) o.get("Status");
										Log.d("HFPA TopicSubscriptionFrag", "stripped from JSON: " + success);
										
										if(success.equals("OK")){
											Log.d("HFPA TopicSubscriptionFrag", "- - passed success check ");
											// perform success actions
											
											FenverexGlobals.getInstance().user.keywords.add(topicName);
											topic_fragment.AddTopicToList(topicName);
											
										} else {
											// perform failure actions
											Toast.makeText(getApplicationContext(), "Error, topic not added", Toast.LENGTH_LONG).show();
										}

									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(getApplicationContext(), "Error, topic not added", Toast.LENGTH_LONG).show();
									}
								}
							}
							).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									"add_user_keyword",
									topicName);
				}
			}
			
		}
		else if(pager.getCurrentItem() == 2){
			//trending mini button
			Log.d("HFPA TopicSubscriptionFrag", "Passing trending mini button actions not handled yet");
			
			// The driver activity is asked to show Recommendations for a keyword driver named
			// after the topic.
			Intent intent = new Intent(HomeFragmentPagerActivity.this, ContentPagingDriverFeedActivity.class);
			intent.putExtra("sort", "Recommendations");
			intent.putExtra("driver_type", "keyword");
			intent.putExtra("driver_name", topicName);
			startActivity(intent);
			
			Log.d("TOPIC SUB CHECK", "HFPA - View Item Trending");	
			FenverexGlobals globals = FenverexGlobals.getInstance();
			JSONObject itemProps = new JSONObject();
			
			try {
				itemProps.put("action","selectedFromTrendingList");
				itemProps.put("type","topic");
				itemProps.put("topic_name",topicName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			globals.mMixpanel.track("ViewTopic",itemProps);	
		}
		
		Log.d("HFPA TopicSubscriptionFrag", topicName);
	}
}
