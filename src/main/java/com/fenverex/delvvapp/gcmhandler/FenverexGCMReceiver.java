package com.fenverex.delvvapp.gcmhandler;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.LocalPreferences;

/**
 * The Class FenverexGCMReceiver. 
 * 	
 * This class is the reciever of the push notifications received from GCM. The reciever
 * will first check to see if the current user is logged in. If so, GCMIntetnService
 * is called to handle further processing of the notification. If not, the notification
 * will be halted at the reciever.
 */
public class FenverexGCMReceiver extends WakefulBroadcastReceiver {

	/** The TAG. */
	String TAG = "Mixpanel, GMCReceiver";

	
	@Override
	/* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    public void onReceive(final Context context, final Intent intent) {
        // The component names FenverexGcmIntentService in this package, so the wakeful start below
        // hands the same GCM intent to that service, which releases the wake lock when it is done.
        final ComponentName comp = new ComponentName(context.getPackageName(),
                FenverexGcmIntentService.class.getName());
        Log.i(TAG, "RECEIVER ACTIVATED");

        // Login status is read once, before initialization; the callback uses this captured value.
        final boolean loggedIn = LocalPreferences.getUserLoggedInStatus(context);

        final FenverexGlobals globals = FenverexGlobals.getInstance();
        // The callback runs later when the profile is not loaded yet, so the broadcast is kept
        // open until it has set the result.
        final PendingResult result = goAsync();
        globals.initialize(context, new Runnable() {
			@Override
			public void run() {

				if (loggedIn) {
					// Start the service, keeping the device awake while it is
					// launching.
					startWakefulService(context, (intent.setComponent(comp)));
					result.setResultCode(Activity.RESULT_OK);
					Log.d(TAG, "Logged In");
				} else {
					// A logged-out user gets RESULT_CANCELED and no service is started, so the
					// push ends here.
					result.setResultCode(Activity.RESULT_CANCELED);
				}
				result.finish();
			}
		});

    }
}
