package com.fenverex.delvvapp;

import android.support.v4.view.ViewPager;
import android.util.Log;

/**
 * The feed page of the home screen and of the driver feed screen: a FeedViewFragment whose feed
 * can be switched while it shows.
 */
public class NewFeedViewFragment extends FeedViewFragment {

	public static NewFeedViewFragment newInstance(String feedType, String viewName, ViewPager pager) {
		return newInstance(feedType, viewName, null, pager);
	}

	public static NewFeedViewFragment newInstance(String feedType, String sort, Driver driver, ViewPager pager) {
		NewFeedViewFragment f = new NewFeedViewFragment();
		f.setFeed(feedType, sort, driver, pager);
		return f;
	}

	/**
	 * settings is {feed type} or {feed type, sort, driver name, driver type}; the feed switches
	 * to them and loads again.
	 */
	public void changeGlobalState(String caller, String[] settings) {
		Log.d(TAG, "changeGlobalState from " + caller + ": " + settings[0]);
		feedType = settings[0];
		if (settings.length >= 4) {
			viewType = settings[1];
			driver = new Driver();
			driver.type = settings[3];
			if (driver.type.equals("keyword")) {
				driver.keyword = settings[2];
			} else {
				driver.topic = new Topic();
				driver.topic.name = settings[2];
			}
		}
		refresh();
	}
}
