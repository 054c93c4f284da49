/*
 * Shows one driver's content as a three-tab pager (web, apps, events) of NewFeedViewFragment feeds
 * chosen by intent extras. It adds an action-bar checkbox that follows or unfollows the driver
 * keyword, and a one-time swipeable tour overlay. onCreate logs a landing event, sets the layout,
 * and calls finishInit either directly or after the shared globals finish initializing. finishInit
 * builds the pager and tabs, then runs processExtraData, which reads the extras, pushes them to
 * fragments that already exist and selects the page; onNewIntent runs processExtraData again. The
 * tour steps share curr_index, last_child and tour_paging between do_tour, tour_step and their
 * listeners.
 */
package com.fenverex.delvvapp;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.fenverex.delvvapp.views.OnSwipeTouchListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentPagingDriverFeedActivity extends FenverexFragmentActivity implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Replaced on every processExtraData call by the feed extra, and becomes null when that extra
	 * is absent.
	 */
	String feedType = "web";
	/**
	 * These defaults hold until an intent carries the matching extra. A later intent without the
	 * extra leaves the previous value in place.
	 */
	String sort = "Recommendations";
	String driver_type = "topic";
	String driver_name = null;
	/**
	 * Tab to select, 0 to 2 for web, apps and events. It is kept from an earlier intent when a new
	 * one omits pagenum.
	 */
	int pagenum = 0;
	String MPTAG = "Mixpanel, FVFA";
	String TAG = "Mixpanel, CPDF";
	/**
	 * Reused for every fragment in changeGlobalState, holding feed type, sort, driver name and
	 * driver type in that order.
	 */
	String[] globalSettings = new String[4];
	private MyPagerAdapter adapter;
	
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	FenverexGlobals globals;
	Drawable[] navbar_icons = new Drawable[4];
	Drawable[] navbar_icons_collection = new Drawable[4];
	/**
	 * Properties for the LandOnFeed analytics event sent from onCreate.
	 */
	JSONObject landed = new JSONObject();
	
	private View.OnClickListener stop_tour;
	/**
	 * Set when the tour starts and cleared once a step moves past the last layout.
	 */
	private boolean started_tour = false;
	/**
	 * True while a step's fade-out runs. tour_step ignores further steps until onAnimationEnd
	 * clears it, so swipes or taps inside those 200 ms are dropped.
	 */
	private boolean tour_paging = false;
	private View.OnClickListener ocl;
	/**
	 * One swipe listener built in do_tour and attached to every step view, so swiping keeps
	 * working after views are swapped.
	 */
	private OnSwipeTouchListener ostl;
    FrameLayout fullframe;
    FrameLayout subframe;
    /**
     * The tour view currently on screen. It is added as the last child of its frame, so removing
     * the child at getChildCount() - 1 takes it out.
     */
    private View last_child;
    /**
     * Index into both the layout array and the frame array for the visible step; it moves past
     * either end when the tour leaves it.
     */
    int curr_index = 0;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The custom view is created here, so processExtraData can only update the title and
		// checkbox after this has run.
		if(getActionBar() != null) {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar_results);
	    	View back_btn = getActionBar().getCustomView().findViewById(R.id.backButton);
	    	
	    	CheckBox c = (CheckBox) getActionBar().getCustomView().findViewById(R.id.subscribe);
	    	// Synced before the listener is set, so showing a followed keyword sends nothing.
	    	c.setChecked(globals.user.keywords != null && globals.user.keywords.contains(driver_name));
	    	c.setOnCheckedChangeListener(this);
	    	
	    	TextView title = (TextView) getActionBar().getCustomView().findViewById(R.id.feed_title);
	    	if (driver_name != null)
	    		title.setText(driver_name);
	    	
	    	back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		return true;
	}
	
	/**
	 * Converts scaled pixels to pixels with scaledDensity, which includes the user's font scale.
	 * For example, 15 sp at scaledDensity 2.0 gives 30.0, and callers truncate by casting to int.
	 */
	public static float spToPixels(Context context, float sp) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * scale;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        globals = FenverexGlobals.getInstance();
        Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);
        try {
			landed.put("feed", "content");
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}
		globals.mMixpanel.track("LandOnFeed", landed);
    	
        set(R.layout.content_paging_driver_feed);
       
        // If the shared user or its topics are not loaded, finishInit is deferred to the callback
        // passed to initialize; otherwise it runs at once.
        if(globals.user == null || globals.user.topics == null) {
        	globals.initialize(this, new Runnable() {
				@Override
				public void run() {
					finishInit();
				}
        	});
        }
        else {
        	finishInit();
        }
    }
    
  /*** Helper method to do the initial frameless tour for the feed page... 
   *    
   * 	How it works is, the layout variable is the array of all the layouts to inflate in order. 
   *    It inflates the first layout, and then within THAT layout, if there are next/previous buttons, 
   *    which are each click listeners. For next, it pulls the next layout out to inflate.
   ***/
  public void do_tour(final int[] layoutmap, final ViewGroup[] framemap, final int currTour) {
	  
	  // Runs only when both arrays are non-empty and of equal length, since step i inflates
	  // layoutmap[i] into framemap[i]. Otherwise nothing is shown and curr_index keeps its old
	  // value.
	  if(framemap != null && layoutmap != null && 
			  framemap.length != 0 && layoutmap.length != 0 && 
			  layoutmap.length == framemap.length) {
		  
		  LayoutInflater layoutInflator = LayoutInflater.from(getBaseContext());

		  /**
		   * Generate swipe listeners for right and left swipes
		   */
		  last_child = layoutInflator.inflate(layoutmap[0],  null);
		  // Swiping right goes back a step and swiping left goes forward.
		  ostl = new OnSwipeTouchListener(this) {
			  
	        public void onSwipeRight() {
	        	tour_step(layoutmap,framemap,false);
	        }

	        public void onSwipeLeft() {
	        	tour_step(layoutmap,framemap,true);
	        }

	    };
	    last_child.setOnTouchListener(ostl);
		// Appended at index getChildCount(), so the tour view is drawn over the frame's content
		// and sits last for later removal.
		framemap[0].addView(last_child, framemap[0].getChildCount());
		
		  // Skip marks tour number currTour as shown and removes only the current step's view;
		  // curr_index and started_tour are left unchanged.
		  stop_tour = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalPreferences.setShownTour(getApplicationContext(), currTour);
					framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount() - 1);
				}
			};
		  
		  // Forward handler, shared by the forward arrow and the dismiss button of each step.
		  ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tour_step(layoutmap,framemap,true);
				}
			};
		  
		  // The first view has no previous step, so its back arrow is hidden.
		  ImageView tour_back = (ImageView) last_child.findViewById(R.id.tour_back);
		  if (tour_back != null) {
			  tour_back.setVisibility(View.GONE);
		  }
		  ImageView tour_forward = (ImageView) last_child.findViewById(R.id.tour_forward);
		  if (tour_forward != null) {
			  // A one-layout tour has no next step, so the arrow is hidden; otherwise tapping it
			  // advances.
			  if (layoutmap.length == 1)
				  tour_forward.setVisibility(View.GONE);
			  else {  
				  tour_forward.setVisibility(View.VISIBLE);
				  tour_forward.setOnClickListener(ocl);
			  }
		  }
		  
		  curr_index = 0;
		  
		  // Fades in over 200 ms while sliding from 1000 px to the right into its resting place.
		  // setFillAfter keeps the view opaque after the fade ends.
		  AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
		  animation1.setDuration(200);
		  animation1.setFillAfter(true);
		  last_child.startAnimation(animation1);
		  //animate the view to the left
		  ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", 1000f, 0f);
          anim.setDuration(200);
          anim.start();
		  
		  // Every tour layout must contain tour_dismiss and tour_skip, since both are used without
		  // a null check. Dismiss advances like the forward arrow, so on the last step it ends the
		  // tour.
		  Button okay_dismiss = (Button) last_child.findViewById(R.id.tour_dismiss);
		  okay_dismiss.setOnClickListener(ocl);
		  
		  TextView skip_tour = (TextView) last_child.findViewById(R.id.tour_skip);
		  skip_tour.setOnClickListener(stop_tour);
	  }  
  }
  
  /**
   * Moves one step forward or back. The current view fades out and slides off, and when the fade
   * ends it is removed and the neighbouring layout is inflated into its own frame. For a two-step
   * tour at curr_index 1, a forward step removes the view from framemap[1] and sets curr_index to
   * 2, which fails the range check, so no view is added and started_tour is cleared.
   */
  public void tour_step(final int[] layoutmap, final ViewGroup[] framemap, final boolean move_forward) {
	//a backward swipe on the first step only snaps the view back into place
	  if (curr_index == 0 && !move_forward && last_child != null) {
		  ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0f);
	  		anim.setDuration(200);
	  		anim.start();
		    ostl.reset();
	  }
	  else if (!tour_paging) {
  		// Blocks further steps until this transition's onAnimationEnd runs.
  		tour_paging = true;
        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setDuration(200);
        animation1.setFillAfter(true);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	// Removed before curr_index changes, so this takes the outgoing view from the
            	// frame it was added to.
            	framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount() - 1);
            	LayoutInflater layoutInflator = LayoutInflater.from(getBaseContext());
            	if(move_forward)
            		curr_index++;
            	else
            		curr_index--;
            	// Inside the range the next layout takes the old view's place; outside it, no view
            	// is added and the tour is over.
            	if (curr_index < layoutmap.length && curr_index >= 0) {
            		Button button = (Button) last_child.findViewById(R.id.tour_dismiss);
        			last_child = layoutInflator.inflate(layoutmap[curr_index], null);
                 	// The same swipe listener is reattached so swipes keep working on the new
                 	// step.
                 	last_child.setOnTouchListener(ostl);
                 	framemap[curr_index].addView(last_child, framemap[curr_index].getChildCount());
                 	ImageView tour_back = (ImageView) last_child.findViewById(R.id.tour_back);
                 	if (tour_back != null) {
                 		// The back arrow shows from the second step on, and the forward arrow
                 		// shows on every step except the last.
                 		if (curr_index > 0)
                 			tour_back.setVisibility(View.VISIBLE);
                 		else
                 			tour_back.setVisibility(View.GONE);
                 		tour_back.setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						tour_step(layoutmap,framemap,false);
        					}
        				});
                 	}
                 	ImageView tour_forward = (ImageView) last_child.findViewById(R.id.tour_forward);
                    if (tour_forward != null) {
                    	if (curr_index < layoutmap.length - 1)
                 			tour_forward.setVisibility(View.VISIBLE);
                 		else
                 			tour_forward.setVisibility(View.GONE);
                    	tour_forward.setOnClickListener(ocl);
                    }
                 	// The new step fades in and slides in from the right when moving forward, or
                 	// from the left when moving back.
                 	AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                 	animation1.setDuration(200);
                 	animation1.setFillAfter(true);
                 	last_child.startAnimation(animation1);
                 	
                 	if(move_forward) {
                 		//animate the view to the left
                 		ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", 1000f, 0f);
                 		anim.setDuration(200);
                 		anim.start();
                 	}
                 	else {
                 		//animate the view to the right
                 		ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", -1000f, 0f);
                 		anim.setDuration(200);
                 		anim.start();
                 	}
                 	
                 	Button okay_dismiss = (Button) last_child.findViewById(R.id.tour_dismiss);
                 	okay_dismiss.setOnClickListener(ocl);
                 	
                 	TextView skip_tour = (TextView) last_child.findViewById(R.id.tour_skip);
                 	skip_tour.setOnClickListener(stop_tour);
            	}
            	else {
            		started_tour = false;
            	}
            	// Cleared in both cases so the next swipe or tap is accepted.
            	tour_paging = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        
        // The fade-out and the slide run together; only the fade carries the listener that swaps
        // views.
        last_child.startAnimation(animation1);
        if(move_forward) {
    		//animate the view to the left
    		ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), -1000f);
    		anim.setDuration(200);
    		anim.start();
    	}
    	else {
    		if (curr_index > 0) {
    			//animate the view to the right
    			ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 1000f);
    	    		anim.setDuration(200);
    	    		anim.start();
    		}
    		else {
    			//ensure tour does not get stuck in initial position
    			ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0f);
    			anim.setDuration(200);
    			anim.start();
    	    }
    	}
	}
  }
  
    /**
     * Runs on every focus change, but tour flag 1 is set as soon as the tour starts, so later
     * focus changes skip it even if the tour was left unfinished. Step one goes into view_frame
     * and step two into view_full_frame; flag 0 is also marked shown here.
     */
    @Override
  	public void onWindowFocusChanged(boolean hasFocus) {
    	if (!LocalPreferences.getShownTour(getApplicationContext(), 1)) {
    		started_tour = true;
    		fullframe = (FrameLayout) findViewById(R.id.view_full_frame);
    		subframe = (FrameLayout) findViewById(R.id.view_frame);
    		ViewGroup[] framemap = {subframe,fullframe};
    		do_tour(new int[] {R.layout.tour_driver_1, R.layout.tour_driver_2}, framemap, 0);
    		
    		LocalPreferences.setShownTour(getApplicationContext(), 0);
    		LocalPreferences.setShownTour(getApplicationContext(), 1);
    	}	
  	}
    
    /**
     * Must run after the layout is set. The pager and adapter are assigned here before
     * processExtraData, which uses both.
     */
    public void finishInit() {
    	
    	 // Initialize the ViewPager and set an adapter
        tabs = (PagerSlidingTabStrip) findViewById(R.id.feed_view_tabs);
        tabs.setAllCaps(false);
        pager = (ViewPager) findViewById(R.id.feed_view_pager_cpdf);
        
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        processExtraData();
       
        // 4 dp in pixels; at density 2.0 the page margin is 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        
        //define a custom typeface to use on our tabs
        Typeface tf = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");
        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);
        // Padding of 15 sp and text of 22 sp go through spToPixels and are truncated to whole
        // pixels.
        tabs.setTabPaddingLeftRight((int)spToPixels(this, 15)); // Paddings for each sides
        tabs.setTextSize((int)spToPixels(this, 22));
        tabs.setTypeface(tf, Typeface.NORMAL);
        tabs.setBackgroundColor(Color.parseColor("#FFFFFF"));
        tabs.setIndicatorColor(Color.parseColor("#3988E2"));
        tabs.setIndicatorHeight(8);
        tabs.setTextColor(Color.parseColor("#3988E2"));
        tabs.setDividerColor(Color.parseColor("#FFFFFF"));
        tabs.setUnderlineColor(Color.parseColor("#DDDDDD"));
        tabs.setUnderlineHeight(2);
        
        // Each tab selection sends a TopicFeed event named after the tab, indexed by position, so
        // TITLES must match the adapter's order and count.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private final String[] TITLES = { "web", "apps", "events"};
        		
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int pos) {
				Log.d(MPTAG, TITLES[pos]);
				JSONObject detailProperties = new JSONObject();
				try {
					detailProperties.put("feed", TITLES[pos]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				globals.mMixpanel.track("TopicFeed", detailProperties);
				
				
			}
        	
        });
    }
    
    @Override
    protected void onNewIntent (Intent intent) {
    	// setIntent runs before processExtraData so that it reads the new extras rather than the
    	// ones the activity started with.
    	super.onNewIntent(intent);
    	setIntent(intent);
    	processExtraData();
    	
    }
    
    /**
     * Copies the extras into the fields and updates the action bar if its custom view exists. It
     * then pushes the values to the pages already created and selects the tab. It needs pager and
     * adapter, which finishInit sets.
     */
    protected void processExtraData() {
    	feedType = getIntent().getStringExtra("feed");
    	if (getIntent().hasExtra("sort")) {
    		sort = getIntent().getStringExtra("sort");
    	}
    	
    	if (getIntent().hasExtra("driver_type")) {
    		driver_type = getIntent().getStringExtra("driver_type");
    	}
    	
    	if (getIntent().hasExtra("driver_name")) {
    		driver_name = getIntent().getStringExtra("driver_name");
    	}
    	
    	// Skipped until onCreateOptionsMenu has built the custom view; that method applies
    	// driver_name itself.
    	if(getActionBar() != null && 
    			getActionBar().getCustomView() != null) {
    		TextView title = (TextView) getActionBar().getCustomView().findViewById(R.id.feed_title);
        	title.setText(driver_name);
        	CheckBox cb = (CheckBox) getActionBar().getCustomView().findViewById(R.id.subscribe);
        	// Once the bar exists the box follows the new driver. The change calls onCheckedChanged,
        	// which sends no request because the keyword list already agrees with it.
        	cb.setChecked(FenverexGlobals.getInstance().user.keywords != null && FenverexGlobals.getInstance().user.keywords.contains(driver_name));
    	}
    	
    	if (getIntent().hasExtra("pagenum")) {
    		pagenum = getIntent().getIntExtra("pagenum", 0);
    		Log.d(TAG, "-- pagenum: " + pagenum);
    	}
    	
    	changeGlobalState();
    	Log.i(TAG, "driver: " + driver_name);
    	
    	Log.d("FeedViewFragmentActivityNew", "Getting FeedViewFragmentNew");
    	pager.setCurrentItem(pagenum);
    	
    }
    
    /**
     * Finds each of the three pages by the tag FragmentPagerAdapter gives it and sends them the
     * current settings; pages not yet created are skipped. For position 1 the array sent is
     * {"apps", sort, driver_name, driver_type}. The same array object is rewritten before every
     * call.
     */
    public void changeGlobalState() {
        FragmentManager fm = getSupportFragmentManager();
        String[] feedTypes = { "web", "apps", "events" };
        
        for (int i = 0; i < 3; i++) {
        	Fragment f = fm.findFragmentByTag(adapter.getFragmentTag(i));
        	Log.d(TAG, "CHANGEGLOBALSTATE");
        	if (f != null) {
	        	NewFeedViewFragment fvf = (NewFeedViewFragment) f;
		        globalSettings[0] = feedTypes[i];
		        globalSettings[1] = sort;
		        globalSettings[2] = driver_name;
		        globalSettings[3] = driver_type;
		        fvf.changeGlobalState("CPDFA", globalSettings);
        	}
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
	 * The keyword is the title text shown beside the box, which onCreateOptionsMenu and
	 * processExtraData set from driver_name. Checking adds the keyword and unchecking removes it,
	 * both on the server through HttpFetcher on the thread-pool executor and right away in the
	 * local list; the callback only logs the reply. A request goes out only when the list exists
	 * and disagrees with the box, so programmatic setChecked calls send nothing. The Subscribe
	 * event is tracked either way.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d(TAG, "main onCheckedChanged called");
	    TextView tv = (TextView)((View) buttonView.getParent()) //get my parent view
	                         .findViewById(R.id.feed_title);         //get the TextView in that    
	    
	    final String keyword = tv.getText().toString();
	    if(isChecked) {
	    	if(FenverexGlobals.getInstance().user.keywords != null && !FenverexGlobals.getInstance().user.keywords.contains(keyword)) {
	  		  new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
	  	            public void onPostExecute(String result) {

	  	                Log.d("TopicSubscriberFragment", "JSON response: "+result);
	  	            }
	  	        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"add_user_keyword", keyword});
	  		  	FenverexGlobals.getInstance().user.keywords.add(keyword);
	  		  	FenverexGlobals.getInstance().refresh_topics = true;
	  		}
	    	Log.d("TOPIC SUB CHECK", "CPDA - add " + keyword);
	    	  FenverexGlobals globals = FenverexGlobals.getInstance();
			  JSONObject itemProps = new JSONObject();
			  try {
					itemProps.put("page", "content_pager");
					itemProps.put("action", "add");
					itemProps.put("type", "topic");
					itemProps.put("topic_name", keyword);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  globals.mMixpanel.track("Subscribe", itemProps);
	    }
	    else {
	    	if(FenverexGlobals.getInstance().user.keywords != null && FenverexGlobals.getInstance().user.keywords.contains(keyword)) {
		  		  new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
		  	            public void onPostExecute(String result) {

		  	                Log.d("TopicSubscriberFragment", "content_pager JSON response: "+result);
		  	            }
		  	        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"remove_user_keyword", keyword});
		  		  	FenverexGlobals.getInstance().user.keywords.remove(keyword);
		  		  	FenverexGlobals.getInstance().refresh_topics = true;
		  		}
	    	  Log.d("TOPIC SUB CHECK", "CPDA - remove " + keyword);
	    	  FenverexGlobals globals = FenverexGlobals.getInstance();
			  JSONObject itemProps = new JSONObject();
			  try {
					itemProps.put("page", "content_pager");
					itemProps.put("action", "remove");
					itemProps.put("type", "topic");
					itemProps.put("topic_name", keyword);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  globals.mMixpanel.track("Subscribe", itemProps);
	    }
	    // When home_tsf exists it is repopulated now and refresh_topics is cleared; otherwise the
	    // flag stays set.
	    if(FenverexGlobals.getInstance().home_tsf != null) {
			Log.d(TAG, "Got to inner loop, repopulating fragment");
			FenverexGlobals.getInstance().home_tsf.populateListView();
			FenverexGlobals.getInstance().refresh_topics = false;
		}
	}  
		
    /**
     * The pager creates pages lazily through getItem, with positions 0 to 2 mapped to TITLES.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "web", "apps", "events"};
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Matches the tag FragmentPagerAdapter gives the fragments it adds, so changeGlobalState
		 * can find them. For example, pager id 42 and position 2 give android:switcher:42:2.
		 */
		public String getFragmentTag(int pos) {
		    return "android:switcher:" + pager.getId() + ":" + pos;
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
			// Only creating the web page sends a TopicFeed event here; other pages report through
			// the tab listener when selected.
			if (TITLES[position].equals("web")) {
				Log.d(MPTAG, TITLES[position] + "from getItem");
				
				JSONObject detailProperties = new JSONObject();
				try {
					detailProperties.put("feed", TITLES[position]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				globals.mMixpanel.track("TopicFeed", detailProperties);
			}
			// Each page gets type keyword and the driver_name current at creation, with sort fixed
			// to Recommendations. Values from later intents arrive through changeGlobalState.
			Driver driver = new Driver();
			driver.type = "keyword";
			driver.keyword = driver_name;
			Log.i(TAG, "MyPagerAdapter Set with driver : " + driver.type + ", " + driver.keyword);
			return NewFeedViewFragment.newInstance(TITLES[position], "Recommendations", driver, pager);
		}
	}

}
