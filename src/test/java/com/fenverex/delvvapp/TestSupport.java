package com.fenverex.delvvapp;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import stubs.server.BackendStandIn;

/** What the tests share: the backend stand-in, a signed-in user, the app's signing info, waiting. */
public class TestSupport {

	/** The stand-in up with its data file's state, and the app pointed at it. */
	public static Application backend() {
		Application app = RuntimeEnvironment.getApplication();
		// animations (nineoldandroids keeps them per thread) that an earlier test left running
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		BackendStandIn.start();
		BackendStandIn.reset();
		FenverexGlobals.getInstance().initialize(app);
		FenverexGlobals.getInstance().server_base = app.getString(R.string.server_base);
		// an installed app carries its signing certificate (LaunchActivity hashes it)
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02 }) };
		return app;
	}

	/** An account on the stand-in, with the login preferences written as LoginActivity writes them. */
	public static Map<String, Object> signIn(String email) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Map<String, Object> reply = BackendStandIn.register(email, "secret", "Ann", "Lee", "1990-01-01");
		LoginActivity.storeLogin(app, new org.json.JSONObject(reply), email, "secret");
		LocalPreferences.setInstalledVersion(app, 10);
		return BackendStandIn.user(email);
	}

	/** The view shows whole on the screen: at least its minimum height, and its parents clip none of it. */
	public static boolean shows(android.view.View v) {
		android.graphics.Rect r = new android.graphics.Rect();
		return v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight()
				&& v.getHeight() >= v.getMinimumHeight();
	}

	/** Runs the main looper (and lets background tasks go on) until the condition holds, at most 20 s. */
	public static boolean await(BooleanSupplier condition) {
		return awaitWith(() -> shadowOf(Looper.getMainLooper()).idle(), condition);
	}

	/**
	 * As await, for screens that animate without end: the test pauses the frames first
	 * (ShadowChoreographer.setPaused(true)); a pending layout then holds back other messages until
	 * its frame, so each round moves the clock one frame.
	 */
	public static boolean awaitFrames(BooleanSupplier condition) {
		return awaitWith(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)), condition);
	}

	private static boolean awaitWith(Runnable step, BooleanSupplier condition) {
		long realEnd = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < realEnd) {
			step.run();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}
}
