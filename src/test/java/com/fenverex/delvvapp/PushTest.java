/*
 * Exercises the push path from end to end. A GCM-style ordered broadcast reaches the app's
 * receiver, the service that receiver starts posts a notification, and firing that notification's
 * content intent opens a screen. The push helper first sets every key in KEYS to an empty string
 * and then overlays the test's pairs; tap then sends the content intent and reads the next
 * activity start. The tests cover the screen chosen for each intent value, the drop of a
 * signed-out push, and the plain notification for a send error.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.fenverex.delvvapp.gcmhandler.FenverexGcmIntentService;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * These payload keys are set to empty strings on every push before the test's pairs are
	 * applied, so a key a test omits arrives empty instead of absent.
	 */
	static final String[] KEYS = {"message", "title", "intent", "tracker_id", "pagenum", "image", "feed", "sort", "driver_type", "driver_name", "push_url"};
	Application app;
	/**
	 * Holds the result code of the last ordered broadcast. It stays at 123, the initial code
	 * passed to sendOrderedBroadcast, until the final receiver runs.
	 */
	int code;
	NotificationManager nm;

	static {
		// Android's URLConnection.getContent() answers the body's stream whatever its type (the
		// service reads the push image so); the JVM would make an image an ImageProducer
		try {
			// setContentHandlerFactory throws an Error when a factory is already set. That Error
			// is swallowed, so loading the class again in the same JVM keeps the handler that is
			// already installed.
			java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
				@Override
				public Object getContent(java.net.URLConnection c) throws java.io.IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void setUp() {
		app = TestSupport.backend();
		// Clears any global user left by an earlier test, so a push is signed out unless the test
		// calls signIn.
		FenverexGlobals.getInstance().user = null;
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Delivers a push as GCM does (every payload key, the given pairs set) as an ordered broadcast,
	 * runs the service the receiver starts, and answers the notification it posts (or null).
	 */
	Notification push(String... pairs) {
		// Setting the category and the package to the app's own package name limits delivery to
		// this app's receiver.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
		for (String k : KEYS) gcm.putExtra(k, "");
		// Arguments alternate name and value, so an odd count throws when it reads the missing
		// value.
		for (int i = 0; i < pairs.length; i += 2) gcm.putExtra(pairs[i], pairs[i + 1]);
		// 123 is both the initial result handed to the broadcast and the sentinel the wait below
		// watches for. The final receiver overwrites it with the code the app's receiver left.
		code = 123;
		app.sendOrderedBroadcast(gcm, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				code = getResultCode();
			}
		}, null, 123, null, null);
		TestSupport.await(() -> code != 123);
		// Removes notifications from earlier pushes, so the lookup below sees only one posted by
		// this push's service.
		nm.cancelAll();
		// When the receiver started no service, nothing posts after cancelAll and the lookup
		// answers null.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null)
			Robolectric.buildIntentService(FenverexGcmIntentService.class, started).create().startCommand(0, 1);
		return shadowOf(nm).getNotification(FenverexGcmIntentService.NOTIFICATION_ID);
	}

	/** Taps the notification: the activity it opens. */
	Intent tap(Notification n) throws Exception {
		// Sending the PendingIntent records an activity start on the shadow application, which is
		// then read back.
		n.contentIntent.send();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void eachIntentKindOpensItsScreen() throws Exception {
		TestSupport.signIn("ann@mail.example");
		Notification n = push("intent", "HomeFragmentPagerActivity", "title", "Hi", "message", "New for you", "feed", "apps",
				"pagenum", "2", "image", "http://cdn.example/item_images/7.jpg", "tracker_id", "t1");
		assertEquals(Activity.RESULT_OK, code);
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
		// Masking with DEFAULT_ALL checks only the sound, vibrate and lights bits, so any other
		// flags in defaults don't matter.
		assertEquals(Notification.DEFAULT_ALL, n.defaults & Notification.DEFAULT_ALL);
		assertEquals(180, ((Bitmap) n.extras.get(Notification.EXTRA_PICTURE)).getHeight());	// the stand-in's item image
		Intent open = tap(n);
		assertEquals(HomeFragmentPagerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("apps", open.getStringExtra("feed"));
		assertEquals(2, open.getIntExtra("pagenum", 0));
		// The tracker id t1 reaches the backend asynchronously after the tap. The list is polled
		// until it reads exactly [t1].
		assertTrue(TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("push_opened").toString().equals("[t1]")));

		n = push("intent", "SearchFragmentPagerActivity", "pagenum", "1");
		assertEquals("Fenverex", n.extras.getString(Notification.EXTRA_TITLE));	// an empty title's default
		open = tap(n);
		assertEquals(SearchFragmentPagerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("pagenum", 0));

		open = tap(push("intent", "ContentPagingDriverFeedActivity", "driver_type", "keyword", "driver_name", "Running"));
		assertEquals(ContentPagingDriverFeedActivity.class.getName(), open.getComponent().getClassName());
		// Only driver_type and driver_name were pushed, so the opened intent fills in sort as
		// Recommendations and feed as web itself.
		assertEquals("Running keyword Recommendations web", open.getStringExtra("driver_name") + " " + open.getStringExtra("driver_type")
				+ " " + open.getStringExtra("sort") + " " + open.getStringExtra("feed"));

		open = tap(push("intent", "UrlPush", "push_url", "www.newsapp.example/story/7"));
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.newsapp.example/story/7", open.getDataString());

		// This intent value posts no notification and sets the prompt-review preference instead.
		assertNull(push("intent", "PlayStorePush"));
		assertTrue(LocalPreferences.getPromptReview(app));

		open = tap(push("intent", "SomethingNew"));
		// An unrecognised intent value falls back to opening LaunchActivity.
		assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void signedOutPushIsDropped() {
		assertNull(push("intent", "HomeFragmentPagerActivity", "message", "New for you"));
		// With no user signed in, the receiver reports RESULT_CANCELED and starts no service, so
		// push answers null.
		assertEquals(Activity.RESULT_CANCELED, code);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sendErrorPostsAPlainNotification() throws Exception {
		TestSupport.signIn("ann@mail.example");
		// A message_type of send_error takes its own branch. Its text begins with the payload
		// Bundle's toString, and its tap opens LaunchActivity.
		Notification n = push("message_type", "send_error");
		assertEquals("GCM Notification", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: Bundle["));
		assertEquals(LaunchActivity.class.getName(), tap(n).getComponent().getClassName());
	}
}
