/*
 * Search screen with a text field in the action bar above a two-tab pager of recent searches and
 * collections. Typing more than two characters swaps the pager for a results fragment fed the
 * current text. Submitting from the keyboard records the query as a recent suggestion and opens a
 * keyword feed. onCreate builds the pager and logs a landing analytics event, while
 * onCreateOptionsMenu installs the search bar and its listeners, so searching works only once the
 * menu has been created; finish hides the keyboard and closes without animation.
 */
package com.fenverex.delvvapp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragmentPagerActivity extends FenverexFragmentActivity {
	FenverexGlobals globals;
	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;

	private final Handler handler = new Handler();

	/**
	 * Taken from the intent's "feed" extra, "web" when absent; handed to FeedViewFragment for any
	 * position past the first two.
	 */
	String feedType = "web";
	/**
	 * Starting tab from the intent's "pagenum" extra.
	 */
	int pagenum = 0;
	String[] globalSettings = new String[0];
	String MPTAG = "Mixpanel, FVFA";
	JSONObject landed = new JSONObject();

	/**
	 * scaledDensity includes the user's font scale, so 14sp at a scaledDensity of 3.0 gives 42px.
	 */
	public static float spToPixels(Context context, float sp) {

	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return sp * scaledDensity;
	}
	@Override
	public void finish()
	{
		super.finish();
		// The keyboard is hidden through the content root's window token, and (0, 0) closes the
		// screen with no animation.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);			
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);		
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The custom action bar view is part of the window, so the findViewById calls below find
	    // the back button and the search field inside it.
	    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getActionBar().setCustomView(R.layout.action_bar_search);
	    ImageView iv = (ImageView)findViewById(R.id.backButton);
	    iv.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view)
	    	{
	    		finish();
	    	}
	    });
	    final EditText txtSearch = (EditText) findViewById(R.id.searchText);
	    txtSearch.addTextChangedListener(new TextWatcher(){
    	public void afterTextChanged(Editable s){}
    	
		public void beforeTextChanged(CharSequence s, int start, int count, int after){
            txtSearch.setHintTextColor(getResources().getColor(R.color.white));
		}
            
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("SearchFragmentPagerActivity", "Got text: " + s);
            // Three or more characters trigger a search: "caf" shows results, "ca" brings the
            // pager back. The results fragment must exist in the layout for the cast to work.
            if(s.length() > 2)
            {
            	findViewById(R.id.result_container).setVisibility(View.VISIBLE);
                findViewById(R.id.search_pager).setVisibility(View.GONE);
                TopicSubscriberFragment f = (TopicSubscriberFragment)getSupportFragmentManager().findFragmentById(R.id.result_fragment);
                // The callback is set again on each keystroke above the threshold and closes the
                // keyboard when a result is picked.
                f.setSelectedCallback(new Runnable() {
                	@Override
                	public void run()
                	{
                		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);			
        				imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);		
                	}
                });
                f.populateListView(s.toString());
            }
            else
            {
            	findViewById(R.id.result_container).setVisibility(View.GONE);
                findViewById(R.id.search_pager).setVisibility(View.VISIBLE);
            }
        }
		
	    });
		// Hiding and then force-showing opens the keyboard as the search bar appears; SHOW_FORCED
		// keeps it up until it is hidden explicitly, as finish does.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);			
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);		
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		// Editor action from the soft keyboard starts a keyword search
    	txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // A hardware Enter comes as its key down and then its key up; only the down searches.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP)
                    return true;

                Toast.makeText(getBaseContext(),
                "Search : " + v.getText(),
                Toast.LENGTH_SHORT).show();

                // The typed query is saved to the suggestion provider before the feed opens.
                new SearchRecentSuggestions(SearchFragmentPagerActivity.this, ContentSuggestionProvider.AUTHORITY,
                        ContentSuggestionProvider.MODE).saveRecentQuery(v.getText().toString(), null);
                // Opens a keyword-driven feed for the typed text, sorted as recommendations.
                Intent intent = new Intent(SearchFragmentPagerActivity.this, ContentPagingDriverFeedActivity.class);
            	intent.putExtra("sort", "Recommendations");
            	intent.putExtra("driver_type", "keyword");	
            	intent.putExtra("driver_name", v.getText().toString());
            	startActivity(intent);

                // Every editor action starts a search. Returning true consumes it, so the keyboard's
                // search key is not sent again as an Enter key that would search a second time.
                return true;
            }
    	});
	    return true;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = FenverexGlobals.getInstance();
        
	    Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);
        try{
        	// Landing event with feed=search; if put throws, the event is still tracked without
        	// that property.
        	landed.put("feed", "search");
        }catch(JSONException e){
        	e.printStackTrace();
        }
        globals.mMixpanel.track("LandOnFeed", landed);
        feedType = getIntent().getStringExtra("feed");
        Log.i("Mixpanel, SFPA", "FEED TYPE LOG: "+feedType);
        if(feedType == null)
        {
        	feedType = "web";
        }
        super.set(R.layout.search_view);
        Log.i("Mixpanel, SFPA", "FEED TYPE LOG: "+feedType);
		
        tabs = (PagerSlidingTabStrip) findViewById(R.id.feed_view_tabs);
        Log.i("Mixpanel, SFPA", "tabs set");

        pager = (ViewPager) findViewById(R.id.feed_view_pager);

        adapter = new MyPagerAdapter(getSupportFragmentManager());
        Log.i("Mixpanel, SFPA", "adapter set");
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        
		// Values below 3 choose the starting tab; with two pages, ViewPager clamps 2 to the last
		// tab.
		if(getIntent().hasExtra("pagenum")){
        	pagenum = getIntent().getIntExtra("pagenum",0);
        	if(pagenum < 3){
				Log.i("Mixpanel, SFPA", " --- pagenum: "+pagenum);
        		pager.setCurrentItem(pagenum);
        	}
		}
        
        // 4dp converted to pixels, for example 12px at a density of 3.0.
        final int pageMargin = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        Typeface titleFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");

    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
    /**
     * Two fixed tabs: position 0 is recent searches and position 1 is collections. getFragmentTag
     * rebuilds FragmentPagerAdapter's tag format so an existing page fragment can be looked up by
     * tag.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter { 
        private final String[] TITLES = {"Recent Searches", "Collections"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        public String getFragmentTag(int index)
        {
          return "android:switcher:" + pager.getId() + ":" + index;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
        	
    	    Log.d(TAG, " --- called getPageTitle");
        	
            return TITLES[position];
        }

        @Override
        public int getCount() {
    	    Log.i(TAG, ""+TITLES.length);
            return TITLES.length;
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment stored for the position, so
         * the setup here applies only to newly created fragments.
         */
        @Override
        public Fragment getItem(int position) {
        	
        	if(TITLES[position].equals("Recommended")){
				Log.d(MPTAG, TITLES[position]);
				JSONObject detailProperties = new JSONObject();
				try{
					detailProperties.put("feed",TITLES[position]);
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				globals.mMixpanel.track("SearchFeed", detailProperties);
				Log.i(TAG, "MyPagerAdapter Set with driver : "+feedType);
				
			}
        	
        	Fragment fragment;
        	if(position==0){
    	    	Log.i(TAG, "position 0");
        		TopicSubscriberFragment f = TopicSubscriberFragment.newInstanceRecentSearches();
        		fragment = f;
        	    Log.i(TAG, "TopicSubscriberFrag "+fragment);
        	    // Picking a recent search closes the keyboard.
        	    f.setSelectedCallback(new Runnable() {
                	@Override
                	public void run()
                	{
                		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);			
        				imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);		
        				Log.i(TAG, "running");
                	}
                });
        	} else if(position==1){
        		CollectionViewFragment f = CollectionViewFragment.newInstance();
        		fragment = f;
        	    Log.i(TAG, "else - pos 1"+fragment);
        	}else{
    		    Log.i(TAG, "else - pos other");
        		fragment = FeedViewFragment.newInstance(feedType,TITLES[position],pager);
        	}
        	return fragment;
        }
    }
}
