package com.fenverex.delvvapp;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers only; neither method uses the Activity it is given.
 */
public class FacebookHelper {

    // Facebook permissions requested by the app.
    static final List<String> permissions = Arrays.asList("basic_info", "read_stream", "email");

    // Currently only logs the attempt; no session is renewed and the callback is not run.
    public static void renew_session(final Activity activity, final Runnable callback) {
        Log.d(FacebookHelper.class.getSimpleName(), "Starting Facebook link/login");
    }

    // Currently only logs the attempt.
    public static void link_to_fb(Activity activity) {
        Log.d(FacebookHelper.class.getSimpleName(), "Starting Facebook link/login");
    }
}
