package com.fenverex.delvvapp;

import java.util.ArrayList;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenverex.delvvapp.sync.QuickSync;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selretro.library.views.StaggeredGridView;

/**
 * The app-wide state every screen shares: the signed-in user's profile, the server addresses and
 * the lists and adapters that one screen refreshes for another.
 */
public class FenverexGlobals {
	private static FenverexGlobals instance;

	// The screen a signed-in user lands on, by the profile's ui_variant (0..2).
	public static Class[] showcase_variants = { HomeFragmentPagerActivity.class,
			HomeFragmentPagerActivity.class, HomeFragmentPagerActivity.class };
	public static boolean alert_displaying = false;

	public MixpanelAPI mMixpanel;
	public String server_base;
	public String img_server_base;
	public QuickSync sync;
	public int sync_state = 0;

	public UserProfile user;
	public int user_variant = 0;
	public int USER_ID = -1;
	public String fb_at;

	public ArrayList<RowItem> favorites = new ArrayList<RowItem>();
	public ArrayList<RowItem> recently_viewed = new ArrayList<RowItem>();
	public boolean refresh_topics = false;
	public boolean refresh_favorites = false;
	public boolean refresh_recently_viewed = false;
	public boolean refresh_recommendations = false;
	public ArrayList<Topic> initial_topics;
	public ArrayList<String> suggested_topic_names;

	public HomeFragmentPagerActivity home;
	public TopicSubscriberFragment home_mysf;
	public TopicSubscriberFragment home_tsf;
	public BaseAdapter topic_view_adapter;
	public BaseAdapter keyword_view_adapter;
	public BaseAdapter collection_view_adapter;
	public StaggeredGridView gridView;
	public BaseAdapter gridViewAdapter;
	public ListView feedView;
	public BaseAdapter feedViewAdapter;

	private boolean initialized = false;

	public static synchronized FenverexGlobals getInstance() {
		if (instance == null) {
			instance = new FenverexGlobals();
		}
		return instance;
	}

	public synchronized void initialize(Context ctx) {
		if (initialized) return;
		Context app = ctx.getApplicationContext();
		mMixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN");
		server_base = app.getString(R.string.server_base);
		img_server_base = app.getString(R.string.img_server_base);
		sync = new QuickSync();
		initialized = true;
	}

	/**
	 * Initializes, then runs callback once the profile is there: at once (on the caller's thread)
	 * when it is already loaded, else when the fetch ends.
	 */
	public void initialize(Context ctx, Runnable callback) {
		initialize(ctx);
		if (user == null) {
			user = new UserProfile();
			user.fetchProfile(callback, ctx);
		} else {
			user.whenPopulated(callback);
		}
	}
}
