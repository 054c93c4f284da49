/*
 * Starts the shared globals when the application process is created, then turns off Google
 * Analytics tracking when the saved login matches a fixed list of developer usernames.
 */
package com.fenverex.delvvapp;

import android.app.Application;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.Arrays;

public class FenverexApplication extends Application
{
    FenverexGlobals globals;
    String TAG = "FenverexApplication";
    

    public void checkForDev() {
    	String[] devs = {"dev1@company.example", "dev2@company.example", "dev3@company.example", "dev4@company.example", "dev5@mail.example",
    			"dev6@mail.example", "dev7@mail.example"};
		String email = LocalPreferences.getUserLoginUsername(getApplicationContext());
		// Matches by exact, case-sensitive string; with no saved login nothing changes. Opt-out is
		// only ever set here, never cleared.
		if (email != null && Arrays.asList(devs).contains(email)) {
			Log.d("FenverexApplication", "Disabling Google Analytics tracking for developer account.");
			GoogleAnalytics.getInstance(this).setAppOptOut(true);
		} 
    }

    @Override
    public void onCreate()
    {
    	Log.d(TAG, "Application Class Called");
        super.onCreate();
        globals = FenverexGlobals.getInstance();
        globals.initialize(this);

    	
        checkForDev();
    }
	
}
