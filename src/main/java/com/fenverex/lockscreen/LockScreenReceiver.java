/*
 * Reacts to screen and boot broadcasts, but only while the stored lockscreen setting is enabled.
 * Screen-off opens LockScreenAppActivity so that it is already up when the screen turns on again.
 * Boot completion starts StartLockScreen. The static wasScreenOn records the last screen state
 * seen.
 */
package com.fenverex.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenverex.delvvapp.LocalPreferences;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Static, so it holds the last screen state across receiver instances within the process.
     */
    public static boolean wasScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
    	boolean is_enabled = LocalPreferences.getLockscreenEnabled(context);
    	if (is_enabled) {
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            wasScreenOn = false;
	            Log.d("LockScreenReceiver", "ACTION_SCREEN_OFF");
	            Intent i = new Intent(context, LockScreenAppActivity.class);
	            // NEW_TASK is required because a receiver's context is not an activity.
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
	            wasScreenOn = true;
	            Log.d("LockScreenReceiver", "ACTION_SCREEN_ON");
	            Intent i = new Intent(context, LockScreenAppActivity.class);
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
	        	Intent i = new Intent(context, StartLockScreen.class);
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);
	        }
    	}
    }
}
