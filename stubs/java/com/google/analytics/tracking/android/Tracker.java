// Stand-in for Google Analytics v3's Tracker (not served here): there is no analytics server, so a
// hit is only logged, and not even that when the app has opted out.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Tracker {
    final Context context;

    Tracker(Context context) {
        this.context = context;
    }

    public void send(Map<String, String> params) {
        if (!GoogleAnalytics.getInstance(context).appOptOut) {
            Log.d("GoogleAnalytics", "stand-in hit: " + params);
        }
    }
}
