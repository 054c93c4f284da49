/*
 * Drives the share and collect dialogs, the place screen's collection grid, the collection and
 * keyword list screens, and the feed grid's hide dialog. Results are checked through views and
 * through BackendStandIn's user records or the answers that get fetches with Ann's cookie. setUp
 * signs Ann in, adds the keywords Ramen and Space, reloads FenverexGlobals and waits for it, then
 * installs three SEND text/plain apps. Shared Items is collection 1001 and My Bookmarks is 1002,
 * and the first collection created in a test is 1003. Checks on get_me look for escaped quotes
 * around collections, because they sit there as a JSON string inside the JSON answer.
 */
package com.fenverex.delvvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.selretro.library.views.StaggeredGridView;

import stubs.server.BackendStandIn;

/** The collect and share dialogs, the collection and keyword screens and hiding, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	/**
	 * Every test signs in as this user, and get sends this user's cookie.
	 */
	static final String ANN = "ann@mail.example";
	Application app;
	/**
	 * The shared singleton. setUp empties it so each test loads the profile again and starts with
	 * no fb_at token.
	 */
	FenverexGlobals globals;

	@Before
	public void setUp() throws Exception {
		// The Application returned here is the Context for every intent and for LocalPreferences.
		app = TestSupport.backend();
		TestSupport.signIn(ANN);
		get("add_user_keyword?keyword=Ramen");
		get("add_user_keyword?keyword=Space");
		globals = FenverexGlobals.getInstance();
		// Emptied so that nothing from an earlier test's profile or token is left in the
		// singleton.
		globals.user = null;
		globals.fb_at = null;
		final boolean[] loaded = new boolean[1];
		// initialize reports through the callback. The one-element array lets the lambda set a
		// flag that the test then polls.
		globals.initialize(app, () -> loaded[0] = true);
		assertTrue(TestSupport.await(() -> loaded[0]));
		// Registered after the profile loads and before any screen is built, so every share list
		// already has these rows.
		installSendApps(app);
	}

	/** Apps that take SEND text/plain, as Android's package manager lists them. */
	static void installSendApps(Application app) throws Exception {
		// com.twitter.android is installed after com.example.notes, so the share test's order
		// shows the last installed of those two first.
		for (String pkg : new String[] { "com.example.notes", "com.twitter.android", "com.facebook.katana" })
			installSendApp(app, pkg);
	}

	/**
	 * Installs the package, adds the activity pkg.Send, and attaches a SEND filter with category
	 * DEFAULT and type text/plain. A query for a SEND text/plain intent then returns it. The
	 * activity must exist before the filter is attached to it.
	 */
	static void installSendApp(Application app, String pkg) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// With nonLocalizedLabel set, the label is the package name, which is the text the share
		// rows show and that row matches.
		info.applicationInfo.nonLocalizedLabel = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName c = new ComponentName(pkg, pkg + ".Send");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** The signed-in user's answer to a server action (a GET with the session cookie). */
	static String get(String action) {
		try {
			// The URL is built from the server_base that FenverexGlobals holds, so it reaches the
			// same server the app uses. The action brings its own query string.
			HttpURLConnection c = (HttpURLConnection) new URL(FenverexGlobals.getInstance().server_base + action).openConnection();
			// Uses the session cookie that BackendStandIn keeps for Ann, so the answer is for her.
			c.setRequestProperty("Cookie", (String) BackendStandIn.user(ANN).get("cookie"));
			// With the delimiter \A, Scanner reads the whole body as one token; next throws on an
			// empty body.
			return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			// Any failure, including an error status that makes getInputStream throw, is rethrown
			// unchecked, so the lambdas passed to await can call get.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds an item as the screens receive it in their extras. The description copies the name,
	 * the category is fixed, and the image path ends in the id. For example, id 1 ends in 1.jpg,
	 * the image_url that Shared Items takes in get_me after the share.
	 */
	static RowItem item(String id, String type, String name, String url, String... keywords) {
		RowItem ri = new RowItem();
		ri.id = id;
		ri.type = type;
		ri.name = name;
		ri.item_url = url;
		ri.description = name;
		ri.category = "Technology";
		ri.image_url = "http://cdn.example/item_images/" + id + ".jpg";
		ri.keywords = new ArrayList<String>(Arrays.asList(keywords));
		return ri;
	}

	/**
	 * 104 characters, longer than both share cuts. With the 44-character URL1, the
	 * com.twitter.android text keeps 126 − 44 − 1 = 81 title characters and the com.whatsapp text
	 * keeps 143 − 44 − 1 = 98.
	 */
	static final String TITLE = "Open source phones get a second wind, as community builds of Android keep older handsets alive for years";
	static final String URL1 = "http://techdaily.example/2015/06/open-phones";

	/**
	 * Item 1 of type link, so after a share the collection items list link_id 1.
	 */
	ItemDetailActivity itemScreen() {
		RowItem ri = item("1", "link", TITLE, URL1, "Android", "Open source", "Phones");
		return Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class).putExtra("item", ri)).setup().get();
	}

	/** The adapter's row whose label (the share list's app, a list's text) is the given text. */
	static View row(ListAdapter adapter, ViewGroup parent, String label) {
		// Each row is built again with getView. A plain TextView row is its own label; any other
		// row takes its label from sharetext1. Throws AssertionError when no row matches, so a
		// missing app fails at once.
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, parent);
			TextView tv = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.sharetext1);
			if (tv.getText().toString().equals(label)) return v;
		}
		throw new AssertionError("no row " + label);
	}

	/**
	 * Joins the sharetext1 labels with single spaces in adapter order, so the order of the share
	 * list compares as one string.
	 */
	static String labels(ListAdapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(((TextView) adapter.getView(i, null, null).findViewById(R.id.sharetext1)).getText()).append(' ');
		return s.toString().trim();
	}

	/** Types a name into the shown new-collection dialog and taps its Create. */
	static void create(Dialog nc, String name, int visibility) {
		((EditText) nc.findViewById(R.id.nc_name)).setText(name);
		((Spinner) nc.findViewById(R.id.nc_visibility)).setSelection(visibility);
		// Create sends the request; callers then await its effects.
		nc.findViewById(R.id.nc_add_btn).performClick();
	}

	@Test
	public void shareDialogAddsToSharedItemsAndSendsTheAppItsText() throws Exception {
		ItemDetailActivity screen = itemScreen();
		// addFab opens the simple share dialog, with the apps in a TwoWayGridView.
		screen.findViewById(R.id.addFab).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListAdapter apps = ((com.fenverex.delvvapp.views.TwoWayGridView) d.findViewById(R.id.si_intentlistview)).getAdapter();
		// messaging apps first (the last found first), this app's own share screen left out
		assertEquals(4, app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0).size());
		assertEquals("com.twitter.android com.facebook.katana com.example.notes", labels(apps));
		// Tapping a row only picks the app; the intent is started by the share button.
		row(apps, null, "com.twitter.android").performClick();
		d.findViewById(R.id.si_btn_share).performClick();
		// getNextStartedActivity removes the intent it returns, so a later null means that nothing
		// new was started.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.twitter.android", sent.getComponent().getPackageName());
		// twitter's budget of 126 for title and url: the title is cut to fit
		assertEquals(TITLE.substring(0, 126 - URL1.length() - 1) + "... " + URL1 + " via @ExampleNewsApp", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing also collects the item into Shared Items (1001). This happens off the test
		// thread, so it is polled.
		assertTrue(TestSupport.await(() -> get("get_collection_items?collection_id=1001").contains("\"link_id\":1,")));
		// Shared Items now takes the shared item's image as its own image_url.
		assertTrue(get("get_me").contains("{\\\"id\\\":1001,\\\"name\\\":\\\"Shared Items\\\",\\\"image_url\\\":\\\"http://cdn.example/item_images/1.jpg"));

		// with a Facebook token, Facebook gets the SDK's share dialog instead of an intent
		globals.fb_at = "token";
		screen.findViewById(R.id.addFab).performClick();
		d = ShadowDialog.getLatestDialog();
		row(((com.fenverex.delvvapp.views.TwoWayGridView) d.findViewById(R.id.si_intentlistview)).getAdapter(), null, "com.facebook.katana").performClick();
		d.findViewById(R.id.si_btn_share).performClick();
		// With fb_at set, no intent goes to com.facebook.katana; the share takes the path that
		// logs under the tag ShareDialog.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("would share " + URL1));
	}

	@Test
	public void whatsappGetsTheLinkAndAnAppPickedInTheShareDialogIsNotTheCollectDialogs() throws Exception {
		// A fourth SEND app, installed only for this test.
		installSendApp(app, "com.whatsapp");
		ItemDetailActivity screen = itemScreen();
		screen.findViewById(R.id.addFab).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		row(((com.fenverex.delvvapp.views.TwoWayGridView) d.findViewById(R.id.si_intentlistview)).getAdapter(), null, "com.whatsapp").performClick();
		d.findViewById(R.id.si_btn_share).performClick();
		// whatsapp's budget of 143 for title and url
		assertEquals(TITLE.substring(0, 143 - URL1.length() - 1) + "... " + URL1 + " - Found on Glean", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// picked there, then Advanced: the collect dialog starts no app unless one is picked in it
		screen.findViewById(R.id.addFab).performClick();
		// In the second round com.whatsapp is picked in the simple dialog, then Advanced is
		// tapped. The pick does not carry over, so Share in the collect dialog starts nothing.
		d = ShadowDialog.getLatestDialog();
		row(((com.fenverex.delvvapp.views.TwoWayGridView) d.findViewById(R.id.si_intentlistview)).getAdapter(), null, "com.whatsapp").performClick();
		d.findViewById(R.id.si_cb_advanced).performClick();
		// The latest dialog is now the collect dialog that Advanced opened, not d.
		ShadowDialog.getLatestDialog().findViewById(R.id.si_btn_share).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void collectDialogSavesWithCommentSharesAndCreatesCollections() throws Exception {
		ItemDetailActivity screen = itemScreen();
		// Advanced in the share dialog switches to the collect dialog with its app list
		screen.findViewById(R.id.addFab).performClick();
		Dialog simple = ShadowDialog.getLatestDialog();
		simple.findViewById(R.id.si_cb_advanced).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Advanced replaces the simple dialog: a different instance is shown and the simple one is
		// no longer showing.
		assertNotSame(simple, d);
		assertFalse(simple.isShowing());
		Spinner collections = (Spinner) d.findViewById(R.id.si_collection);
		// The two fixed collections come first, then the create and don't-save entries. Index 1
		// picks My Bookmarks (1002).
		assertEquals("[Shared Items, My Bookmarks, Create a new collection, Don't save]", entries(collections));
		collections.setSelection(1);
		((EditText) d.findViewById(R.id.si_blurb)).setText("LOL!");
		HorizontalListView list = (HorizontalListView) d.findViewById(R.id.si_intentlistview);
		// In the collect dialog the app gets the blurb and the URL joined by a newline, instead of
		// the cut title the simple dialog sends.
		row(list.getAdapter(), null, "com.example.notes").performClick();
		d.findViewById(R.id.si_btn_share).performClick();
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.example.notes", sent.getComponent().getPackageName());
		assertEquals("LOL!\n" + URL1, sent.getStringExtra(Intent.EXTRA_TEXT));
		// The blurb is saved as the item's comment in My Bookmarks.
		assertTrue(TestSupport.await(() -> get("get_collection_items?collection_id=1002").contains("\"comment\":\"LOL!\"")));

		// the item screen's collect button: collect only; Create a new collection makes one and picks it
		screen.findViewById(R.id.id_collect).performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.si_share_via_block).getVisibility());
		assertEquals("Collect", ((TextView) d.findViewById(R.id.si_btn_share)).getText().toString());
		((Spinner) d.findViewById(R.id.si_collection)).setSelection(2);
		// Index 2 opens the new-collection dialog. It is awaited until the latest dialog is the
		// one that has nc_name.
		assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nc_name) != null));
		create(ShadowDialog.getLatestDialog(), "Gadgets", 0);
		// After Create, the collect dialog must be the latest again, showing, with Gadgets
		// selected. Only then does Collect save into the new collection 1003.
		assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.si_collection) != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& "Gadgets".equals(((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.si_collection)).getSelectedItem().toString())));
		ShadowDialog.getLatestDialog().findViewById(R.id.si_btn_share).performClick();
		assertTrue(TestSupport.await(() -> get("get_collection_items?collection_id=1003").contains("\"link_id\":1,")));
		assertTrue(get("get_me").contains("\\\"name\\\":\\\"Gadgets\\\""));
	}

	/** Taps an alert's button; the alert hands the tap on through the main looper. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs the posted handling now, so callers can assert right after
		// press without await.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String entries(Spinner s) {
		List<String> out = new ArrayList<String>();
		// Items are listed by toString in adapter order and printed in the List.toString format,
		// for example [Shared Items, My Bookmarks, …].
		for (int i = 0; i < s.getAdapter().getCount(); i++) out.add(s.getAdapter().getItem(i).toString());
		return out.toString();
	}

	@Test
	public void collectionGridFromThePlaceScreen() throws Exception {
		RowItem place = item("203", "event", "Street Food Market", "http://events.example/e/203");
		// PlaceDetailActivity takes the item under the extra place; an event with no keywords.
		PlaceDetailActivity screen = Robolectric.buildActivity(PlaceDetailActivity.class, new Intent(app, PlaceDetailActivity.class).putExtra("place", place)).setup().get();
		screen.findViewById(R.id.pd_collect).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TableLayout table = (TableLayout) d.findViewById(R.id.collections_table);
		// two rows of tiles: even collections above, odd below
		assertEquals("Shared Items", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0).findViewById(R.id.cgi_name)).getText().toString());
		// The first tile of row 1 is the second collection, My Bookmarks.
		final View bookmarks = ((TableRow) table.getChildAt(1)).getChildAt(0);
		// rounded placeholder images while a collection is empty (Picasso delivers in batches after 200 ms)
		assertTrue(TestSupport.await(() -> {
			// Each poll moves the shadow clock 250 ms, past the 200 ms batch delay, so the image
			// arrives without real waiting.
			ShadowSystemClock.advanceBy(Duration.ofMillis(250));
			return ((ImageView) bookmarks.findViewById(R.id.cgi_image)).getDrawable() != null;
		}));
		bookmarks.performClick();
		assertEquals(1f, bookmarks.findViewById(R.id.cgi_image).getAlpha(), 0);
		// add_standard saves into the tapped collection, 1002, where the item is listed by its
		// title.
		d.findViewById(R.id.add_standard).performClick();
		assertTrue(TestSupport.await(() -> get("get_collection_items?collection_id=1002").contains("\"title\":\"Street Food Market\"")));

		// Create: a new collection, the item in it, the profile reloaded
		screen.findViewById(R.id.pd_collect).performClick();
		// create_new_btn opens the same new-collection dialog that create fills in.
		ShadowDialog.getLatestDialog().findViewById(R.id.create_new_btn).performClick();
		create(ShadowDialog.getLatestDialog(), "Markets", 0);
		// The reloaded profile holds three collections, with Markets last at index 2.
		assertTrue(TestSupport.await(() -> globals.user.collections.size() == 3 && "Markets".equals(globals.user.collections.get(2).name)));
		assertTrue(get("get_me").contains("{\\\"id\\\":1003,\\\"name\\\":\\\"Markets\\\",\\\"image_url\\\":\\\"http://cdn.example/item_images/203.jpg"));
	}

	@Test
	public void collectionsListOpensCreatesAndDeletes() throws Exception {
		get("add_item_to_collection?item_id=7&collection_id=1001");
		// Item 7, added to 1001 just before, gives the opened feed a row to find.
		CollectionViewLoader screen = Robolectric.buildActivity(CollectionViewLoader.class, new Intent(app, CollectionViewLoader.class)).setup().get();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		// The tour overlay is the last child of the content view, and showing it marks tour 3 as
		// shown in LocalPreferences.
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ShowcaseView);
		assertTrue(LocalPreferences.getShownTour(app, 3));
		ListView list = screen.getListView();
		// Only the two fixed collections exist so far.
		assertEquals(2, list.getAdapter().getCount());

		// a tap opens the collection's feed
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The tap starts a collection feed for 1001, and the feed activity is built from that same
		// intent.
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals("collection", open.getStringExtra("feed"));
		assertEquals(1001, open.getIntExtra("collection_id", -1));
		final FeedViewActivity feed = Robolectric.buildActivity(FeedViewActivity.class, open).setup().get();
		assertTrue(TestSupport.await(() -> feedNames(feed).contains("A weeknight ramen that takes twenty minutes")));

		// the action bar's add creates one, shown in this list though the drawer has opened another since
		Robolectric.buildActivity(CollectionViewLoader.class, new Intent(app, CollectionViewLoader.class)).setup();
		screen.getActionBar().getCustomView().findViewById(R.id.activity_list_btn).performClick();
		create(ShadowDialog.getLatestDialog(), "Trips", 0);
		// Both the adapter count and the ListView count must reach 3, so the list has taken in the
		// adapter's change.
		assertTrue(TestSupport.await(() -> list.getAdapter().getCount() == 3 && list.getCount() == 3));
		assertTrue(get("get_me").contains("\\\"name\\\":\\\"Trips\\\""));

		// a long press deletes it
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(2, null, list), 2, 2);
		// Confirming removes the row from the local list at once, which is checked without await;
		// the server side is polled.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(TestSupport.await(() -> !get("get_me").contains("Trips")));
	}

	/**
	 * Reads the fragment's mRows directly, so the names are the rows loaded into the feed whether
	 * or not they are drawn.
	 */
	static List<String> feedNames(FeedViewActivity feed) {
		List<String> names = new ArrayList<String>();
		FeedViewFragment f = (FeedViewFragment) feed.getSupportFragmentManager().findFragmentById(R.id.feed_view_container);
		for (RowItem ri : f.mRows) names.add(ri.name);
		return names;
	}

	@Test
	public void fixedCollectionsCannotBeDeleted() throws Exception {
		CollectionViewLoader screen = Robolectric.buildActivity(CollectionViewLoader.class, new Intent(app, CollectionViewLoader.class)).setup().get();
		ListView list = screen.getListView();
		// A long press on index 1, My Bookmarks, shows a refusal alert instead of a delete
		// confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your Shared Items and My Bookmarks folders cannot be deleted.", shadowOf(alert).getMessage().toString());
		press(alert, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list.getAdapter().getCount());
		// On the server the collections stay 1001 and 1002, in that order.
		assertEquals(Arrays.asList(1001, 1002), BackendStandIn.user(ANN).get("collections"));
		// nor does the stand-in delete them if asked
		assertTrue(get("get_me").contains("My Bookmarks"));
	}

	@Test
	public void creatingACollectionWhileTheServerIsDownChangesNothing() throws Exception {
		CollectionViewLoader screen = Robolectric.buildActivity(CollectionViewLoader.class, new Intent(app, CollectionViewLoader.class)).setup().get();
		ListView list = screen.getListView();
		CollectionManagerActivity manager = Robolectric.buildActivity(CollectionManagerActivity.class, new Intent(app, CollectionManagerActivity.class)).setup().get();
		itemScreen().findViewById(R.id.id_collect).performClick();
		Dialog collect = ShadowDialog.getLatestDialog();
		// Stopped after the screens and the collect dialog are open, so only the create requests
		// meet the stopped server.
		BackendStandIn.stop();
		try {
			screen.getActionBar().getCustomView().findViewById(R.id.activity_list_btn).performClick();
			create(ShadowDialog.getLatestDialog(), "Trips", 0);
			assertTrue(TestSupport.await(() -> "Could not create the collection Trips".equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(2, list.getAdapter().getCount());
			// the same in the collection manager and in the collect dialog
			manager.getActionBar().getCustomView().findViewById(R.id.activity_list_btn).performClick();
			create(ShadowDialog.getLatestDialog(), "Walks", 0);
			assertTrue(TestSupport.await(() -> "Could not create the collection Walks".equals(ShadowToast.getTextOfLatestToast())));
			((Spinner) collect.findViewById(R.id.si_collection)).setSelection(2);
			assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nc_name) != null));
			create(ShadowDialog.getLatestDialog(), "Rides", 0);
			assertTrue(TestSupport.await(() -> "Could not create the collection Rides".equals(ShadowToast.getTextOfLatestToast())));
			// After three failed creates, the profile in globals still holds only the two fixed
			// collections.
			assertEquals(2, globals.user.collections.size());
		} finally {
			// Restarted in finally, so the server runs again whether or not an assertion failed,
			// and the check after it can reach it.
			BackendStandIn.start();
		}
		assertEquals(Arrays.asList(1001, 1002), BackendStandIn.user(ANN).get("collections"));
	}

	@Test
	public void collectionManagerListsOpensAndCreates() throws Exception {
		CollectionManagerActivity screen = Robolectric.buildActivity(CollectionManagerActivity.class, new Intent(app, CollectionManagerActivity.class)).setup().get();
		// Here the list lives in the CollectionViewFragment inside collection_container.
		CollectionViewFragment f = (CollectionViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.collection_container);
		ListView list = f.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// a create shows in this list though the drawer has opened the collections list since
		Robolectric.buildActivity(CollectionViewLoader.class, new Intent(app, CollectionViewLoader.class)).setup();
		screen.getActionBar().getCustomView().findViewById(R.id.activity_list_btn).performClick();
		// Visibility index 1 this time, while the other creates use 0.
		create(ShadowDialog.getLatestDialog(), "Trips", 1);
		assertTrue(TestSupport.await(() -> list.getAdapter().getCount() == 3 && list.getCount() == 3));
		assertTrue(get("get_me").contains("\\\"name\\\":\\\"Trips\\\""));
		// The new collection at index 2 opens as collection 1003 in FeedViewActivity.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("collection", open.getStringExtra("feed"));
		assertEquals(1003, open.getIntExtra("collection_id", -1));
	}

	@Test
	public void keywordsListSearchesEditsDeletesAndAdds() throws Exception {
		KeywordViewLoader screen = Robolectric.buildActivity(KeywordViewLoader.class, new Intent(app, KeywordViewLoader.class)).setup().get();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ShowcaseView);
		ListView list = screen.getListView();
		// The keywords added in setUp, in the order they were added.
		assertEquals(Arrays.asList("Ramen", "Space"), globals.user.keywords);

		// a tap searches the keyword
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		// A tap on a keyword opens a search feed, built from that same intent.
		assertEquals("search", open.getStringExtra("feed"));
		final FeedViewActivity feed = Robolectric.buildActivity(FeedViewActivity.class, open).setup().get();
		assertTrue(TestSupport.await(() -> feedNames(feed).contains("A weeknight ramen that takes twenty minutes")));

		// a long press edits, or deletes
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		// A long press on Space opens an edit alert, and confirming renames it Planets.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edit_keyword_input)).setText("Planets");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		// On Ramen, the neutral button asks to delete and the positive button of the next alert
		// confirms it, which leaves only Planets.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.await(() -> Arrays.asList("Planets").equals(BackendStandIn.user(ANN).get("keywords"))));

		// add appends one; a cancelled add leaves no placeholder
		screen.findViewById(R.id.activity_list_btn).performClick();
		// The keyword typed here is appended after Planets.
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.edit_keyword_input)).setText("Cameras");
		press(add, DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.activity_list_btn).performClick();
		// Cancelling the second add must not leave an empty row, so the adapter still counts 2.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Planets", "Cameras"), globals.user.keywords);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(TestSupport.await(() -> get("get_me").contains("\"keywords\":[\"Planets\",\"Cameras\"]")));
	}

	@Test
	public void hideItemsAndGroupsOfTheFeedGrid() throws Exception {
		RowItem ramen = new RowItem();
		ramen.type = "group";
		ramen.name = "Because you like Ramen";
		// Group rows come before the items that follow them. reason_extra_string holds the keyword
		// or source URL that a permanent hide acts on.
		ramen.reason_extra_string = "Ramen";
		RowItem source = new RowItem();
		source.type = "group";
		source.name = "From gamerwire.example";
		source.reason_extra_string = "http://gamerwire.example/";
		RowItem more = new RowItem();
		more.type = "group";
		more.name = "More for you";
		more.reason_extra_string = "Cameras";
		// Rows in order: Ramen group, item 7, item 106, source group, items 4 and 5, More for you
		// group, item 12 (eight rows).
		final ArrayList<RowItem> rows = new ArrayList<RowItem>(Arrays.asList(ramen,
				item("7", "link", "A weeknight ramen that takes twenty minutes", "http://kitchenlab.example/quick-ramen", "Ramen", "Recipes", "Food", "Noodles"),
				item("106", "app", "Pantry Chef", "https://play.google.com/store/apps/details?id=com.example.pantrychef", "Recipes", "Food"),
				source,
				item("4", "link", "The indie games of the summer", "http://gamerwire.example/indie-summer"),
				item("5", "link", "Speedrunners break a twenty-year record", "http://gamerwire.example/speedrun-record"),
				more,
				item("12", "link", "Shooting city lights after dark", "http://photoblog.example/city-lights")));
		// A bare Activity hosts the grid, so the adapter is tested apart from the feed screens.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		StaggeredGridView grid = new StaggeredGridView(screen, null);
		FenverexStaggeredAdapter adapter = new FenverexStaggeredAdapter(screen, rows);
		grid.setAdapter(adapter);
		screen.setContentView(grid);
		// Waits for the first layout; the result is not asserted.
		TestSupport.await(() -> grid.getChildCount() > 0);

		// an item: Less like this with the keywords as edited; Oops keeps it; Just this item
		adapter.getView(1, null, grid).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText keywords = (EditText) d.findViewById(R.id.hi_keywords);
		// Prefilled with the first three of item 7's four keywords, so Noodles is left out.
		assertEquals("Ramen,Recipes,Food", keywords.getText().toString());
		keywords.setText("Noodles");
		// Less like this removes item 7 and sends the edited Noodles as a less keyword. Item 106
		// moves to index 1.
		d.findViewById(R.id.hi_btn_lesslikethis).performClick();
		adapter.getView(1, null, grid).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.hi_btn_oops).performClick();
		// Oops closes the dialog without a change.
		assertEquals("Pantry Chef", rows.get(1).name);
		adapter.getView(1, null, grid).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.hi_btn_justthisitem).performClick();
		// Just this item removes item 106: two of the eight rows are gone, so six are left.
		assertEquals(6, rows.size());
		// The server records both hidden ids in the order they were hidden.
		assertTrue(TestSupport.await(() -> Arrays.asList(7, 106).equals(BackendStandIn.user(ANN).get("hidden"))));
		assertEquals(Arrays.asList("Noodles"), BackendStandIn.user(ANN).get("less_keywords"));

		// a group: Permanently unfollows its keyword or source; Just this time only hides it here
		adapter.getView(0, null, grid).performLongClick();
		// The first Permanently drops the Ramen group, whose items are already gone. The second
		// drops the source group with items 4 and 5. Ramen leaves the keywords, and the source URL
		// is sent as its bare host.
		ShadowDialog.getLatestDialog().findViewById(R.id.hi_btn_permanently).performClick();
		adapter.getView(0, null, grid).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.hi_btn_permanently).performClick();
		assertEquals("More for you", rows.get(0).name);
		adapter.getView(0, null, grid).performLongClick();
		// Just this time removes the last group and item 12, which empties rows. The server
		// keywords change only through the permanent hide of Ramen, so Space is left.
		ShadowDialog.getLatestDialog().findViewById(R.id.hi_btn_justthistime).performClick();
		assertEquals(0, rows.size());
		assertTrue(TestSupport.await(() -> Arrays.asList("gamerwire.example").equals(BackendStandIn.user(ANN).get("removed_urls"))
				&& Arrays.asList("Space").equals(BackendStandIn.user(ANN).get("keywords"))));
		assertTrue(get("get_me").contains("\"keywords\":[\"Space\"]"));
	}
}
