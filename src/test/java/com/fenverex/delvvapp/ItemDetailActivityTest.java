/*
 * Robolectric tests for the item detail screen and the screens it leads to: the web view, the
 * share dialog for text shared from other apps, and the place screen, all run against
 * BackendStandIn. `card` builds a RowItem through FeedFetcher's parser, the same path a feed row
 * takes, and `open` starts the detail screen with it. Background results are awaited with
 * `TestSupport.await` or `settle`, then read from the views, the started intents, the global lists
 * and the server's per-user records.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenverex.delvvapp.onboarding.RegisterScreen;

import stubs.server.BackendStandIn;

/** Item detail, its deep link, web view, share-in and place screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {
	static final String ANN = "ann@mail.example";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.backend();
		// The global favorites and recently viewed lists live in a singleton, so they are emptied
		// to keep tests apart.
		FenverexGlobals.getInstance().favorites.clear();
		FenverexGlobals.getInstance().recently_viewed.clear();
	}

	/** Signed in, with the profile (collections, topics) loaded as the app loads it. */
	void signIn() throws Exception {
		TestSupport.signIn(ANN);
		// Clearing the user makes `initialize` fetch the profile again; the test fails if the
		// completion callback never runs.
		FenverexGlobals.getInstance().user = null;
		final boolean[] loaded = new boolean[1];
		FenverexGlobals.getInstance().initialize(app, () -> loaded[0] = true);
		assertTrue(TestSupport.await(() -> loaded[0]));
	}

	/** The item as a feed card holds it: the stand-in's row read by FeedFetcher. */
	@SuppressWarnings("unchecked")
	static RowItem card(String id) throws Exception {
		// The server answers with a JSON array; its first element is the item's field map.
		List<Object> rows = new ObjectMapper().readValue(new URL("http://feeds.example:8082/get_item?item_id=" + id), List.class);
		// `readHashMap` turns the map into a RowItem exactly as a feed load does.
		return new FeedFetcher("item", null).readHashMap((LinkedHashMap<String, Object>) rows.get(0));
	}

	ItemDetailActivity open(RowItem ri) {
		return Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class).putExtra("item", ri)).setup().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits until the background tasks of the thread pool have ended and their results are delivered. */
	static void settle() {
		// `THREAD_POOL_EXECUTOR` is a ThreadPoolExecutor, whose active count and queue show when
		// all tasks are done.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		assertTrue(TestSupport.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()));
		// Runs the `onPostExecute` calls the finished tasks have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int icon(Menu menu, int id) {
		// The resource id the menu item's current icon was created from.
		return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
	}

	@Test
	public void showsALinkAnEventAndAnAppAndRecordsTheView() throws Exception {
		TestSupport.signIn(ANN);
		ItemDetailActivity a = open(card("1"));
		assertEquals("Open source phones get a second wind", text(a, R.id.id_main_title));
		assertEquals("Technology", text(a, R.id.category_title));
		assertEquals("Community builds of Android keep older handsets alive for years.", text(a, R.id.id_description));
		ViewGroup top = (ViewGroup) a.findViewById(R.id.id_type_specific_top);
		assertEquals("techdaily.example", ((TextView) top.getChildAt(0)).getText().toString());
		assertEquals("Android", ((TextView) ((ViewGroup) top.getChildAt(2)).getChildAt(0)).getText().toString());
		// The viewed item is put first in the local list right away; the server records it later,
		// so that check waits.
		assertEquals("1", FenverexGlobals.getInstance().recently_viewed.get(0).id);
		assertTrue(TestSupport.await(() -> ((List<?>) BackendStandIn.user(ANN).get("recently_viewed")).contains(1)));
		// a link whose URL has no host gives an unknown source
		RowItem relative = card("1");
		// With no host in the URL, the source label falls back to "unknown".
		relative.item_url = "/2015/06/open-phones";
		a = open(relative);
		assertEquals("unknown", ((TextView) ((ViewGroup) a.findViewById(R.id.id_type_specific_top)).getChildAt(0)).getText().toString());

		a = open(card("201"));
		assertEquals("2015-07-04 16:00", text(a, R.id.eid_date));
		assertTrue(text(a, R.id.eid_address).startsWith("Golden Gate Park Bandshell\n"));
		// apps and events lift the title over the image, where it reads
		assertTrue(TestSupport.shows(a.findViewById(R.id.id_main_title)));
		RowItem app = card("101");
		a = open(app);
		// An app's title line carries its name and price on two lines.
		assertEquals(app.name + "\n" + app.price, text(a, R.id.id_main_title));
		assertTrue(TestSupport.shows(a.findViewById(R.id.id_main_title)));
		assertEquals("Size: " + app.size, text(a, R.id.aid_size));
		assertEquals("1,000,000+ installs", text(a, R.id.aid_num_downloads));
	}

	@Test
	public void notificationLinkFetchesTheItem() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.newsapp.example/?story_id=3"));
		// The manifest routes this view link to the detail screen, which reads the story id and
		// fetches the item.
		assertEquals(ItemDetailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class, link).setup().get();
		assertTrue(TestSupport.await(() -> text(a, R.id.id_main_title).equals("Ten tips for a faster Android phone")));
		assertEquals("mobileworld.example", ((TextView) ((ViewGroup) a.findViewById(R.id.id_type_specific_top)).getChildAt(0)).getText().toString());
	}

	@Test
	public void notificationLinkToAnUnknownItemShowsNothing() {
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsapp.example/?story_id=999"))).setup().get();
		settle();
		// With no item found, the menu is still built, `m_ri` stays null and the screen stays open
		// with an empty title.
		assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
		assertNull(a.m_ri);
		assertFalse(a.isFinishing());
		assertEquals("", text(a, R.id.id_main_title));
	}

	@Test
	public void starAddsAndRemovesTheFavorite() throws Exception {
		TestSupport.signIn(ANN);
		ItemDetailActivity a = open(card("1"));
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_favorite));
		assertTrue(TestSupport.await(() -> ((List<?>) BackendStandIn.user(ANN).get("favorites")).contains(1)
				&& !FenverexGlobals.getInstance().favorites.isEmpty()));
		// The menu icon is read again after the server and the global list agree, so it shows the
		// starred state.
		a.onPrepareOptionsMenu(menu);
		assertEquals(R.drawable.add_favorite_selected, icon(menu, R.id.action_favorite));
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_favorite));
		assertTrue(TestSupport.await(() -> ((List<?>) BackendStandIn.user(ANN).get("favorites")).isEmpty()
				&& FenverexGlobals.getInstance().favorites.isEmpty()));
		a.onPrepareOptionsMenu(menu);
		assertEquals(R.drawable.add_favorite, icon(menu, R.id.action_favorite));
	}

	@Test
	public void starSignedOutOpensRegistration() throws Exception {
		ItemDetailActivity a = open(card("1"));
		// Signed out, the star opens registration and adds no favorite.
		shadowOf(a).clickMenuItem(R.id.action_favorite);
		assertEquals(RegisterScreen.class.getName(), next(a).getComponent().getClassName());
		assertTrue(FenverexGlobals.getInstance().favorites.isEmpty());
	}

	@Test
	public void browseOpensTheArticleTheStoreOrTheCalendarAndFontToggles() throws Exception {
		ItemDetailActivity a = open(card("1"));
		shadowOf(a).clickMenuItem(R.id.action_browse);
		Intent web = next(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://techdaily.example/2015/06/open-phones", web.getStringExtra("URL_TO_LOAD"));
		assertEquals("1", ((RowItem) web.getSerializableExtra("item")).id);
		TextView description = (TextView) a.findViewById(R.id.id_description);
		float size = description.getTextSize();
		shadowOf(a).clickMenuItem(R.id.action_font);
		// The font item scales the text by 16/18, for example 18 px to 16 px, and a second click
		// restores it.
		assertEquals(size * 16 / 18, description.getTextSize(), 0.01);
		shadowOf(a).clickMenuItem(R.id.action_font);
		assertEquals(size, description.getTextSize(), 0.01);

		a = open(card("101"));
		a.findViewById(R.id.id_image_carat).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.taskly", next(a).getDataString());

		a = open(card("201"));
		a.findViewById(R.id.id_image_carat).performClick();
		Intent cal = next(a);
		assertEquals(Intent.ACTION_INSERT, cal.getAction());
		// Parsed in the default time zone, for comparison with the begin time the calendar intent
		// carries.
		long begin = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-07-04 16:00").getTime();
		assertEquals(begin, cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// The calendar entry ends 3,600,000 ms, one hour, after it begins.
		assertEquals(begin + 3600000, cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}

	@Test
	public void moreLikeThisFillsTheTilesAndOpensTheirFeeds() throws Exception {
		TestSupport.signIn(ANN);
		ItemDetailActivity a = open(card("1"));
		// The more-like-this tiles fill in from a background fetch.
		assertTrue(TestSupport.await(() -> text(a, R.id.id_mlt_text1).length() > 0));
		String first = text(a, R.id.id_mlt_text1);
		a.findViewById(R.id.id_mlt_image1).performClick();
		Intent tile = next(a);
		RowItem similar = (RowItem) tile.getSerializableExtra("item");
		assertEquals(first, similar.name);
		// The tile's intent opens another detail screen showing the similar item.
		ItemDetailActivity b = Robolectric.buildActivity(ItemDetailActivity.class, tile).setup().get();
		assertEquals(first, text(b, R.id.id_main_title));

		a.findViewById(R.id.id_fenverex).performClick();
		Intent mlt = next(a);
		assertEquals("mlt", mlt.getStringExtra("feed"));
		// The mlt feed screen loads rows for the item, and its last row has a name.
		FeedViewActivity feed = Robolectric.buildActivity(FeedViewActivity.class, mlt).setup().get();
		FeedViewFragment f = (FeedViewFragment) feed.getSupportFragmentManager().findFragmentById(R.id.feed_view_container);
		assertTrue(TestSupport.await(() -> !f.mRows.isEmpty()));
		assertTrue(f.mRows.get(f.mRows.size() - 1).name.length() > 0);

		((ViewGroup) a.findViewById(R.id.id_type_specific_top)).getChildAt(0).performClick();
		Intent domain = next(a);
		assertEquals(FeedViewActivity.class.getName(), domain.getComponent().getClassName());
		assertEquals("domain", domain.getStringExtra("feed"));
		assertEquals("techdaily.example", domain.getStringExtra("domain"));
	}

	@Test
	public void fabSharesAndCollectButtonCollects() throws Exception {
		// Loads the profile too, since the collect dialog works with the user's collections.
		signIn();
		ItemDetailActivity a = open(card("1"));
		a.findViewById(R.id.addFab).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		assertEquals("Share", ((TextView) share.findViewById(R.id.si_btn_share)).getText().toString());
		share.dismiss();
		a.findViewById(R.id.id_collect).performClick();
		Dialog collect = ShadowDialog.getLatestDialog();
		assertTrue(collect.isShowing());
		assertEquals("Collect", ((TextView) collect.findViewById(R.id.si_btn_share)).getText().toString());
	}

	@Test
	public void firstLinkShowsTheTourOnce() throws Exception {
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(app, ItemDetailActivity.class).putExtra("item", card("1"))).setup().windowFocusChanged(true).get();
		View skip = a.findViewById(R.id.tour_skip);
		assertNotNull(skip);
		// The tour is marked shown as soon as it appears, so the second item screen shows none.
		assertTrue(LocalPreferences.getShownTour(app, 6));
		skip.performClick();
		assertNull(a.findViewById(R.id.tour_skip));
		a = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(app, ItemDetailActivity.class).putExtra("item", card("2"))).setup().windowFocusChanged(true).get();
		assertNull(a.findViewById(R.id.tour_skip));
	}

	@Test
	public void webViewLoadsTheArticleHidesTheSpinnerAndKeepsTheFavorite() throws Exception {
		TestSupport.signIn(ANN);
		RowItem ri = card("1");
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("URL_TO_LOAD", ri.item_url).putExtra("item", ri)).setup().get();
		WebView web = (WebView) a.findViewById(R.id.web_view);
		assertEquals(ri.item_url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, a.findViewById(R.id.web_view_spinner).getVisibility());
		// Robolectric's WebView loads no page, so the page-finished callback is invoked by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, ri.item_url);
		// One second of looper time lets the spinner hide run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, a.findViewById(R.id.web_view_spinner).getVisibility());
		shadowOf(a).clickMenuItem(R.id.action_favorite);
		assertTrue(TestSupport.await(() -> ((List<?>) BackendStandIn.user(ANN).get("favorites")).contains(1)));
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void webViewLoadErrorShowsTheDialog() {
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("URL_TO_LOAD", "http://nowhere.example/")).setup().get();
		WebView web = (WebView) a.findViewById(R.id.web_view);
		// The error callback is invoked by hand with a host-lookup failure, which shows the
		// connection error dialog.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://nowhere.example/");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Internet Connection Error", shadowOf(dialog).getTitle().toString());
	}

	/** A share from another app into a cold process: nothing has loaded the signed-in user's profile. */
	ShareActivity coldShare(String text) {
		// No profile in memory, as when a share starts a fresh process.
		FenverexGlobals.getInstance().user = null;
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// The manifest must route plain-text sends to ShareActivity.
		assertTrue(app.getPackageManager().queryIntentActivities(send, 0).stream().anyMatch(r -> r.activityInfo.name.equals(ShareActivity.class.getName())));
		ShareActivity a = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		// The share dialog appears only after the screen's own loading, so the test waits for it.
		assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		return a;
	}

	@Test
	public void coldShareAddsTheLinkToSharedItemsOrAChosenCollection() throws Exception {
		TestSupport.signIn(ANN);
		ShareActivity a = coldShare("Worth a read http://harbornews.example/ferries");
		// The shared link was stored on the server as item 5001, with the URL taken out of the
		// surrounding text.
		assertEquals("http://harbornews.example/ferries", card("5001").item_url);
		ShadowDialog.getLatestDialog().findViewById(R.id.si_btn_share).performClick();
		// Share with no app picked puts the link into collection 1001 and finishes the screen.
		assertTrue(TestSupport.await(() -> CollectTest.get("get_collection_items?collection_id=1001").contains("\"link_id\":5001,")));
		assertTrue(a.isFinishing());

		// an app picked in the dialog is started with the shared link once in its text
		CollectTest.installSendApps(app);
		// Each share registers a new link, so the expected ids go up by one per round: 5002, then
		// 5003.
		int id = 5002;
		for (String pkg : new String[] { "com.example.notes", "com.twitter.android" }) {
			a = coldShare("Ferry strike update https://harborline.example/strike");
			Dialog d = ShadowDialog.getLatestDialog();
			CollectTest.row(((com.fenverex.delvvapp.views.TwoWayGridView) d.findViewById(R.id.si_intentlistview)).getAdapter(), null, pkg).performClick();
			d.findViewById(R.id.si_btn_share).performClick();
			Intent sent = shadowOf(a).getNextStartedActivity();
			assertEquals(pkg + ".Send", sent.getComponent().getClassName());
			// Splitting with limit -1 keeps trailing empty parts, so length minus one counts
			// occurrences: text ending in the URL splits into two parts, one occurrence.
			assertEquals(1, sent.getStringExtra(Intent.EXTRA_TEXT).split("https://harborline.example/strike", -1).length - 1);
			String link = "\"link_id\":" + id++ + ",";
			assertTrue(TestSupport.await(() -> CollectTest.get("get_collection_items?collection_id=1001").contains(link)));
		}

		// the advanced dialog: switching to it, back and to it again keeps the share screen; the link goes to the collection picked
		ShareActivity share = coldShare("http://harbornews.example/tides");
		// Three clicks switch the dialog to advanced, back and to advanced again, and each keeps
		// the share screen open.
		for (int i = 0; i < 3; i++) {
			ShadowDialog.getLatestDialog().findViewById(R.id.si_cb_advanced).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(share.isFinishing());
		}
		Dialog advanced = ShadowDialog.getLatestDialog();
		((Spinner) advanced.findViewById(R.id.si_collection)).setSelection(2);
		assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nc_name) != null));
		CollectTest.create(ShadowDialog.getLatestDialog(), "Tides", 0);
		// After the collection is created, a new advanced dialog replaces the old one.
		assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.si_collection) != null && ShadowDialog.getLatestDialog() != advanced));
		assertFalse(share.isFinishing());
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.si_collection)).setSelection(1);
		d.findViewById(R.id.si_btn_share).performClick();
		assertTrue(TestSupport.await(() -> CollectTest.get("get_collection_items?collection_id=1002").contains("\"link_id\":5004,")));
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void placeShowsItsDetailsFromThePlacesService() throws Exception {
		signIn();
		// The place is built by hand; its reference is what the detail screen looks up.
		RowItem place = new RowItem();
		place.type = "place";
		place.name = "Mint Plaza Coffee";
		place.addr = "66 Mint St, San Francisco";
		place.image_url = "http://cdn.example/images/place_mint.jpg";
		place.reference = "CmRfAAAA-mint-plaza-coffee";
		PlaceDetailActivity a = Robolectric.buildActivity(PlaceDetailActivity.class,
				new Intent(app, PlaceDetailActivity.class).putExtra("place", place)).setup().get();
		assertEquals("Mint Plaza Coffee", text(a, R.id.pd_main_title));
		// The details arrive from a background request, so the test waits for the phone number
		// before reading the rest.
		assertTrue(TestSupport.await(() -> text(a, R.id.pd_description).contains("(415) 555-0142")));
		String description = text(a, R.id.pd_description);
		for (String part : new String[] { "http://mintplazacoffee.example/", "66 Mint St", "Slow pour-over, worth the wait. - Dana K.",
				"Crowded at noon & short on seats. - Lee M.", "Latte art class" })
			assertTrue(part, description.contains(part));
		// The review time is shown formatted in the default time zone.
		assertTrue(description.contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1434826800000L))));
		a.findViewById(R.id.pd_expand_handle).performClick();
		// The expand handle's label changes to "Less" once the details are expanded.
		assertEquals("Less", text(a, R.id.pd_expand_handle));

		a.findViewById(R.id.pd_share).performClick();
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share wraps a text intent in a chooser, and the text ends with the place's name and
		// website.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("Mint Plaza Coffee.  Check it out at http://mintplazacoffee.example/"));
		a.findViewById(R.id.pd_collect).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Collect opens a dialog for picking a collection.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.collect_title_txt));
	}
}
