/*
 * Shows the device's notifications as cards and keeps the list in step with broadcasts: a posted
 * notification replaces the card with the same key or goes on top, and a removed one drops its
 * card. On start it registers its receiver, then asks the listener service for the current list by
 * a broadcast limited to this package. A tap sends the card's content intent and closes the
 * activity. A swipe on a card asks the service to clear that notification and drops the card at
 * once. The items list is handed to the adapter, and each change to it here is followed by the
 * matching notify call.
 */
package com.fenverex.lockscreen;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.fenverex.delvvapp.R;
import com.fenverex.delvvapp.SerializableImage;
import com.fenverex.delvvapp.views.OnSwipeTouchListener;

import java.util.ArrayList;

/**
 * The lock screen: the device's notifications as cards (from NLService), tap to open one,
 * swipe one to clear it, swipe the unlock bar to leave.
 */
public class LockScreenAppActivity extends Activity {
	private static final String TAG = "LockScreenAppActivity";
	/**
	 * Newest first: a key not yet listed is inserted at index 0.
	 */
	private ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
	private NotificationsAdapter adapter;
	private RecyclerView mRecyclerView;

	private BroadcastReceiver nReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra("event_type");
			if ("onNotificationPosted".equals(event)) {
				StatusBarNotification sbn = intent.getParcelableExtra("SBN");
				Notification n = sbn.getNotification();
				NotificationItem ni = new NotificationItem();
				ni.rv = n.contentView;
				ni.brv = n.bigContentView;
				ni.ci = n.contentIntent;
				ni.nid = sbn.getId();
				ni.tag = sbn.getTag();
				ni.package_name = sbn.getPackageName();
				// Package, tag and id joined as text, so a null tag adds the word null; for
				// example package p, no tag and id 5 give "pnull5".
				ni.key = sbn.getPackageName() + sbn.getTag() + sbn.getId();
				if (n.largeIcon != null) {
					ni.bm = new SerializableImage();
					ni.bm.setImage(n.largeIcon);
				}
				// A repost with the same key replaces its card in place instead of adding a second
				// one.
				int pos = indexOf(ni.key);
				if (pos >= 0) {
					items.set(pos, ni);
					adapter.notifyItemChanged(pos);
				} else {
					items.add(0, ni);
					adapter.notifyItemInserted(0);
				}
			} else if ("onNotificationRemoved".equals(event)) {
				// Matched by the key string in the broadcast; when no card has it, for example
				// because clear already removed it, nothing changes.
				int pos = indexOf(intent.getStringExtra("key"));
				if (pos >= 0) {
					items.remove(pos);
					adapter.notifyItemRemoved(pos);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this window show over the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.lockscreen_activity);

		mRecyclerView = (RecyclerView) findViewById(R.id.notifications);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new NotificationsAdapter(items, this);
		mRecyclerView.setAdapter(adapter);

		// Tap: open the notification's content and leave the lock screen
		mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				NotificationItem ni = (NotificationItem) view.getTag();
				// A notification with no content intent does nothing on tap, and the lock screen
				// stays.
				if (ni.ci == null) return;
				try {
					ni.ci.send();
				} catch (PendingIntent.CanceledException e) {
					Log.e(TAG, "content intent cancelled", e);
				}
				// Runs even when the intent was cancelled, so the log line is the only trace of
				// that failure.
				finish();
			}
		}));

		// Swipe a card either way: clear its notification
		mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(final View view) {
				// A new listener is set on each attach, so a recycled card view clears the item it
				// shows now.
				view.setOnTouchListener(new OnSwipeTouchListener(LockScreenAppActivity.this) {
					public void onSwipeLeft() { clear(view); }
					public void onSwipeRight() { clear(view); }
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});

		findViewById(R.id.unlock).setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeLeft() { finish(); }
			public void onSwipeRight() { finish(); }
		});

		IntentFilter filter = new IntentFilter("com.fenverex.lockscreen.NOTIFICATION_LISTENER");
		registerReceiver(nReceiver, filter);

		// Sent only after registerReceiver, so broadcasts it triggers find the receiver in place;
		// setPackage keeps it within this app.
		Intent i = new Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER_SERVICE");
		i.setPackage(getPackageName());
		i.putExtra("command", "list");
		sendBroadcast(i);
	}

	private int indexOf(String key) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).key.equals(key)) return i;
		}
		return -1;
	}

	private void clear(View card) {
		NotificationItem ni = (NotificationItem) card.getTag();
		// Uses List.indexOf on the card's item, so a card whose item has already left the list is
		// ignored and a second swipe does nothing.
		int pos = items.indexOf(ni);
		if (pos < 0) return;
		Intent i = new Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER_SERVICE");
		i.setPackage(getPackageName());
		i.putExtra("command", "clear");
		i.putExtra("pkg", ni.package_name);
		i.putExtra("tag", ni.tag);
		i.putExtra("id", ni.nid);
		// The service is asked to cancel by package, tag and id, and the card is dropped without
		// waiting; a later removal broadcast for it finds no match.
		sendBroadcast(i);

		// Hidden at once; onBindViewHolder makes it opaque again when the view is reused
		card.setAlpha(0f);
		// Resets any horizontal offset so a reused view is not drawn shifted.
		card.setTranslationX(0);
		items.remove(pos);
		adapter.notifyItemRemoved(pos);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(nReceiver);
		super.onDestroy();
	}
}
