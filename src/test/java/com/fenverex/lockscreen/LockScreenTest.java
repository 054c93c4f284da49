/*
 * Tests the lock-screen parts under Robolectric. LockScreenService, switched by an isEnabled
 * extra, stores the preference, turns the system keyguard off and schedules a restart alarm. While
 * the screen is off, or whenever it goes off, the service starts LockScreenAppActivity, which
 * lists NLService's active notifications as cards. Other tests cover starting again after boot
 * through StartLockScreen, the listener's rebroadcasts and commands, and the device-admin
 * receiver's declaration. Time moves only through idle, in whole minutes of main-looper time, so
 * work the service delays runs as a test advances it.
 */
package com.fenverex.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenverex.delvvapp.LocalPreferences;
import com.fenverex.delvvapp.QuizActivity;
import com.fenverex.delvvapp.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the tests to count and cancel the alarms the service schedules.
	 */
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	private void idle(int minutes) {
		// Moves the main looper's clock by whole minutes and runs everything that falls due in
		// them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	private Intent nextActivity() {
		// Takes the next activity intent started through the application off the queue, so each
		// call sees a newer one or null.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Another app's notification: its text, and a content intent opening the quiz. */
	private Notification notification(String text) {
		// The content uses the app's card layout with the text in card_text, the view text() reads
		// back from each card.
		RemoteViews content = new RemoteViews(app.getPackageName(), R.layout.lockscreen_notification_layout);
		content.setTextViewText(R.id.card_text, text);
		return new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher_new).setContent(content)
				.setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, QuizActivity.class), PendingIntent.FLAG_IMMUTABLE)).build();
	}

	private static String text(View card) {
		return ((TextView) card.findViewById(R.id.card_text)).getText().toString();
	}

	private static void swipe(View v, float toX) {
		// One horizontal gesture in v's own coordinates: down at x 10, then a move and the up at
		// toX, 60 ms in all.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** The drawer's switch on, a screen-off shows the lock screen; off restores the keyguard and stops. */
	@Test
	public void turnOnScreenOffTurnOff() {
		// The screen counts as off, so the service shows the lock screen as soon as it starts.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		ServiceController<LockScreenService> sc = Robolectric.buildService(LockScreenService.class,
				new Intent(app, LockScreenService.class).putExtra("isEnabled", 1)).create().startCommand(0, 1);
		LockScreenService s = sc.get();
		idle(3);
		assertTrue(LocalPreferences.getLockscreenEnabled(app));
		assertFalse(shadowOf(s.mLock).isEnabled());
		// One alarm: the restart alarm the service keeps re-arming.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// started while the screen is off: the lock screen at once
		assertEquals(LockScreenAppActivity.class.getName(), nextActivity().getComponent().getClassName());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		Intent lock = nextActivity();
		assertEquals(LockScreenAppActivity.class.getName(), lock.getComponent().getClassName());
		// NEW_TASK, because the activity is started from a service rather than from another
		// activity.
		assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The running service gets a second command, with isEnabled 0.
		sc.withIntent(new Intent(app, LockScreenService.class).putExtra("isEnabled", 0)).startCommand(0, 2);
		idle(3);
		assertFalse(LocalPreferences.getLockscreenEnabled(app));
		assertTrue(shadowOf(s.mLock).isEnabled());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(shadowOf(s).isStoppedBySelf());
		// After the stop, a screen-off starts nothing, so the service no longer reacts to it.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		assertEquals(null, nextActivity());
	}

	/** Destroyed while on: the system keyguard comes back and the restart alarm is re-armed no more. */
	@Test
	public void destroyWhileOnRestoresKeyguardAndStopsRearming() {
		ServiceController<LockScreenService> sc = Robolectric.buildService(LockScreenService.class,
				new Intent(app, LockScreenService.class).putExtra("isEnabled", 1)).create().startCommand(0, 1);
		idle(1);
		// Destroyed while on, the service turns the keyguard back on; cancelling the pending alarm
		// and then idling three minutes shows that nothing schedules it again.
		sc.destroy();
		assertTrue(shadowOf(sc.get().mLock).isEnabled());
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
		idle(3);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void bootStartsTheServiceWhenOn() {
		// With the preference on, the boot broadcast starts StartLockScreen.
		LocalPreferences.setLockscreenEnabled(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		Intent start = nextActivity();
		assertEquals(StartLockScreen.class.getName(), start.getComponent().getClassName());
		StartLockScreen s = Robolectric.buildActivity(StartLockScreen.class, start).setup().get();
		// StartLockScreen finishes at once, after starting the service.
		assertTrue(s.isFinishing());
		assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The device's notifications as cards; swipe clears one, posts and removals follow, a tap opens. */
	@Test
	public void lockScreenShowsClearsAndOpensNotifications() {
		NLService nl = Robolectric.buildService(NLService.class).create().get();
		// Ids 7 then 8; the later post appears first in the list.
		shadowOf(nl).addActiveNotification("com.other.app", 7, notification("Call Ann"));
		shadowOf(nl).addActiveNotification("com.other.app", 8, notification("Lunch at 1"));
		LockScreenAppActivity a = Robolectric.buildActivity(LockScreenAppActivity.class).setup().visible().get();
		idle(0);
		// FLAG_SHOW_WHEN_LOCKED lets the window show above the keyguard.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		RecyclerView rv = a.findViewById(R.id.notifications);
		assertEquals("Lunch at 1", text(rv.getChildAt(0)));
		assertEquals("Call Ann", text(rv.getChildAt(1)));

		// Swiping the top card 300 px right removes it from the list and also cancels the
		// notification in the listener.
		swipe(rv.getChildAt(0), 300);
		idle(1);
		assertEquals(1, rv.getAdapter().getItemCount());
		assertEquals(1, nl.getActiveNotifications().length);

		shadowOf(nl).addActiveNotification("com.other.app", 9, notification("Bus due"));
		// The new post is handed to the listener by hand, as the system would, and it goes to the
		// top of the list.
		nl.onNotificationPosted(nl.getActiveNotifications()[1]);
		idle(0);
		assertEquals("Bus due", text(rv.getChildAt(0)));
		assertEquals(2, rv.getAdapter().getItemCount());
		// A reported removal takes its card off the list.
		nl.onNotificationRemoved(nl.getActiveNotifications()[0]);
		idle(0);
		assertEquals(1, rv.getAdapter().getItemCount());

		View card = rv.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A tap 20 px inside the card opens its content intent, the quiz, and finishes the lock
		// screen.
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, card.getLeft() + 20, card.getTop() + 20, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, card.getLeft() + 20, card.getTop() + 20, 0));
		idle(0);
		assertTrue(a.isFinishing());
		assertEquals(QuizActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void unlockGestureFinishes() {
		LockScreenAppActivity a = Robolectric.buildActivity(LockScreenAppActivity.class).setup().visible().get();
		// The unlock gesture alone closes the lock screen.
		swipe(a.findViewById(R.id.unlock), 300);
		assertTrue(a.isFinishing());
	}

	/** Posted and removed notifications reach the app; clearall and list commands work. */
	@Test
	public void listenerRebroadcastsAndObeysCommands() {
		final List<String> events = new ArrayList<String>();
		// Records the event_type of each rebroadcast the listener sends to the app.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				events.add(i.getStringExtra("event_type"));
			}
		}, new IntentFilter("com.fenverex.lockscreen.NOTIFICATION_LISTENER"));
		NLService nl = Robolectric.buildService(NLService.class).create().get();
		int flags = 0;
		// Finds the listener's command receiver among those registered and reads its flags.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof NLService.NLServiceReceiver) flags = w.flags;
		assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);	// other apps can't command it
		shadowOf(nl).addActiveNotification("com.other.app", 1, notification("Call Ann"));
		// One post and one removal give the first two events.
		nl.onNotificationPosted(nl.getActiveNotifications()[0]);
		nl.onNotificationRemoved(nl.getActiveNotifications()[0]);
		// setPackage keeps the command inside this app.
		Intent command = new Intent("com.fenverex.lockscreen.NOTIFICATION_LISTENER_SERVICE").setPackage(app.getPackageName());
		// list answers with info, a posted event for the one notification still active, and info
		// again, since the removal above was only reported.
		app.sendBroadcast(command.putExtra("command", "list"));
		idle(0);
		assertEquals("[onNotificationPosted, onNotificationRemoved, info, onNotificationPosted, info]", events.toString());
		// clearall cancels every active notification.
		app.sendBroadcast(command.putExtra("command", "clearall"));
		idle(0);
		assertEquals(0, nl.getActiveNotifications().length);
	}

	@Test
	public void deviceAdminIsRegisteredWithItsPolicies() throws Exception {
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
				.setComponent(new ComponentName(app, FenverexAdminReceiver.class));
		// DeviceAdminInfo parses the receiver's policy meta-data and throws if it is missing or
		// malformed, so building it checks the manifest entry.
		DeviceAdminInfo info = new DeviceAdminInfo(app,
				app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0));
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		List<BroadcastReceiver> reached = shadowOf(app).getReceiversForIntent(enabled);
		assertTrue(reached.get(0) instanceof FenverexAdminReceiver);
		// Sending the enable broadcast checks that the receiver takes it without throwing.
		app.sendBroadcast(enabled);
		idle(0);
	}
}
