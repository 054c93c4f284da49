/*
 * Runs the search, driver-feed and four-tab feed screens under Robolectric against the backend
 * from TestSupport.backend, with a user signed in for every test. Tests type into the search
 * field, read list rows, follow the intents the screens start and check what reached the backend
 * through BackendStandIn.user. Feed pages are found through the page, names and row helpers at the
 * end, which look fragments up by the pager adapter's tag. Fetches and backend writes finish
 * asynchronously, so each check on them polls with TestSupport.await instead of reading once.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.backend();
		// Clears the global user left by a previous test. searchScreen then initializes it
		// explicitly and waits until it is populated.
		FenverexGlobals.getInstance().user = null;
	}

	@Test
	public void searchScreen() throws Exception {
		TestSupport.signIn("ann@mail.example");
		// Calling doInBackground directly stores the keyword synchronously, before any screen
		// reads the user's keywords.
		new HttpFetcher(app, null).doInBackground("add_user_keyword", "Retro games");
		final FenverexGlobals g = FenverexGlobals.getInstance();
		g.initialize(app, null);
		// initialize loads the user asynchronously. Waiting for populated makes the followed
		// keyword known before the result list marks rows.
		TestSupport.await(() -> g.user.populated);
		SearchFragmentPagerActivity a = Robolectric.buildActivity(SearchFragmentPagerActivity.class,
				new Intent(app, SearchFragmentPagerActivity.class).putExtra("feed", "web").putExtra("pagenum", 1)).setup().get();
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.feed_view_tabs)).getChildAt(0);
		// The tab at index 1 reads Collections, and pagenum 1 in the intent selects that same
		// pager page.
		assertEquals("Collections", ((TextView) strip.getChildAt(1)).getText().toString());
		assertEquals(1, ((ViewPager) a.findViewById(R.id.feed_view_pager)).getCurrentItem());
		EditText text = (EditText) a.findViewById(R.id.searchText);
		// Three letters swap the pager for the result list. Matches arrive after a fetch, hence
		// the wait for more than one row.
		text.setText("ret");
		final ListView results = (ListView) a.findViewById(R.id.result_fragment).findViewById(R.id.topicListView);
		TestSupport.await(() -> results.getChildCount() > 1);
		assertEquals(View.GONE, a.findViewById(R.id.search_pager).getVisibility());
		// Retail's tick is not checked here, while Retro games, followed above, must show ticked.
		assertEquals("Retail", row(results, 0, null));
		assertEquals("Retro games", row(results, 1, true));
		((CheckBox) results.getChildAt(0).findViewById(R.id.radio)).performClick();
		assertTrue(TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("keywords").toString().contains("Retail")));
		text.setText("Ramen");
		// Submitting with IME_ACTION_SEARCH opens a keyword feed named by the typed text instead
		// of the partial match list.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent feed = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentPagingDriverFeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("Ramen", feed.getStringExtra("driver_name"));
		assertEquals("keyword", feed.getStringExtra("driver_type"));
		// The backend is polled for the search only after the feed activity has been built from
		// that intent.
		Robolectric.buildActivity(ContentPagingDriverFeedActivity.class, feed).setup();
		TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("searches").toString().contains("Ramen"));

		// the search screen opened again lists the search among the recent ones; a tap opens its feed
		a = Robolectric.buildActivity(SearchFragmentPagerActivity.class, new Intent(app, SearchFragmentPagerActivity.class)).setup().get();
		// With no pagenum, the recent-search list is found inside the pager.
		final ListView recent = (ListView) a.findViewById(R.id.feed_view_pager).findViewById(R.id.topicListView);
		TestSupport.await(() -> recent.getChildCount() > 0);
		assertEquals("Ramen", row(recent, 0, false));
		recent.performItemClick(recent.getChildAt(0), 0, 0);
		assertEquals("Ramen", shadowOf(a).getNextStartedActivity().getStringExtra("driver_name"));
		a.findViewById(R.id.backButton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void driverFeed() throws Exception {
		TestSupport.signIn("ann@mail.example");
		// The keyword is stored first so the feed opens with its follow box already ticked.
		new HttpFetcher(app, null).doInBackground("add_user_keyword", "Running");
		ActivityController<ContentPagingDriverFeedActivity> c = Robolectric.buildActivity(ContentPagingDriverFeedActivity.class,
				new Intent(app, ContentPagingDriverFeedActivity.class).putExtra("sort", "Recommendations")
						.putExtra("driver_type", "keyword").putExtra("driver_name", "Running")).setup().windowFocusChanged(true);
		final ContentPagingDriverFeedActivity a = c.get();
		// Waits on page 1, then checks page 0 by containment and page 1 exactly.
		TestSupport.await(() -> !names(a, R.id.feed_view_pager_cpdf, 1).isEmpty());
		assertTrue(names(a, R.id.feed_view_pager_cpdf, 0).contains("Is a short run every day better than a long one?"));
		assertEquals("[Stride Run Tracker]", names(a, R.id.feed_view_pager_cpdf, 1).toString());
		View bar = a.getActionBar().getCustomView();
		assertEquals("Running", ((TextView) bar.findViewById(R.id.feed_title)).getText().toString());
		CheckBox follow = (CheckBox) bar.findViewById(R.id.subscribe);
		assertTrue(follow.isChecked());

		// the first visit's tour: step one over the feed, Next brings step two over the whole screen, Skip ends it
		ViewGroup frame = (ViewGroup) a.findViewById(R.id.view_frame), full = (ViewGroup) a.findViewById(R.id.view_full_frame);
		frame.getChildAt(1).findViewById(R.id.tour_dismiss).performClick();
		// Runs main-looper work due within 500 ms. After it, the feed frame is back to one child,
		// so step one's overlay is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, frame.getChildCount());
		full.getChildAt(full.getChildCount() - 1).findViewById(R.id.tour_skip).performClick();
		// Skip removes the topmost overlay, leaving the full frame with only its original child.
		assertEquals(1, full.getChildCount());

		// a new intent switches the driver, its follow box and the tab; the box adds and removes the keyword
		c.newIntent(new Intent(app, ContentPagingDriverFeedActivity.class).putExtra("driver_name", "Android").putExtra("pagenum", 2));
		// The activity instance is reused by newIntent, so bar and follow still point at live
		// views that now show the new driver.
		TestSupport.await(() -> !names(a, R.id.feed_view_pager_cpdf, 2).isEmpty());
		assertEquals("Android", ((TextView) bar.findViewById(R.id.feed_title)).getText().toString());
		assertFalse(follow.isChecked());
		assertEquals("[Android Developers Meetup]", names(a, R.id.feed_view_pager_cpdf, 2).toString());
		follow.performClick();
		// Keywords keep insertion order, so Android is appended after Running; unticking removes
		// only Android.
		assertTrue(TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("keywords").toString().equals("[Running, Android]")));
		follow.performClick();
		assertTrue(TestSupport.await(() -> BackendStandIn.user("ann@mail.example").get("keywords").toString().equals("[Running]")));
	}

	@Test
	public void unknownKeywordGivesAnEmptyFeed() throws Exception {
		TestSupport.signIn("ann@mail.example");
		final ContentPagingDriverFeedActivity a = Robolectric.buildActivity(ContentPagingDriverFeedActivity.class,
				new Intent(app, ContentPagingDriverFeedActivity.class).putExtra("driver_type", "keyword").putExtra("driver_name", "Zzyzx")).setup().get();
		// The page fragment may not exist yet, so both its presence and donePaging are polled.
		// Finished paging with no rows means the keyword matched nothing.
		assertTrue(TestSupport.await(() -> page(a, R.id.feed_view_pager_cpdf, 0) != null && page(a, R.id.feed_view_pager_cpdf, 0).donePaging));
		assertTrue(page(a, R.id.feed_view_pager_cpdf, 0).mRows.isEmpty());
	}

	@Test
	public void fourTabFeedScreen() throws Exception {
		TestSupport.signIn("ann@mail.example");
		final FeedViewFragmentActivity a = Robolectric.buildActivity(FeedViewFragmentActivity.class,
				new Intent(app, FeedViewFragmentActivity.class).putExtra("feed", "web")).setup().get();
		// The tab views sit inside the first child of the tabs container, one per page.
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.feed_view_tabs)).getChildAt(0);
		// the second row of each tab: under the "+Popular on Glean" header, the most liked, the most shared, the first of a source group
		String[] second = {"A weeknight ramen that takes twenty minutes", "The indie games of the summer",
				"A new look at the moons of Jupiter", "The comeback season nobody expected"};
		// Each tab click creates or shows the page fragment at the same index. Its rows are
		// checked once it holds more than one.
		for (int tab = 0; tab < 4; tab++) {
			final int t = tab;
			strip.getChildAt(tab).performClick();
			assertTrue(TestSupport.await(() -> names(a, R.id.feed_view_pager, t).size() > 1));
			assertEquals(second[tab], names(a, R.id.feed_view_pager, tab).get(1));
		}
	}

	@Test
	public void searchesAreSuggested() throws Exception {
		TestSupport.signIn("ann@mail.example");
		SearchFragmentPagerActivity a = Robolectric.buildActivity(SearchFragmentPagerActivity.class,
				new Intent(app, SearchFragmentPagerActivity.class)).setup().get();
		EditText text = (EditText) a.findViewById(R.id.searchText);
		for (String q : new String[] {"Ramen", "Running"}) {
			text.setText(q);
			text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		// Builds the query URI from the provider's authority and the standard suggest path. The
		// typed prefix is passed as the selection argument.
		Uri uri = Uri.parse("content://" + ContentSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		final List<String> found = new ArrayList<>();
		// Suggestions are saved asynchronously, so the query repeats, clearing the list each time,
		// until a row comes back. Ram matches Ramen but not Running.
		assertTrue(TestSupport.await(() -> {
			found.clear();
			try (Cursor cur = app.getContentResolver().query(uri, null, null, new String[] {"Ram"}, null)) {
				while (cur.moveToNext()) found.add(cur.getString(cur.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
			return !found.isEmpty();
		}));
		assertEquals("[Ramen]", found.toString());
	}

	@Test
	public void theSearchKeyOrEnterStartsOneSearch() throws Exception {
		TestSupport.signIn("ann@mail.example");
		SearchFragmentPagerActivity a = Robolectric.buildActivity(SearchFragmentPagerActivity.class,
				new Intent(app, SearchFragmentPagerActivity.class)).setup().windowFocusChanged(true).get();
		// Drains pending main-looper work from setup and focus before typing, so leftover tasks
		// cannot start or swallow a search.
		shadowOf(Looper.getMainLooper()).idle();
		EditText text = (EditText) a.findViewById(R.id.searchText);
		text.setText("Ramen");
		text.requestFocus();
		// the keyboard's search key, then a hardware Enter: one search each
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The Enter down and up pair must start exactly one search. Two starts are expected in
		// total, and a third poll must find none.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++)
			assertEquals("Ramen", shadowOf(a).getNextStartedActivity().getStringExtra("driver_name"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void fewerThanThreeLettersShowThePages() throws Exception {
		TestSupport.signIn("ann@mail.example");
		SearchFragmentPagerActivity a = Robolectric.buildActivity(SearchFragmentPagerActivity.class,
				new Intent(app, SearchFragmentPagerActivity.class)).setup().get();
		EditText text = (EditText) a.findViewById(R.id.searchText);
		text.setText("ret");
		assertEquals(View.VISIBLE, a.findViewById(R.id.result_container).getVisibility());
		text.setText("re");
		// Dropping to two letters hides the results and shows the pager again, so the three-letter
		// threshold applies in both directions.
		assertEquals(View.GONE, a.findViewById(R.id.result_container).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_pager).getVisibility());
	}

	static FeedViewFragment page(FragmentActivity a, int pager, int page) {
		// Uses the tag the support FragmentPagerAdapter gives each page, android:switcher:<pager
		// id>:<position>. It answers null until that page has been created.
		return (FeedViewFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + page);
	}

	/** The names of the rows a feed page shows (none before it exists). */
	static List<String> names(FragmentActivity a, int pager, int page) {
		List<String> out = new ArrayList<>();
		// A page that doesn't exist yet gives an empty list, which lets callers poll on isEmpty or
		// size.
		if (page(a, pager, page) != null) for (RowItem r : page(a, pager, page).mRows) out.add(r.name);
		return out;
	}

	/** The text of a list row, asserting its tick when tick is given. */
	static String row(ListView list, int i, Boolean tick) {
		View row = list.getChildAt(i);
		// A null tick skips the checkbox assertion, for rows whose state the test leaves open.
		if (tick != null) assertEquals(tick, ((CheckBox) row.findViewById(R.id.radio)).isChecked());
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}
}
