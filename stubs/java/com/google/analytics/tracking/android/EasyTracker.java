// Stand-in for Google Analytics v3's EasyTracker (not served here): the app's one tracker; it logs
// activity starts and stops and the hits sent through it.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    private EasyTracker(Context context) {
        super(context);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d("GoogleAnalytics", "stand-in: start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("GoogleAnalytics", "stand-in: stop " + activity.getClass().getSimpleName());
    }
}
