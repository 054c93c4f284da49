/*
 * Relays notifications to the app's own screens through package-scoped broadcasts on the
 * NOTIFICATION_LISTENER action. Each post or removal is sent with an event_type extra and also
 * tracked in sbn_hash, keyed by package + tag + id. An inner receiver takes commands on the
 * NOTIFICATION_LISTENER_SERVICE action: clearall, clear for one notification, and list, which
 * replays notifications between two info markers. The static isNotificationAccessEnabled flag
 * mirrors the binding. The initted flag decides whether list reads the system's active
 * notifications or the cached map.
 */
package com.fenverex.lockscreen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class NLService extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();
    /**
     * True from bind or rebind until unbind, while the system has this listener connected.
     */
    public static boolean isNotificationAccessEnabled = false;
    
    private NLServiceReceiver nlservicereciver;
    /**
     * Key of the notification the app asked to clear; its removal callback is then handled without
     * a broadcast.
     */
    private String lastCleared = null;
    /**
     * False until a list command has loaded the active notifications into sbn_hash; bind, rebind
     * and unbind reset it so the next list reloads.
     */
    private boolean initted = false;
    
    /**
     * Kept current by posts and removals, so a list after the first can replay it.
     */
    private HashMap<String, StatusBarNotification> sbn_hash = new HashMap<String, StatusBarNotification>();
    private ArrayList<StatusBarNotification> sbns = new ArrayList<StatusBarNotification>();
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"**********  NLService started");
        nlservicereciver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenverex.lockscreen.NOTIFICATION_LISTENER_SERVICE");
        // Only the app's own screens send these commands: not exported where the platform allows
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(nlservicereciver,filter,RECEIVER_NOT_EXPORTED);
        else registerReceiver(nlservicereciver,filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	
    	return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (nlservicereciver != null) {
	        unregisterReceiver(nlservicereciver);
        }
    }

    @Override
    public IBinder onBind(Intent mIntent) {
        IBinder mIBinder = super.onBind(mIntent);
        isNotificationAccessEnabled = true;
        initted = false;
        Log.d("NLService", "onBind");
        return mIBinder;
    }
    
    @Override
    public void onRebind(Intent mIntent) {
        super.onRebind(mIntent);
        isNotificationAccessEnabled = true;
        initted = false;
        Log.d("NLService", "onRebind");
    }
    
    @Override
    public boolean onUnbind(Intent mIntent) {
        super.onUnbind(mIntent);
        isNotificationAccessEnabled = false;
        initted = false;
        sbn_hash.clear();
        Log.d("NLService", "onUnbind");
        // Returning true asks the system to call onRebind on the next bind.
        return true;
    }

    public String get_key(StatusBarNotification sbn) {
    	// No separator is used and a null tag prints as "null": package com.a, tag null, id 5
    	// gives "com.anull5".
    	return sbn.getPackageName() + sbn.getTag() + sbn.getId();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG,"**********  onNotificationPosted");
        Log.i(TAG,"ID :" + sbn.getId() + "t" + sbn.getTag() + "t" + sbn.getNotification().tickerText + "t" + sbn.getPackageName());
        Intent i = new  Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
        // setPackage limits delivery to this app.
        i.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	// Extras are cleared before the notification is put in the broadcast, so receivers
        	// never get them; the cached object is the same one, so it loses them too.
        	sbn.getNotification().extras = null;
        }
        i.putExtra("SBN",sbn);
        i.putExtra("event_type","onNotificationPosted");
        i.putExtra("notification_event","onNotificationPosted :" + sbn.getPackageName() + "," + sbn.getNotification().tickerText );
        sendBroadcast(i);
        
        // Stored after the broadcast; a repost under the same key replaces the earlier entry.
        sbn_hash.put(get_key(sbn), sbn);
    }
 
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    	// Same formula as get_key, so it can match lastCleared set by the clear command.
    	String key = sbn.getPackageName() + sbn.getTag() + sbn.getId();
    	// Only the first removal after a clear matches; lastCleared is then reset to null.
    	if(lastCleared != null && lastCleared.equals(key)) {
    		Log.i(TAG, "ignoring onNotificationRemoved for cleared notification");
    		lastCleared = null;
    		
    		StatusBarNotification sbn_ = sbn_hash.get(get_key(sbn));
            sbn_hash.remove(get_key(sbn));
    	} else {
    		Log.i(TAG,"********** onNotificationRemoved");
	        Log.i(TAG,"ID :" + sbn.getId() + "t" + sbn.getTag() + "t" + sbn.getNotification().tickerText + "t" + sbn.getPackageName());
	        Intent i = new  Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
	        i.setPackage(getPackageName());
	        // A removal carries only the key, so receivers must match it against the notifications
	        // they got in SBN.
	        i.putExtra("key",sbn.getPackageName() + sbn.getTag() +sbn.getId());
	        i.putExtra("event_type","onNotificationRemoved");
	        i.putExtra("notification_event","onNotificationRemoved :" + sbn.getPackageName() + "," + sbn.getNotification().tickerText );
	        sendBroadcast(i);
	        
            StatusBarNotification sbn_ = sbn_hash.get(get_key(sbn));
            sbn_hash.remove(get_key(sbn));
    	}
    }

    class NLServiceReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
		@Override
        public void onReceive(Context context, Intent intent) {
        	Log.d("NLServiceReceiver", "Received Broadcast Intent: " + intent.getStringExtra("command"));
        	
            // The command extra is required, since each branch calls equals on it.
            if(intent.getStringExtra("command").equals("clearall")) {
                NLService.this.cancelAllNotifications();
            } else if (intent.getStringExtra("command").equals("clear")){
            	String pkg = (String) intent.getExtras().get("pkg");
            	String tag = (String) intent.getExtras().get("tag");
            	// id must arrive as an Integer extra; the key built next has the same form as
            	// get_key.
            	int id = (Integer) intent.getExtras().get("id");
            	
            	// Set before cancelling so the removal callback this triggers is recognised and
            	// not broadcast back.
            	lastCleared = pkg + tag + id;
            	// (pkg, tag, id) cancels nothing from Lollipop on: cancel by the notification's key
            	StatusBarNotification cleared = sbn_hash.get(lastCleared);
            	// cleared is null when the notification was never cached, and then the
            	// package-tag-id call runs instead.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cleared != null) NLService.this.cancelNotification(cleared.getKey());
            	else NLService.this.cancelNotification(pkg, tag, id);
            } else if (intent.getStringExtra("command").equals("list")) {
                Intent i1 = new  Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
                i1.setPackage(getPackageName());
                i1.putExtra("notification_event","=====================");
                i1.putExtra("event_type", "info");
                sendBroadcast(i1);
                
                // Counter that numbers each notification_event line, starting at 1.
                int i=1;
                
                if (!initted) {
		            try {
		            	// Rebuilt from the system's list so the map holds exactly the active
		            	// notifications.
		            	sbn_hash.clear();
		            	for (StatusBarNotification sbn : NLService.this.getActiveNotifications()) {
		            		Intent i2 = new  Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
		            		i2.setPackage(getPackageName());
		            		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
		            			sbn.getNotification().extras = null;
		            		}
		            		sbn_hash.put(get_key(sbn), sbn);
		            		i2.putExtra("SBN",sbn);
		            		i2.putExtra("event_type","onNotificationPosted");
		            		i2.putExtra("notification_event",i++ +": " + sbn.getPackageName() + "," + sbn.getNotification().tickerText );
		            		sendBroadcast(i2);
		                }
		            	// Set only once the loop finishes; an exception leaves it false, so the
		            	// next list asks the system again.
		            	initted = true;
		            } catch (Exception e) {
		            	Log.e("NLService", "*******Error calling getActiveNotifications() - need to restart phone/kill app");
		            	Log.e("NLService", Log.getStackTraceString(e));
		            }
                } else {
                	try {
                		// Later lists replay the cache, which posts and removals have kept up to
                		// date.
                		for (StatusBarNotification sbn : sbn_hash.values()) {
		            		Intent i2 = new  Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
		            		i2.setPackage(getPackageName());
		            		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
		            			sbn.getNotification().extras = null;
		            		}
		            		i2.putExtra("SBN",sbn);
		            		i2.putExtra("event_type","onNotificationPosted");
		            		i2.putExtra("notification_event",i++ +": " + sbn.getPackageName() + "," + sbn.getNotification().tickerText );
		            		sendBroadcast(i2);
		                }
                	} catch (Exception e) {
		            	Log.e("NLService", "*******Error calling getActiveNotifications() - need to restart phone/kill app");
		            	Log.e("NLService", Log.getStackTraceString(e));
		            }
                }
                
                // Closing marker; the two info broadcasts bracket the listed notifications.
                Intent i3 = new  Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
                i3.setPackage(getPackageName());
                i3.putExtra("notification_event","===== Notification List ====");
                i3.putExtra("event_type", "info");
                sendBroadcast(i3);
            }
        }
    }
}
