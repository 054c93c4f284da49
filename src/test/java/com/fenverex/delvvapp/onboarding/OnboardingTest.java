package com.fenverex.delvvapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.HomeFragmentPagerActivity;
import com.fenverex.delvvapp.LocalPreferences;
import com.fenverex.delvvapp.LoginActivity;
import com.fenverex.delvvapp.R;
import com.fenverex.delvvapp.TestSupport;
import com.fenverex.delvvapp.TopicSelector;
import com.viewpagerindicator.CirclePageIndicator;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
	Application app;

	@Before
	public void setUp() {
		app = TestSupport.backend();
		ShadowChoreographer.setPaused(true); // frames wait for the clock: the pulses run only as far as a test lets them
		// Reset so the start screen's sync runs from the beginning and refills the suggestions
		// checked later.
		FenverexGlobals.getInstance().user = null;
		FenverexGlobals.getInstance().sync_state = 0;
		FenverexGlobals.getInstance().suggested_topic_names = null;
	}

	static String next(Activity a) {
		final Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait, since
		// getNextStartedActivity takes it off the queue and a second call would see the next one.
		TestSupport.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		// Null when nothing started within 20 s; e.g. TopicSelector started with syncdone true
		// reads as its class name plus "+syncdone".
		return next[0] == null ? null : next[0].getComponent() == null ? next[0].getDataString() : next[0].getComponent().getClassName()
				+ (next[0].getBooleanExtra("syncdone", false) ? "+syncdone" : "");
	}

	@Test
	public void firstScreenSyncsAndOpensTopicsOrLogin() {
		// created only: no looper has run, so Get started is pressed before the sync ends
		FenverexOnBoarding ob = Robolectric.buildActivity(FenverexOnBoarding.class, new Intent(app, FenverexOnBoarding.class)).create().get();
		// The button is already animating after create, before any frame has run.
		assertNotNull(ob.findViewById(R.id.getStartedButton).getAnimation());
		ob.findViewById(R.id.getStartedButton).performClick();
		// The click starts TopicSelector at once without syncdone; the second start, awaited by
		// next, comes only once the sync has ended.
		assertEquals(TopicSelector.class.getName(), shadowOf(ob).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TopicSelector.class.getName() + "+syncdone", next(ob));
		// The finished sync is recorded in the preferences and has filled the suggested topics.
		assertTrue(LocalPreferences.getFirstSyncDone(app));
		assertTrue(FenverexGlobals.getInstance().suggested_topic_names.contains("Video Games"));
		ob.findViewById(R.id.onboard_glean_login).performClick();
		assertEquals(LoginActivity.class.getName(), next(ob));
		ob.onBackPressed();
		assertTrue(ob.isFinishing());
	}

	@Test
	public void swipePagesMoveOnAndLeadToTopicsAndShowcase() {
		FenverexOnBoardingSwipe ob = Robolectric.buildActivity(FenverexOnBoardingSwipe.class, new Intent(app, FenverexOnBoardingSwipe.class)).setup().get();
		// Pages attach over frames; with frames paused, awaitFrames steps one frame at a time
		// until all four fragments exist.
		assertTrue(TestSupport.awaitFrames(() -> ob.getSupportFragmentManager().getFragments().size() == 4));
		assertEquals(4, ob.mPager.getAdapter().getCount());
		assertTrue(ob.mIndicator instanceof CirclePageIndicator);
		ob.findViewById(R.id.pagerContainerButton).performClick();
		assertEquals(TopicSelector.class.getName(), next(ob));
		// page 0 fits the screen: its Next shows
		assertTrue(TestSupport.shows(((TestFragment) ob.getSupportFragmentManager().getFragments().get(0)).root.findViewById(R.id.toRegistrationButton)));
		// Each page's Next moves the pager one page on, from page 0 up to page 3.
		for (int page = 1; page < 4; page++) {
			((TestFragment) ob.getSupportFragmentManager().getFragments().get(page - 1)).root.findViewById(R.id.toRegistrationButton).performClick();
			assertEquals(page, ob.mPager.getCurrentItem());
		}
		((TestFragment) ob.getSupportFragmentManager().getFragments().get(3)).root.findViewById(R.id.ob_btnFinish).performClick();
		assertEquals(HomeFragmentPagerActivity.class.getName(), next(ob));
		assertTrue(ob.isFinishing());
	}

	@Test
	public void privacyStepShowsPolicyAndLeadsOnOrBack() {
		SignInTransition st = Robolectric.buildActivity(SignInTransition.class, new Intent(app, SignInTransition.class)).setup().get();
		st.findViewById(R.id.bottom_privacy_link_txt).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's web view loads the policy page bundled in the app's assets.
		assertEquals("file:///android_asset/privacy_policy.html", shadowOf((WebView) dialog.findViewById(R.id.pp_text)).getLastLoadedUrl());
		st.findViewById(R.id.ob5_truste).performClick();
		// The seal opens a web link, so next reports the link's URL.
		assertTrue(next(st).startsWith("http://privacy-policy.truste.com/"));
		st.findViewById(R.id.toRegistrationButton).performClick();
		assertEquals(RegisterScreen.class.getName(), next(st));
		// Back leads to the swipe pages and finishes this step.
		st.onBackPressed();
		assertEquals(FenverexOnBoardingSwipe.class.getName(), next(st));
		assertTrue(st.isFinishing());
	}
}
