/*
 * Drives LaunchActivity under Robolectric against the backend that TestSupport.backend prepares,
 * and checks where each launch routes. A fresh install goes to onboarding; a signed-in user
 * reaches HomeFragmentPagerActivity, gets a push registration id and is identified once. Each test
 * builds the activity from an ACTION_MAIN intent and then polls with TestSupport.await, because
 * routing finishes after setup returns.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.fenverex.delvvapp.onboarding.FenverexOnBoarding;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
	Application app;

	@Before
	public void setUp() {
		// Runs before every test, so each launch starts from the backend state TestSupport.backend
		// builds. The returned Application is kept for package-name and preference lookups.
		app = TestSupport.backend();
	}

	/**
	 * The one-element array lets the lambda store the polled intent, since a lambda may capture
	 * only effectively final locals. Each poll pops the shadow's queue, so the intent that ends
	 * the wait is the one returned.
	 */
	private Intent next(final LaunchActivity launch) {
		final Intent[] next = new Intent[1];
		TestSupport.await(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null);
		return next[0];
	}

	/** How often this launch identified the user (each identification logs "Identifying User<uid>"). */
	private static long identifications() {
		// Only messages starting with that prefix count, so any other logging under the same tag
		// leaves the total unchanged.
		return ShadowLog.getLogsForTag(LaunchActivity.TAG).stream().filter(l -> l.msg.startsWith("Identifying User")).count();
	}

	@Test
	public void freshInstallOpensOnboarding() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(FenverexOnBoarding.class.getName(), next(launch).getComponent().getClassName());
	}

	@Test
	public void signedInUserReachesTheShowcaseAndRegistersForPush() throws Exception {
		TestSupport.signIn("ann@mail.example");
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(HomeFragmentPagerActivity.class.getName(), next(launch).getComponent().getClassName());
		// The registration id is written to the backend asynchronously, so it is polled before its
		// contents are checked.
		assertTrue(TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("gcm_regid") != null));
		assertTrue(((String) BackendStandIn.user("ann@mail.example").get("gcm_regid")).contains(app.getPackageName()));
		assertEquals(1, identifications());
	}

	@Test
	public void facebookSignedInUserIsIdentifiedOnceAndGetsOneShowcase() throws Exception {
		FenverexGlobals.getInstance().user = null; // the process's first launch
		TestSupport.signIn("ann@mail.example");
		// Stores login mechanism 2 before launch. The assertions below require the same single
		// route and single identification as the plain signed-in case.
		LocalPreferences.setUserLoginMechanism(app, 2);
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Waiting for the activity to finish, rather than for the first start, leaves time for a
		// second start to be queued. The queue must then hold exactly one intent.
		assertTrue(TestSupport.await(launch::isFinishing));
		assertEquals(HomeFragmentPagerActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(launch).getNextStartedActivity());
		assertEquals(1, identifications());
	}
}
