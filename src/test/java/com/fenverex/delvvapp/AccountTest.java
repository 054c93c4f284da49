/*
 * Drives the register and login screens under Robolectric against BackendStandIn and checks what
 * each leaves in LocalPreferences and in the user record BackendStandIn holds. setUp resets the
 * globals that carry the user and the initial topics, so each test starts signed out. fill builds
 * a screen and types values into its fields, next waits for the activity it starts, and
 * assertSignedIn compares the stored session with BackendStandIn's record. A refused sign-up or
 * login must show its toast, start nothing and leave the user signed out. The profile test sends
 * two requests through HttpFetcher and reads the profile back through UserProfile.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.fenverex.delvvapp.onboarding.RegisterScreen;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	Application app;

	@Before
	public void setUp() {
		// app is the application from TestSupport.backend and is used to read LocalPreferences.
		app = TestSupport.backend();
		// FenverexGlobals is reached through getInstance and outlives each test, so both fields
		// are cleared before every test.
		FenverexGlobals.getInstance().user = null;
		FenverexGlobals.getInstance().initial_topics = null;
	}

	static Topic topic(int id, String name) {
		Topic t = new Topic();
		t.id = id;
		t.name = name;
		return t;
	}

	/**
	 * Ids and values are paired by index, so values needs at least ids.length entries; setup()
	 * takes the activity through creation and resume so its views exist.
	 */
	static <T extends Activity> T fill(Class<T> screen, int[] ids, String... values) {
		T a = Robolectric.buildActivity(screen, new Intent()).setup().get();
		for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
		return a;
	}

	static final int[] REGISTER = { R.id.register_email, R.id.register_password, R.id.register_first_name, R.id.register_last_name, R.id.register_birthday };
	static final int[] LOGIN = { R.id.login_email, R.id.login_password };

	static Intent next(Activity a) {
		// A one-element array lets the lambda store the intent it found, since captured locals
		// must be effectively final.
		final Intent[] next = new Intent[1];
		TestSupport.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	static List<String> names(List<Topic> topics) {
		List<String> out = new ArrayList<String>();
		for (Topic t : topics) out.add(t.name);
		return out;
	}

	/** Signed in with the stand-in's uid, cookie and auth token, by email and password (mechanism 0). */
	void assertSignedIn(String email, String password) {
		Map<String, Object> server = BackendStandIn.user(email);
		assertTrue(LocalPreferences.getUserLoggedInStatus(app));
		assertEquals(0, LocalPreferences.getUserLoginMechanism(app));
		assertEquals(server.get("uid"), LocalPreferences.getLoggedInUserID(app));
		assertEquals(server.get("cookie"), LocalPreferences.getCookie(app));
		assertEquals(server.get("authtoken"), LocalPreferences.getAuthToken(app));
		assertEquals(email, LocalPreferences.getUserLoginUsername(app));
		assertEquals(password, LocalPreferences.getUserLoginPassword(app));
	}

	@Test
	public void signUpCreatesTheAccountWithTheChosenTopicsAndOpensHome() {
		// Topic -1, ramen, is expected to reach the server as a keyword, and the other two as
		// topic ids.
		FenverexGlobals.getInstance().initial_topics = new ArrayList<Topic>(Arrays.asList(topic(166, "Video Games"), topic(128, "Technology"), topic(-1, "ramen")));
		RegisterScreen reg = fill(RegisterScreen.class, REGISTER, "ann@mail.example", "pw1", "Ann", "Lee", "1990-02-03");
		reg.findViewById(R.id.register_button).performClick();
		Intent home = next(reg);
		assertEquals(HomeFragmentPagerActivity.class.getName(), home.getComponent().getClassName());
		// The register screen must finish itself after starting home.
		assertTrue(reg.isFinishing());
		assertSignedIn("ann@mail.example", "pw1");
		assertEquals("Ann", LocalPreferences.getFirstName(app));
		Map<String, Object> server = BackendStandIn.user("ann@mail.example");
		assertEquals(new HashSet<Object>(Arrays.asList(166, 128)), new HashSet<Object>((List<?>) server.get("topics"))); // sent at once, answered in any order
		assertEquals(Arrays.asList("ramen"), server.get("keywords"));
		assertEquals("Lee", server.get("last_name"));
	}

	@Test
	public void signUpWithATakenEmailIsRefused() {
		// The email is taken before the form is sent, under a different password.
		BackendStandIn.register("ann@mail.example", "other", "A", "B", "");
		RegisterScreen reg = fill(RegisterScreen.class, REGISTER, "ann@mail.example", "pw1", "Ann", "Lee", "1990-02-03");
		reg.findViewById(R.id.register_button).performClick();
		assertTrue(TestSupport.await(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertFalse(LocalPreferences.getUserLoggedInStatus(app));
		// No cookie was stored: the read gives the empty string.
		assertEquals("", LocalPreferences.getCookie(app));
	}

	@Test
	public void logInWritesTheStandInsSessionAndOpensHome() {
		BackendStandIn.register("ann@mail.example", "pw1", "Ann", "Lee", "1990-02-03");
		LoginActivity login = fill(LoginActivity.class, LOGIN, "ann@mail.example", "pw1");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(HomeFragmentPagerActivity.class.getName(), next(login).getComponent().getClassName());
		assertSignedIn("ann@mail.example", "pw1");
		assertEquals("Ann", LocalPreferences.getFirstName(app));
	}

	@Test
	public void logInWithAWrongPasswordIsRefused() {
		BackendStandIn.register("ann@mail.example", "pw1", "Ann", "Lee", "1990-02-03");
		LoginActivity login = fill(LoginActivity.class, LOGIN, "ann@mail.example", "wrong");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(TestSupport.await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(LocalPreferences.getUserLoggedInStatus(app));
		// -1 is what getLoggedInUserID gives here when no user is signed in.
		assertEquals(-1, LocalPreferences.getLoggedInUserID(app));
	}

	@Test
	public void profileHoldsTheUsersKeywordsTopicsAndCollections() throws Exception {
		TestSupport.signIn("ann@mail.example");
		final int[] answered = new int[1];
		// Each answered request raises the counter, and the wait below needs both answers.
		HttpFetcher.FetcherCallback count = result -> answered[0]++;
		new HttpFetcher(app, count).execute("add_user_to_collection", "166");
		new HttpFetcher(app, count).execute("add_user_keyword", "ramen");
		assertTrue(TestSupport.await(() -> answered[0] == 2));
		final UserProfile up = new UserProfile();
		final boolean[] populated = new boolean[1];
		up.fetchProfile(app);
		up.whenPopulated(() -> populated[0] = true);
		assertTrue(TestSupport.await(() -> populated[0]));
		assertEquals("ann@mail.example", up.email);
		// The keyword sent as ramen comes back as Ramen, topic 166 shows as Video Games, and the
		// collections must be exactly the two named ones in this order.
		assertEquals(Arrays.asList("Ramen"), up.keywords);
		assertEquals(Arrays.asList("Video Games"), names(up.topics));
		assertEquals(Arrays.asList("Shared Items", "My Bookmarks"), names(up.collections));
	}
}
