/*
 * Robolectric tests for the home screen's tabbed pager, driven against BackendStandIn with a
 * signed-in user. Each test seeds the user's data on the server through `server`, loads the
 * profile and builds the activity through `home`, then waits for each tab to load with `until` and
 * `feed`. The tests check the feeds, the My Topics tab with its topic chips, the drawers and the
 * exit dialog. The helpers move the main looper's clock forward and let background fetch threads
 * run in real time, so that results posted back to the main thread are delivered.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentPagerActivityTest {
	static final String ANN = "ann@mail.example";
	Application app;
	ActivityController<HomeFragmentPagerActivity> controller;
	HomeFragmentPagerActivity home;

	@Before
	public void setUp() throws Exception {
		// Sets up the backend and the app for each test; the signed-in user's data on the server
		// starts from what `TestSupport.backend` leaves.
		app = TestSupport.backend();
		TestSupport.signIn(ANN);
	}

	@After
	public void tearDown() {	// the app-wide state this test's user left
		FenverexGlobals.getInstance().user = null;
		FenverexGlobals.getInstance().suggested_topic_names = null;
	}

	/** Runs the main looper, its clock moving on, until the condition holds (20 s at most). */
	static void until(BooleanSupplier condition) {
		// The deadline uses wall-clock time, not the looper's clock, so the 50 ms steps of virtual
		// time below do not use it up.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 20 s of real time have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs main-looper tasks due within the next 50 ms of virtual time, such as delayed
			// posts and results handed back from background work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// A short real sleep lets background threads, which run outside the looper, make
			// progress; an interrupt just ends the sleep early.
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	static void later(long ms) {
		// Runs every main-looper task due within `ms` of virtual time, for example delayed hides
		// and animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A request of the signed-in user, answered before the test goes on (to set the stand-in's state). */
	String server(String... params) {
		// Calls `doInBackground` directly on the test thread with no callback, so the request
		// finishes synchronously and nothing is posted to the looper.
		return new HttpFetcher(app, null).doInBackground(params);
	}

	/** The home screen as LaunchActivity (after the profile) or a notification opens it. */
	HomeFragmentPagerActivity home(Intent intent) {
		FenverexGlobals g = FenverexGlobals.getInstance();
		// Clearing the user makes `initialize` load the profile again from the server, so it picks
		// up whatever the test seeded with `server`.
		g.user = null;
		final boolean[] loaded = new boolean[1];
		g.initialize(app, () -> loaded[0] = true);
		until(() -> loaded[0]);
		// `setClass` retargets the caller's intent and keeps its extras; `setup()` takes the
		// activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(HomeFragmentPagerActivity.class, intent.setClass(app, HomeFragmentPagerActivity.class)).setup();
		return home = controller.get();
	}

	NewFeedViewFragment tab(int i) {
		// Looks up the fragment under the tag the adapter gives for page `i`; the result is null
		// until the pager has created that page.
		return (NewFeedViewFragment) home.getSupportFragmentManager().findFragmentByTag(home.adapter.getFragmentTag(i));
	}

	/** The list of tab i once its first page is in. */
	ListView feed(int i) {
		// Waits until the tab exists, its list is built, its first rows are in and no fetch task
		// is still running; `later(100)` then lets the list lay out.
		until(() -> tab(i) != null && tab(i).listView != null && !tab(i).mRows.isEmpty() && tab(i).task == null);
		later(100);
		return tab(i).listView;
	}

	/** The row view at position, scrolled into view. */
	static View row(ListView list, int position) {
		// Scrolls the row into the visible range first, because the list only holds child views
		// for visible rows.
		list.setSelection(position);
		later(100);
		// Children are indexed from the first visible row; for example, position 9 with rows 5
		// onward visible is child 4.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	Intent next() {
		// Checks starts made by the activity first, then falls back to starts made through the
		// application context.
		Intent i = shadowOf(home).getNextStartedActivity();
		return i != null ? i : shadowOf(app).getNextStartedActivity();
	}

	static void tap(RecyclerView rv, int position) {
		View c = rv.getLayoutManager().findViewByPosition(position);
		// The child's left and top are in the RecyclerView's coordinates, so this is the child's
		// centre point in the coordinates the touch events use.
		float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap the RecyclerView's touch
		// handling turns into a click.
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static int count(View v, int id) {
		// Counts `v` itself and then, recursively, every descendant carrying the id.
		int n = v.getId() == id ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), id);
		return n;
	}

	@Test
	public void aNotificationOpensAFeedTabAndEachTabShowsItsFeed() {
		// Favorites item 3 on the server first, so the Favorites tab has a row when it loads.
		server("add_favorite", "3");
		// Page 3 is the tab the assertions below treat as Favorites; the `feed` extra names the
		// notification's feed type.
		home(new Intent().putExtra("feed", "events").putExtra("pagenum", 3));
		// Favorites: the stand-in's favorites, shared with the other screens
		ListView favorites = feed(3);
		// The tab holds the global favorites list itself, not a copy, so changes made on other
		// screens show up in it.
		assertSame(tab(3).mRows, FenverexGlobals.getInstance().favorites);
		assertEquals("Ten tips for a faster Android phone", text(row(favorites, 0), R.id.item_title_text));
		// Trending, of the notification's feed type: grouped by source
		feed(2);
		assertEquals("events.example", tab(2).mRows.get(0).name);
		assertEquals("event", tab(2).mRows.get(1).type);
		// onNewIntent picks the Home tab: a group header, big and small cards with their source and date
		controller.newIntent(new Intent().putExtra("pagenum", 0).putExtra("feed", "web"));
		ListView recs = feed(0);
		assertEquals(0, ((android.support.v4.view.ViewPager) home.findViewById(R.id.feed_view_pager)).getCurrentItem());
		assertEquals("+Popular on Glean", text(row(recs, 0), R.id.header_text));
		View big = row(recs, 1);
		assertEquals(View.VISIBLE, big.findViewById(R.id.item_view_big).getVisibility());
		assertEquals(tab(0).mRows.get(1).name, text(big, R.id.item_title_text_big));
		assertEquals("kitchenlab.example", text(big, R.id.item_topic_text_big));
		assertEquals("2015-06-11", text(big, R.id.item_subtext_big));
		View small = row(recs, 2);
		assertEquals(View.VISIBLE, small.findViewById(R.id.item_view).getVisibility());
		assertEquals(tab(0).mRows.get(2).name, text(small, R.id.item_title_text));
		// Waits until the image load replaces the placeholder drawable the adapter shows
		// meanwhile.
		until(() -> ((android.widget.ImageView) small.findViewById(R.id.imageView1)).getDrawable() != tab(0).adapter.loading_drawable);
		// a card whose image URL is empty shows without an image
		tab(0).mRows.get(3).image_url = "";
		tab(0).adapter.notifyDataSetChanged();
		assertEquals(tab(0).mRows.get(3).name, text(row(recs, 3), R.id.item_title_text));
		assertEquals(9, tab(0).mRows.size());
		// The adapter reports one item more than `mRows` while paging continues, and that extra
		// position returns null.
		assertNull(recs.getAdapter().getItem(9));	// the spinner row while more pages come
	}

	@Test
	public void anItemFavoritedAndViewedMeanwhileShowsWhenItsTabIsSelected() throws Exception {
		server("add_favorite", "3");
		home(new Intent().putExtra("pagenum", 3));
		ListView favorites = feed(3);
		// Only waits for the tab's load to end, without requiring rows, since this list can be
		// empty at this point.
		until(() -> tab(4) != null && tab(4).listView != null && tab(4).task == null);
		ListView viewed = tab(4).listView;
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(R.id.feed_view_pager);
		pager.setCurrentItem(4);
		// the item screen over the home screen: the item is viewed and starred
		controller.pause().stop();
		ItemDetailActivity item = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(app, ItemDetailActivity.class).putExtra("item", ItemDetailActivityTest.card("1"))).setup().get();
		shadowOf(item).clickMenuItem(R.id.action_favorite);
		// Tab 3 shares the global favorites list, so the favorite made on the item screen brings
		// its row count from 1 to 2.
		until(() -> tab(3).mRows.size() == 2);
		controller.restart().resume();
		pager.setCurrentItem(3);
		// `ListView.getCount` returns the count the list last read from its adapter, so equality
		// shows the list was told about the change.
		assertEquals(favorites.getAdapter().getCount(), favorites.getCount());
		pager.setCurrentItem(4);
		assertEquals(viewed.getAdapter().getCount(), viewed.getCount());
		assertEquals("1", tab(4).mRows.get(0).id);
	}

	@Test
	public void pagingLoadsTheSecondPageAtTheEndOfTheList() {
		home(new Intent());
		ListView recs = feed(0);
		assertEquals(9, tab(0).mRows.size());
		// Scrolling to position 9, the row just past the nine loaded rows, asks for the next page.
		row(recs, 9);
		until(() -> tab(0).mRows.size() > 9 && tab(0).task == null);
		assertEquals(9 + 7, tab(0).mRows.size());	// the second page: its header and the last 6 links
		// The second page ends paging, so the spinner of the last row is hidden.
		assertTrue(tab(0).donePaging);
		assertEquals(View.GONE, row(recs, 16).findViewById(R.id.item_spinner).getVisibility());
	}

	@Test
	public void aFeedAnsweredWithAnErrorShowsTheErrorRow() {
		FenverexGlobals g = FenverexGlobals.getInstance();
		// Expired credentials and an empty profile make the feed request fail, without the profile
		// load that `home` would run.
		LocalPreferences.setAuthToken(app, "expired");
		LocalPreferences.setCookie(app, "glean_session=expired");
		g.user = new UserProfile();
		controller = Robolectric.buildActivity(HomeFragmentPagerActivity.class, new Intent(app, HomeFragmentPagerActivity.class).putExtra("pagenum", 3)).setup();
		home = controller.get();
		ListView favorites = feed(3);
		// A failed load puts a single row of type "error" at the top, which the adapter draws with
		// its error text.
		assertEquals("error", tab(3).mRows.get(0).type);
		View error = row(favorites, 0);
		assertEquals(View.VISIBLE, error.findViewById(R.id.error_text).getVisibility());
		assertTrue(text(error, R.id.error_text).startsWith("There was a problem loading this feed"));
	}

	@Test
	public void theCategorySwitchReloadsTheHomeFeedWithAnAdCard() {
		// Subscribing to the keyword Food makes the reloaded feed carry a Food group header.
		server("add_user_keyword", "Food");
		home(new Intent());
		feed(0);
		View bar = home.getActionBar().getCustomView();
		// The middle of the custom action bar opens the category popup.
		bar.findViewById(R.id.middle).performClick();
		android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup items = (ViewGroup) popup.getContentView().findViewById(R.id.quickaction_tracks);
		assertEquals("apps", text(items.getChildAt(1), R.id.quickaction_title));
		// Picking the second entry closes the popup, updates the bar's label, shows a toast and
		// moves the selection to item 1.
		items.getChildAt(1).performClick();
		assertFalse(popup.isShowing());
		assertEquals("apps", text(bar, R.id.category_text));
		assertEquals("apps", ShadowToast.getTextOfLatestToast());
		assertTrue(home.quickActionReference.getActionItem(1).isSelected());
		assertFalse(home.quickActionReference.getActionItem(0).isSelected());
		// Waits for the reload the category change starts before reading its rows.
		until(() -> tab(0).mRows.size() > 1 && tab(0).task == null);
		ListView apps = feed(0);
		// the InMobi stand-in's ad goes in before the group header
		until(() -> "ad".equals(tab(0).mRows.get(0).overridePosition));
		assertEquals("Trail Finder", tab(0).mRows.get(0).name);
		assertEquals("Food", tab(0).mRows.get(1).name);
		assertEquals("Pantry Chef", tab(0).mRows.get(2).name);
		View ad = row(apps, 0);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.sponsored_tag).getVisibility());
		assertEquals("Trail Finder", text(ad, R.id.app_title_text_big));
	}

	@Test
	public void feedCardActions() {
		LocalPreferences.setLaunchCount(app, 1);	// this start reaches the banner's ceiling
		home(new Intent());
		ListView recs = feed(0);
		// `rows` keeps the tab's list object for the rest of the test, so later removals and
		// reloads are seen through it.
		List<RowItem> rows = tab(0).mRows;
		// the banner cell: its button opens the URL get_blue_banner_text gives
		assertEquals("ratingCell", rows.get(0).type);
		View banner = row(recs, 0);
		// The banner text arrives from a separate fetch, so the test waits for it.
		until(() -> "Ann, enjoying Glean? Tell us what you think.".equals(text(banner, R.id.item_title_text_rating_cell)));
		// Binding into a fresh view with a null convertView starts with an empty title and fills
		// it when the fetch returns.
		View bound = tab(0).adapter.getView(0, null, recs);	// the bind doesn't wait for the fetch
		assertEquals("", text(bound, R.id.item_title_text_rating_cell));
		until(() -> "Ann, enjoying Glean? Tell us what you think.".equals(text(bound, R.id.item_title_text_rating_cell)));
		assertEquals("Rate Glean", text(banner, R.id.leftButton));
		banner.findViewById(R.id.leftButton).performClick();
		assertEquals("market://details?id=com.fenverex.delvvapp", next().getDataString());
		// After the button click the banner row is gone and the group header is first.
		assertEquals("group", rows.get(0).type);
		// a tap on a card opens the item
		RowItem item = rows.get(2);
		// A tap on the card passes the row to the item screen in the intent.
		recs.performItemClick(row(recs, 2), 2, 2);
		Intent detail = next();
		assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(item.id, ((RowItem) detail.getSerializableExtra("item")).id);
		RowItem same = new RowItem();
		same.id = item.id;
		// A new RowItem with only the same id is found in a HashSet, so equality and hash code go
		// by id alone.
		assertTrue(new java.util.HashSet<RowItem>(rows).contains(same));	// items are equal by id
		// the handle slides in the back panel and dims the other cards; More like this
		View card = row(recs, 2);
		card.findViewById(R.id.item_handle).performClick();
		assertEquals(View.VISIBLE, card.findViewById(R.id.back).getVisibility());
		// Opening the back panel of card 2 dims the card below it at position 3.
		assertEquals(View.VISIBLE, recs.getChildAt(3 - recs.getFirstVisiblePosition()).findViewById(R.id.dimmer).getVisibility());
		card.findViewById(R.id.show_more).performClick();
		Intent mlt = next();
		assertEquals(FeedViewActivity.class.getName(), mlt.getComponent().getClassName());
		assertEquals("mlt", mlt.getStringExtra("feed"));
		assertEquals(item.id, ((RowItem) mlt.getSerializableExtra("item")).id);
		// Lets delayed work from the slide run before the handle is tapped again.
		later(500);
		// Hide removes the card and tells the stand-in
		card.findViewById(R.id.item_handle).performClick();
		card.findViewById(R.id.show_less).performClick();
		// The server stores hidden items as Integer ids, so the row's string id is parsed for the
		// lookup.
		until(() -> ((List<?>) BackendStandIn.user(ANN).get("hidden")).contains(Integer.valueOf(item.id)));
		until(() -> !rows.contains(item));
		// Install on an app card opens its market link
		controller.newIntent(new Intent().putExtra("feed", "apps"));
		until(() -> rows.size() > 1 && "app".equals(rows.get(1).type) && tab(0).task == null);
		View appCard = row(recs, 1);
		assertTrue(appCard.findViewById(R.id.install_button_small_cell).isShown());
		appCard.findViewById(R.id.install_button_small_cell).performClick();
		assertEquals(rows.get(1).item_url, next().getDataString());
		assertTrue(rows.get(1).item_url.startsWith("https://play.google.com/store/apps/details?id="));
		assertTrue(rows.get(1).screenshot4.endsWith("_s4.jpg"));
	}

	@Test
	public void myTopicsListsTheSubscriptionsAndUntickingUnsubscribes() {
		// A keyword and a collection subscription give My Topics its two entries.
		server("add_user_keyword", "Food");
		server("add_user_to_collection", "117");
		// Page 1 holds the My Topics fragment, reached through `FenverexGlobals.home_mysf`.
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		until(() -> mine.listView != null && mine.adapter.getCount() == 2);
		ListView list = mine.listView;
		// List positions run one ahead of the adapter's entries, so the two entries sit at
		// positions 1 and 2.
		assertEquals("Food", text(row(list, 1), R.id.text));
		assertEquals("Travel", text(row(list, 2), R.id.text));
		assertTrue(((android.widget.CheckBox) row(list, 2).findViewById(R.id.radio)).isChecked());
		// Waits until the row's background image has loaded as a bitmap.
		until(() -> ((android.widget.ImageView) row(list, 2).findViewById(R.id.bgimage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// a tap opens its feed
		list.performItemClick(row(list, 2), 2, 2);
		Intent feed = next();
		assertEquals(ContentPagingDriverFeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("Travel", feed.getStringExtra("driver_name"));
		// unticking a keyword or a topic unsubscribes it
		row(list, 1).findViewById(R.id.radio).performClick();
		until(() -> ((List<?>) BackendStandIn.user(ANN).get("keywords")).isEmpty());
		// the row leaves once its dismiss animation ends
		until(() -> "Travel".equals(text(row(list, 1), R.id.text)));
		row(list, 1).findViewById(R.id.radio).performClick();
		until(() -> ((List<?>) BackendStandIn.user(ANN).get("topics")).isEmpty());
		assertEquals(0, mine.adapter.getCount());
		// + opens TopicAdder
		mine.getView().findViewById(R.id.addtopics).performClick();
		assertEquals(TopicAdder.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void myTopicsOpenedBeforeTheProfileFillsOnceItIsIn() {
		server("add_user_keyword", "Food");
		FenverexGlobals g = FenverexGlobals.getInstance();
		// With no profile and no initial topics, the tab has nothing to list when it is built.
		g.user = null;
		g.initial_topics = null;
		controller = Robolectric.buildActivity(HomeFragmentPagerActivity.class, new Intent(app, HomeFragmentPagerActivity.class).putExtra("pagenum", 1)).setup();
		home = controller.get();
		TopicSubscriberFragment mine = g.home_mysf;
		// Three seconds of looper time pass and the list is still empty, because nothing has
		// loaded the profile.
		later(3000);
		assertEquals(0, mine.adapter.getCount());
		final boolean[] loaded = new boolean[1];
		g.initialize(app, () -> loaded[0] = true);
		until(() -> loaded[0]);
		controller.pause().resume();	// an empty list is populated again on resume
		until(() -> mine.adapter.getCount() == 1);
		assertEquals("Food", mine.adapter.getItem(0).name);
	}

	@Test
	public void myTopicsRefreshesAgainAfterARefreshOfAFullList() {
		server("add_user_keyword", "Food");
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		until(() -> mine.listView != null && mine.adapter.getCount() == 1);
		// The list is refreshed and then given 5 s of looper time before the next step.
		mine.onRefresh();	// a full list stays as it is
		later(5000);
		row(mine.listView, 1).findViewById(R.id.radio).performClick();
		until(() -> mine.adapter.getCount() == 0);
		// Adds the keyword only to the local profile; the server is not told.
		FenverexGlobals.getInstance().user.keywords.add("Travel");	// as My Keywords adds one
		mine.onRefresh();
		// A refresh of the emptied list rebuilds it from the local profile and picks up the added
		// keyword.
		until(() -> mine.adapter.getCount() == 1);
		assertEquals("Travel", mine.adapter.getItem(0).name);
	}

	@Test
	public void recommendedAndTrendingChipsTakeTouchesAfterAFailedRequest() {
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		// Waits until the chips fragment inside My Topics has its view.
		until(() -> mine.myTSF != null && mine.myTSF.getView() != null);
		FenverexGlobals.getInstance().server_base = "http://feeds.example:1/";	// nothing listens
		// Each chip fragment in turn replaces the one in the container; its load fails, and the
		// test needs `mIsRefreshing` to clear afterwards.
		for (TopicSelectorFragment chips : new TopicSelectorFragment[] { TopicSelectorFragment.newInstanceTopics(), TopicSelectorFragment.newInstanceTrending() }) {
			mine.getChildFragmentManager().beginTransaction().replace(R.id.recommended_topics, chips).commitNow();
			until(() -> !chips.mIsRefreshing);
		}
	}

	@Test
	public void twoChipsTappedWithinTheirDelayBothLeave() {
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		until(() -> mine.myTSF != null && mine.myTSF.getView() != null);
		RecyclerView chips = (RecyclerView) mine.myTSF.getView();
		until(() -> chips.getChildCount() > 2 && !mine.myTSF.mIsRefreshing);
		TopicListRecyclerViewAdapter a = (TopicListRecyclerViewAdapter) chips.getAdapter();
		String third = a.getItem(2).name;
		// Two taps in a row, before the delay of the first has run; after 2 s both chips are gone
		// and the third is first.
		tap(chips, 0);
		tap(chips, 1);
		later(2000);
		assertEquals(third, a.getItem(0).name);
	}

	@Test
	public void aRecommendedTopicChipSubscribesAndAddsTheRow() {
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		until(() -> mine.myTSF != null && mine.myTSF.getView() != null);
		RecyclerView chips = (RecyclerView) mine.myTSF.getView();
		until(() -> chips.getChildCount() > 0 && !mine.myTSF.mIsRefreshing);
		String name = ((TopicListRecyclerViewAdapter) chips.getAdapter()).getItem(0).name;
		tap(chips, 0);
		// The tap subscribes on the server, adds a My Topics row and adds the keyword to the local
		// profile.
		until(() -> ((List<?>) BackendStandIn.user(ANN).get("keywords")).contains(name));
		until(() -> mine.adapter.getCount() == 1);
		assertEquals(name, mine.adapter.getItem(0).name);
		assertTrue(FenverexGlobals.getInstance().user.keywords.contains(name));
	}

	@Test
	public void addTopicsSubscribesEachPickOnTheHomeScreen() {
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		until(() -> mine.getView() != null);
		mine.getView().findViewById(R.id.addtopics).performClick();
		Intent add = next();
		// Set before TopicAdder is built, so the suggested name leads the list and starts ticked.
		FenverexGlobals.getInstance().suggested_topic_names = new java.util.ArrayList<String>(java.util.Arrays.asList("Gaming"));
		TopicAdder adder = Robolectric.buildActivity(TopicAdder.class, add).setup().get();
		RecyclerView topics = (RecyclerView) adder.findViewById(R.id.topic_list);
		until(() -> topics.getChildCount() > 2);
		later(100);
		TopicListRecyclerViewAdapter a = (TopicListRecyclerViewAdapter) topics.getAdapter();
		Topic gaming = a.getItem(0), one = a.getItem(1), two = a.getItem(2);
		assertEquals("Gaming", gaming.name);	// suggested, so ticked already
		tap(topics, 1);
		tap(topics, 2);
		adder.findViewById(R.id.topic_next).performClick();
		Intent done = shadowOf(adder).getNextStartedActivity();
		// The picks come back in one extra, each as name and id joined by a colon, with entries
		// separated by semicolons and in list order.
		assertEquals("Gaming:112;" + one.name + ":" + one.id + ";" + two.name + ":" + two.id, done.getStringExtra("topics"));
		// Delivering the adder's result intent to the home screen subscribes each pick, so My
		// Topics reaches three rows.
		controller.newIntent(done);
		until(() -> mine.adapter.getCount() == 3);
		assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("Gaming", one.name, two.name)), new java.util.HashSet<Object>((List<?>) BackendStandIn.user(ANN).get("keywords")));
	}

	@Test
	public void aRefusedSubscribeShowsAnErrorAndAddsNoRow() {
		home(new Intent().putExtra("pagenum", 1));
		TopicSubscriberFragment mine = FenverexGlobals.getInstance().home_mysf;
		until(() -> mine.getView() != null);
		// Credentials expire after the screen has loaded, so the subscribe that the `topics` extra
		// starts is refused.
		LocalPreferences.setAuthToken(app, "expired");
		LocalPreferences.setCookie(app, "glean_session=expired");
		controller.newIntent(new Intent().putExtra("topics", "Travel:117"));
		until(() -> "Error, topic not added".equals(ShadowToast.getTextOfLatestToast()));
		// A refused subscribe adds nothing to the profile, the list or the server.
		assertFalse(FenverexGlobals.getInstance().user.keywords.contains("Travel"));
		assertEquals(0, mine.adapter.getCount());
		assertTrue(((List<?>) BackendStandIn.user(ANN).get("keywords")).isEmpty());
	}

	@Test
	public void drawersSearchBackAndTheFirstRunTour() {
		home(new Intent());
		// Window focus is what brings up the first-run tour.
		controller.windowFocusChanged(true);
		// one copy of the layout, inside both drawers
		assertEquals(1, count(home.getWindow().getDecorView(), R.id.feed_view_pager));
		// the first-run tour, marked shown as it starts
		assertTrue(LocalPreferences.getShownTour(app, 0));
		home.findViewById(R.id.tour_finish).performClick();
		assertNull(home.findViewById(R.id.tour_finish));
		// the right drawer, from the feed header's filter icon; Done closes it
		row(feed(0), 0).findViewById(R.id.filter_icon).performClick();
		later(1000);
		assertTrue(home.mRightDrawer.isMenuVisible());
		home.mRightDrawer.findViewById(R.id.do_done).performClick();
		later(1000);
		assertFalse(home.mRightDrawer.isMenuVisible());
		// the left drawer, from the home icon: My Keywords opens its screen
		View bar = home.getActionBar().getCustomView();
		bar.findViewById(R.id.home).performClick();
		later(1000);
		assertTrue(home.mDrawer.isMenuVisible());
		home.mDrawer.findViewById(R.id.menu_keywords).performClick();
		assertEquals(KeywordViewLoader.class.getName(), next().getComponent().getClassName());
		// the search icon
		bar.findViewById(R.id.search).performClick();
		assertEquals(SearchFragmentPagerActivity.class.getName(), next().getComponent().getClassName());
		// back asks before exiting
		home.onBackPressed();
		android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to exit Glean?", shadowOf(ask).getMessage().toString());
		assertFalse(home.isFinishing());
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		later(100);
		assertTrue(home.isFinishing());
	}
}
