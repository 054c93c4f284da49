package com.fenverex.delvvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.fenverex.delvvapp.onboarding.FenverexOnBoarding;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
	Application app;

	@Before
	public void setUp() {
		app = TestSupport.backend();
	}

	private Intent next(final LaunchActivity launch) {
		final Intent[] next = new Intent[1];
		TestSupport.await(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null);
		return next[0];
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
		assertTrue(TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("gcm_regid") != null));
		assertTrue(((String) BackendStandIn.user("ann@mail.example").get("gcm_regid")).contains(app.getPackageName()));
	}
}
