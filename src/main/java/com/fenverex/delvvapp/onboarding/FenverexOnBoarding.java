/*
 * First onboarding screen. It reports a screen view to Google Analytics and a start event to
 * Mixpanel, then offers a get-started button that opens TopicSelector and a login view that opens
 * LoginActivity. Meanwhile QuickSyncTask runs QuickSync in the background. The sendIntentFromSync
 * flag links the two paths: the get-started click sets it, and the sync's completion callback
 * opens TopicSelector again, marked with the syncdone extra, only when the flag is set.
 */
package com.fenverex.delvvapp.onboarding;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.fenverex.common.Utils;
import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.LoginActivity;
import com.fenverex.delvvapp.R;
import com.fenverex.delvvapp.TopicSelector;
import com.fenverex.delvvapp.sync.QuickSync;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FenverexOnBoarding extends Activity 
{
	int mCurrentPage = 0;

	boolean mImageIn = false;

	/**
	 * Set only by the get-started click; until then, a finished sync opens no screen.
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
        setContentView(R.layout.new_onboard1);
        
        ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example under a theme without an action bar, so it is
        // hidden only when present.
        if (actionBar != null)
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
		
		// Identify the People profile by the same distinct id that events use, then set one
		// property on it.
		globals.mMixpanel.getPeople().identify(globals.mMixpanel.getDistinctId());
		globals.mMixpanel.getPeople().set("$placeholder", "set");
		
		Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);
		
    	try {
			landed.put("state", "created");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// This payload carries state created; the click handlers send state pressed instead.
		globals.mMixpanel.track("OB_StartOnboard", landed);

		Typeface tf1 = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");
        final Button btn = (Button) findViewById(R.id.getStartedButton);
        // The font file must exist in assets or createFromAsset throws.
        btn.setTypeface(tf1, Typeface.BOLD);
        Utils.doThrobber(btn, this);
        
        
        if (btn != null) {
        	  Log.d("DOBS","BUTTON NON NULL");
        	  btn.setOnClickListener(new View.OnClickListener() {
        	    @Override
        	    public void onClick(View v) {
        	    	
        	    	FenverexGlobals globals = FenverexGlobals.getInstance();
        			JSONObject landed = new JSONObject();
        			Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);
        	    	try {
						landed.put("state", "pressed");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
        	    	globals.mMixpanel.track("OB_GetStartedClicked", landed);
        	        Intent intent = new Intent(getApplicationContext(), TopicSelector.class);
        	        startActivity(intent);
        	        
        	        // let the sync callback open the topic selector again once it finishes
        	        sendIntentFromSync = true;
        	    }
        	  });
        }
        
        // Looked up as a plain View, so any view type in the layout can act as the login entry;
        // without it no login handler is set.
        View login = findViewById(R.id.onboard_glean_login);
        
        if (login != null) {
      	  Log.d("DOBS","BUTTON NON NULL");
      	  login.setOnClickListener(new View.OnClickListener() {
      	    @Override
      	    public void onClick(View v) {
      	    	
      	    	FenverexGlobals globals = FenverexGlobals.getInstance();
      			JSONObject landed = new JSONObject();
      			Log.d("ActiveView", "onCreate AB variant trackedfvfa_" + globals.user_variant);
      	    	try {
					landed.put("state", "pressed");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
      	    	
      	    	globals.mMixpanel.track("OB_LoginClicked", landed);
      	    	
      	        // Opening login leaves sendIntentFromSync unchanged, so a finished sync does not
      	        // open TopicSelector after this click.
      	        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
      	        startActivity(i);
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
	public void onBackPressed() {
		super.onBackPressed();
		// Calling finish after the default back handling makes sure this screen is closed.
		finish();
	}
	
	
	private class QuickSyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			QuickSync qs = new QuickSync();
			// The flag is read when doSync runs the callback, not when the task starts, so a click
			// made while the sync is still running still counts.
			qs.doSync(FenverexOnBoarding.this, new Runnable() {
				public void run() {
					if (sendIntentFromSync == true) {
						Intent intent = new Intent(getApplicationContext(), TopicSelector.class);
	        			// The syncdone extra marks this launch, unlike the one the click starts.
	        			intent.putExtra("syncdone", true);
	        			startActivity(intent);
					}
				}
			});
			return "OK";
		}

	}
}
