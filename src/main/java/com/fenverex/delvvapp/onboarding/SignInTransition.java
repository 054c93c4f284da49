/*
 * Shows the privacy step of onboarding before registration. On creation it sends an EasyTracker
 * app-view hit and an analytics event through the shared FenverexGlobals singleton, then wires the
 * layout's controls. The privacy text opens a dialog that shows a bundled HTML policy, the seal
 * image opens an external validation page, and two buttons move forward or back. EasyTracker
 * screen tracking is bracketed by the activityStart and activityStop calls in onStart and onStop.
 */
package com.fenverex.delvvapp.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Onboarding screen that shows privacy links before registration. Forward goes to RegisterScreen;
 * back, by button or key, goes to FenverexOnBoardingSwipe.
 */
public class SignInTransition extends Activity {
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(this.getClass().getSimpleName(), "FenverexFragmentActivity EasyTracker start called");
		// Must stay paired with activityStop in onStop, because EasyTracker treats the screen as
		// active between the two calls.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(this.getClass().getSimpleName(), "FenverexFragmentActivity EasyTracker stop called");
		EasyTracker.getInstance(this).activityStop(this);
	}
	
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
		// Gather metrics
		Tracker easyTracker = EasyTracker.getInstance(this);
		// Tags this app-view hit with custom dimension 1, set to the literal "screen".
		easyTracker.send(MapBuilder.createAppView().set(Fields.customDimension(1), "screen").build());
		FenverexGlobals loginGlobals = FenverexGlobals.getInstance();
		JSONObject landed = new JSONObject();
		// JSONObject.put declares JSONException, so it must be caught; on failure the trace is
		// printed and the event is still sent.
		try {
			landed.put("screen", "created");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// Relies on mMixpanel having been set on the singleton before this screen is created.
		loginGlobals.mMixpanel.track("OB1_PrivPolicy", landed);
        
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.onboard5);
        
		// createFromAsset throws at runtime if the font file is missing from assets, and then this
		// screen fails to create.
		Typeface tf1 = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");
        Typeface tf2 = Typeface.createFromAsset(getAssets(), "HelveticaNeue-UltraLight.otf");
        
        ((TextView) findViewById(R.id.signUpHeader)).setTypeface(tf2, Typeface.BOLD);
        
		TextView link_pp = (TextView) findViewById(R.id.bottom_privacy_link_txt);
		link_pp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Gather metrics
				FenverexGlobals dg =  FenverexGlobals.getInstance();
				JSONObject meta = new JSONObject();
				Log.d("ActiveView", "onCreate AB variant tracked" + "fvfa_" + dg.user_variant);
				try {
					meta.put("state", "view_policy");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				dg.mMixpanel.track("ViewPrivacy", meta);
				final View privacyPolicy = LayoutInflater.from(SignInTransition.this).inflate(R.layout.privacy_policy, null);
				WebView tosText = (WebView) privacyPolicy.findViewById(R.id.pp_text);
				tosText.loadUrl("file:///android_asset/privacy_policy.html");
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignInTransition.this);
				alertDialog.setTitle("Privacy Policy");
				alertDialog.setView(privacyPolicy);
				// With a null listener, OK only dismisses the dialog.
				alertDialog.setPositiveButton("OK", null);
				AlertDialog alert = alertDialog.create();
				alert.show();
				
			}
			
		});
		
		ImageView trustE = (ImageView) findViewById(R.id.ob5_truste);
		trustE.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Gather metrics
				FenverexGlobals dg =  FenverexGlobals.getInstance();
				JSONObject meta = new JSONObject();
				Log.d("ActiveView", "onCreate AB variant tracked" + "fvfa_" + dg.user_variant);
				try {
					meta.put("state", "view_trustE");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				dg.mMixpanel.track("ViewTrustE", meta);
				// Any app that handles ACTION_VIEW for the URL can open it; startActivity throws
				// ActivityNotFoundException if none is installed.
				Intent trustEWebLink = new Intent(Intent.ACTION_VIEW);
				trustEWebLink.setData(Uri.parse("http://privacy-policy.truste.com/certified-policy/mobile/app/en/Fenverex.com/validation.html"));
				startActivity(trustEWebLink);
			}
		});
        
        Button toLoginButton = (Button) findViewById(R.id.toRegistrationButton);
        toLoginButton.setTypeface(tf1);
        toLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so pressing back from registration returns
                // to it.
                Intent intent = new Intent(SignInTransition.this, RegisterScreen.class);
                startActivity(intent);
            }
        });
        
        Button backToOB = (Button) findViewById(R.id.back_transition);
        backToOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInTransition.this, FenverexOnBoardingSwipe.class);
                startActivity(intent);
                // Finishing after the start takes this screen off the back stack.
                finish();
            }
        });
        
    }
    
    @Override
	public void onBackPressed() {
		// Replaces the default back behaviour: a new swipe screen is started rather than the
		// previous activity being resumed.
		Intent intent;
		intent = new Intent(this, FenverexOnBoardingSwipe.class);
		startActivity(intent);
    	finish();
	}
}
