/*
 * Keeps the custom lockscreen alive as a started service. onCreate registers LockScreenReceiver
 * for screen on and off. If the stored setting is enabled, it disables the system keyguard and
 * starts a handler loop that keeps re-arming a restart alarm. onStartCommand reads an isEnabled
 * extra, saves it, and then either sets the lockscreen up or undoes the setup and stops.
 * onTaskRemoved and the alarm bring the service back after it is swiped away or killed.
 */
package com.fenverex.lockscreen;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.fenverex.delvvapp.LocalPreferences;

public class LockScreenService extends Service {
	private static final String TAG = "LockScreenService";
	/**
	 * Set after the first full enabled start; a later alarm restart of this same instance then
	 * only re-arms and returns.
	 */
	private boolean IS_RUNNING = false;
	private boolean is_enabled;
	/**
	 * True between setupLockscreen and the disable branch; it prevents a second setup and tells
	 * disabling that there is something to undo.
	 */
	private boolean initialized = false;
    /**
     * Registered at runtime because screen on and off broadcasts reach only receivers registered
     * in code.
     */
    BroadcastReceiver mReceiver;
    /**
     * Kept so the system keyguard can be re-enabled on disable or destroy.
     */
    KeyguardManager.KeyguardLock mLock;
    Handler handler;
	
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
    @Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new LockScreenReceiver();
        registerReceiver(mReceiver, filter);
        
        is_enabled = LocalPreferences.getLockscreenEnabled(this);
        if (is_enabled) {
        	setupLockscreen();
        }
	}
    
    /**
     * Called from onCreate and onStartCommand; with the system keyguard disabled, the app's own
     * activity stands in for the lock screen.
     */
    public void setupLockscreen() {
    	KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(LockScreenService.KEYGUARD_SERVICE);
		mLock = mKeyGuardManager.newKeyguardLock("IN");
    	mLock.disableKeyguard();
    	
    	ensureServiceStaysRunning();
		initialized = true;
    }
    
    private void ensureServiceStaysRunning() {
        // Re-arm, every minute, an alarm that restarts the service 10 minutes later
        // in case it has been killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	final Intent restartIntent = new Intent(this, LockScreenService.class);
        	restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
        	final AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Drops the old handler's pending message so only one re-arm loop runs.
            if (handler != null) handler.removeMessages(0);
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Request code 0 with this service intent matches the PendingIntent cancelled
                    // on disable; each set therefore replaces the earlier alarm instead of adding
                    // another.
                    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                    // Fires 10 minutes ahead; because this runs every minute, the alarm keeps
                    // moving forward and fires only if the loop stops.
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60 * 1000 * 10, pintent);
                    sendEmptyMessageDelayed(0, 1000 * 60);
                }
            };
            //this is executed immediately
            handler.sendEmptyMessageDelayed(0, 0);
        }
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	Log.d(TAG, "onTaskRemoved called");
    	Intent restartService = new Intent(getApplicationContext(), 
    			this.getClass());
    	restartService.setPackage(getPackageName());
    	// Request code 1 keeps this one-shot restart apart from the code-0 alarm.
    	PendingIntent restartServicePI = PendingIntent.getService(
    			getApplicationContext(), 1, restartService, 
    			PendingIntent.FLAG_ONE_SHOT);
    	AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
    	// ELAPSED_REALTIME does not wake the device, so a restart due during sleep waits until the
    	// device wakes.
    	alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
    }

    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        Log.d(TAG, "onStartCommand called in LockScreenService");
        
        // A sticky restart can pass a null intent; -1 (absent or unknown) leaves is_enabled as
        // onCreate read it.
        int enabled = intent != null ? intent.getIntExtra("isEnabled", -1) : -1;
        if (enabled == 0) is_enabled = false;
        if (enabled == 1) is_enabled = true;
        
        // Persisted on each start, so LockScreenReceiver and a later onCreate see the same
        // setting.
        LocalPreferences.setLockscreenEnabled(this, is_enabled);
        
        if (is_enabled) {
	        Log.d(TAG, "isEnabled true!");
	        
	        if (initialized == false) {
	        	Log.d(TAG, "initializing lockscreen");
	        	setupLockscreen();
	        }
	        
	        if (intent != null) {
	            boolean restartForeground = intent.getBooleanExtra(
	                    "ALARM_RESTART_SERVICE_DIED", false);
	
	            if (restartForeground) {
	            	Log.d(TAG, "onStartCommand after ALARM_RESTART_SERVICE_DIED");
	
	                // IS_RUNNING is per instance, so a freshly created service falls through and
	                // starts fully.
	                if (IS_RUNNING) {
	                    // We are already running
	                	Log.d(TAG, "Service already running - return immediately...");
	                	ensureServiceStaysRunning();
	                    return START_STICKY;
	                }
	            }
	        }

			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The activity is shown at once only when the screen is off; otherwise
            // LockScreenReceiver opens it at the next screen-off.
            if(!powerManager.isScreenOn()) {
            	Intent i = new Intent(this, LockScreenAppActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
	        IS_RUNNING = true;
        } else {
        	if (initialized) {
        		// Off undoes on: keyguard back, re-arming stopped, pending restart alarm cancelled
        		mLock.reenableKeyguard();
        		if (handler != null) handler.removeMessages(0);
        		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getService(getApplicationContext(), 0, new Intent(this, LockScreenService.class), 0));
        		initialized = false;
        	}
        	// Runs whether or not setup had happened; onDestroy then unregisters the receiver.
        	stopSelf();
        }
        
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Restores the system keyguard if the service is destroyed while it is disabled.
        if (mLock != null) mLock.reenableKeyguard();
        if (handler != null) handler.removeMessages(0);
    	
        super.onDestroy();
    }
}
