/*
 * Onboarding pager screen that uses the adapter, pager and indicator fields of
 * BaseSampleSwipeActivity. The indicator is attached to the pager and also forwards page changes
 * to this activity, which records each page for Mixpanel. Analytics follow the other onboarding
 * screen: EasyTracker start and stop, an app-view hit, and a start event. The continue button
 * opens TopicSelector and sets sendIntentFromSync. QuickSyncTask's completion callback opens
 * TopicSelector again with the syncdone extra only when that flag is set.
 */
package com.fenverex.delvvapp.onboarding;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.R;
import com.fenverex.delvvapp.TopicSelector;
import com.fenverex.delvvapp.sync.QuickSync;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Swipe version of onboarding. It shows pager pages with a circle indicator, tracks each page
 * change, and runs the same background sync as FenverexOnBoarding.
 */
public class FenverexOnBoardingSwipe extends BaseSampleSwipeActivity implements ViewPager.OnPageChangeListener
{
	int mCurrentPage = 0;

	boolean mImageIn = false;

	/**
	 * Set only by the continue click; until then, a finished sync opens no screen.
	 */
	boolean sendIntentFromSync = false;

    /**
     * Paired with onStop, so EasyTracker sees the span in which the activity is visible.
     */
    public void onStart() {
      super.onStart();
      Log.d(getClass().getSimpleName(), "FenverexFragmentActivity EasyTracker start called");
      EasyTracker.getInstance(this).activityStart(this);
    }

    public void onStop() {
      super.onStop();
      Log.d(getClass().getSimpleName(), "FenverexFragmentActivity EasyTracker stop called");
      EasyTracker.getInstance(this).activityStop(this);
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_circles);
        
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        
        Tracker easyTracker = EasyTracker.getInstance(this);
        // App-view hit with custom dimension 1 set to the literal screen.
        easyTracker.send(MapBuilder.createAppView()
                .set(Fields.customDimension(1), "screen")
                .build()
        );

        FenverexGlobals globals = FenverexGlobals.getInstance();

        JSONObject landed = new JSONObject();
		Log.d("Mixpanel", "RegScreen with mp_id: " + globals.mMixpanel.getDistinctId());
		
		globals.mMixpanel.getPeople().identify(globals.mMixpanel.getDistinctId());
		globals.mMixpanel.getPeople().set("$placeholder", "set");
		
		Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);

		// Here the start event carries an empty payload, with no state field.
		globals.mMixpanel.track("OB_StartOnboard", landed);

        // Fragments come from the support manager because the base class is a FragmentActivity.
        mAdapter = new TestFragmentAdapter(getSupportFragmentManager());

        mPager = (SwitchableViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeps up to four pages on each side of the current one alive, so swiping back and forth
        // does not rebuild their fragments.
        mPager.setOffscreenPageLimit(4);
                
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        // setViewPager makes the indicator the pager's page-change listener.
        mIndicator.setViewPager(mPager);

        // Registered on the indicator, which forwards events; a listener set straight on the pager
        // would replace the indicator's own, and the dots would stop following.
        mIndicator.setOnPageChangeListener(this);
        
        // A new pager starts at item 0, so on creation this enables swiping and gives the other
        // dots a translucent grey and the current dot white.
        if (mPager.getCurrentItem() == 0) {
        	mPager.setPagingEnabled(true);
        	CirclePageIndicator circles = (CirclePageIndicator) findViewById(R.id.indicator);
        	circles.setPageColor(Color.parseColor("#77DDDDDD"));
        	circles.setFillColor(Color.parseColor("#FFFFFF"));
        } 

		Typeface tf1 = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");
        final Button btn = (Button) findViewById(R.id.pagerContainerButton);
        // The font file must exist in assets or createFromAsset throws.
        btn.setTypeface(tf1, Typeface.BOLD);
        
        
        if (btn != null) {
        	  Log.d("DOBS","BUTTON NON NULL");
        	  btn.setOnClickListener(new View.OnClickListener() {
        	    @Override
        	    public void onClick(View v) {

        	    	FenverexGlobals globals = FenverexGlobals.getInstance();
        			JSONObject landed = new JSONObject();
        			Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);
        			// The continue event is sent with an empty payload.
        			globals.mMixpanel.track("OB_ContinueClicked", landed);
        			
        	        Intent intent = new Intent(getApplicationContext(), TopicSelector.class);
        	        startActivity(intent);
        	        
        	        // let the sync callback open the topic selector again once it finishes
        	        sendIntentFromSync = true;
        	    }
        	  });
        }

		// Start our quick sync task
		QuickSyncTask sync = new QuickSyncTask();
		// THREAD_POOL_EXECUTOR lets the sync run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int pagenum) {
        // Both branches enable paging, so swiping stays on for every page.
        if (pagenum == 0) {
        	mPager.setPagingEnabled(true);
        } else {
        	mPager.setPagingEnabled(true);
        }
        mCurrentPage = pagenum;

        FenverexGlobals globals = FenverexGlobals.getInstance();
        JSONObject landed = new JSONObject();
        try {
			// page is the pager's zero-based index, so the first page is reported as 0.
			landed.put("page", mCurrentPage);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);

		globals.mMixpanel.track("OB_SwipedtoPage", landed);
        
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calling finish after the default back handling makes sure this screen is closed.
		finish();
	}
	
	
	private class QuickSyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			QuickSync qs = new QuickSync();
			// The flag is read when doSync runs the callback, not when the task starts, so a
			// continue click made while the sync is still running still counts.
			qs.doSync(FenverexOnBoardingSwipe.this, new Runnable() {
				public void run() {
					if (sendIntentFromSync == true) {
						Intent intent = new Intent(getApplicationContext(), TopicSelector.class);
	        			// The syncdone extra marks this launch, unlike the one the continue click
	        			// starts.
	        			intent.putExtra("syncdone", true);
	        			startActivity(intent);
					}
				}
			});
			return "OK";
		}

	}
}
