/*
 * Tests HttpFetcher over HTTP against BackendStandIn: it reaches the server with a signed-in
 * user's credentials, and returns `CONNECTIONERROR` when the host refuses the connection. `fetch`
 * runs the task on the thread pool as the app does, and waits for the result that reaches the
 * callback.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Starts the server and clears its state for each test, then points the app at the address
		// the resource `server_base` holds, since a test may change that field.
		BackendStandIn.start();
		BackendStandIn.reset();
		FenverexGlobals.getInstance().server_base = app.getString(R.string.server_base);
	}

	/** Runs the fetcher as the app does and answers what its callback got on the main thread. */
	String fetch(String... params) throws Exception {
		final String[] got = new String[1];
		// `get` blocks for at most 20 s until `doInBackground` is done; the callback runs later
		// from the main looper.
		new HttpFetcher(app, result -> got[0] = result)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get(20, TimeUnit.SECONDS);
		// Runs the posted `onPostExecute`, so `got[0]` holds the callback's result before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	@Test
	public void anActionReachesTheBackendAsTheSignedInUser() throws Exception {
		JsonNode account = new ObjectMapper().readTree(fetch("register", "ann@mail.example", "secret", "Ann", "Lee", "1990-01-01"));
		// Stores the new account's id, cookie and token as a sign-in would, so the next request
		// carries them.
		LocalPreferences.setUserLoggedInStatus(app, true);
		LocalPreferences.setLoggedInUserID(app, account.get("uid").asInt());
		LocalPreferences.setCookie(app, account.get("cookie").asText());
		LocalPreferences.setAuthToken(app, account.get("authtoken").asText());

		assertEquals("{\"Status\":\"OK\"}", fetch("set_gcm_regid", "device-42"));
		// The server records the id under the registered account, which shows the request was made
		// as that user.
		assertEquals("device-42", BackendStandIn.user("ann@mail.example").get("gcm_regid"));
	}

	@Test
	public void givesConnectionErrorWhenNothingListens() throws Exception {
		int closedPort;
		// Binds a free ephemeral port and closes it at once, so nothing listens on it when the
		// fetch runs.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		FenverexGlobals.getInstance().server_base = "http://feeds.example:" + closedPort + "/";
		assertEquals(HttpFetcher.CONNECTIONERROR, fetch("recent_searches"));
	}
}
