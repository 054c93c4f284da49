package com.fenverex.delvvapp.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.HttpFetcher;
import com.fenverex.delvvapp.LocalPreferences;
import com.fenverex.delvvapp.UserProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Loads what the onboarding and topic screens need: the user profile (get_me, which also builds
 * the topic catalogue) and the suggested topic names. FenverexGlobals.sync is one of these; the
 * onboarding screens make their own for the first sync.
 */
public class QuickSync {

	static final String TAG = "QuickSync";

	public QuickSync() {
	}

	/**
	 * The first sync. Called from a worker thread; callback runs on the main thread when the sync
	 * ends.
	 */
	public void doSync(Activity activity, Runnable callback) {
		doSync(activity, true, callback);
	}

	/**
	 * first is true for the first sync, which keeps an already loaded profile; a later sync
	 * (false) fetches the profile again.
	 */
	public void doSync(Activity activity, boolean first, Runnable callback) {
		loadSyncData(activity, first, callback);
	}

	/**
	 * sync_state goes to 1 while loading and to 2 when done. LocalPreferences' first sync flag is
	 * set before callback runs.
	 */
	public void loadSyncData(Activity activity, final boolean first, final Runnable callback) {
		final Context ctx = activity.getApplicationContext();
		final FenverexGlobals globals = FenverexGlobals.getInstance();
		globals.initialize(ctx);
		globals.sync_state = 1;

		final Runnable afterProfile = new Runnable() {
			public void run() {
				loadSuggestedTopics(ctx, new Runnable() {
					public void run() {
						LocalPreferences.setFirstSyncDone(ctx, true);
						globals.sync_state = 2;
						Log.d(TAG, "sync done");
						if (callback != null)
							callback.run();
					}
				});
			}
		};

		if (globals.user == null) {
			globals.user = new UserProfile();
			globals.user.fetchProfile(afterProfile, ctx);
		} else if (first) {
			globals.user.whenPopulated(afterProfile);
		} else {
			globals.user.fetchProfile(afterProfile, ctx);
		}
	}

	/**
	 * Sets globals.suggested_topic_names from get_suggested_keywords' "recommended" list. On a
	 * failed request or an unreadable answer the names stay as they were.
	 */
	void loadSuggestedTopics(Context ctx, final Runnable done) {
		HttpFetcher fetcher = new HttpFetcher(ctx, new HttpFetcher.FetcherCallback() {
			@Override
			public void onPostExecute(String result) {
				try {
					if (!"CONNECTIONERROR".equals(result)) {
						ObjectMapper mapper = new ObjectMapper();
						LinkedHashMap<String, Object> map = mapper.readValue(result,
								new TypeReference<LinkedHashMap<String, Object>>() {});
						ArrayList<String> names = new ArrayList<String>();
						for (Object r : (List<Object>) map.get("recommended")) {
							names.add((String) r);
						}
						FenverexGlobals.getInstance().suggested_topic_names = names;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				done.run();
			}
		});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "get_suggested_keywords" });
	}
}
