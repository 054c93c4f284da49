package com.fenverex.delvvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverex.comment.Comment;
import com.fenverex.delvvapp.loader.ImageLoader;
import com.fenverex.delvvapp.views.OnSwipeTouchListener;
import com.fenverex.delvvapp.views.ScaleImageView;
import com.selretro.library.views.StaggeredGridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.coverflow.BitmapImageAdapter;

@RunWith(RobolectricTestRunner.class)
public class ViewsAdaptersAndTasksTest {

	private static void idle(long ms) {
		// idleFor moves the main looper's clock by ms and runs every message that falls due within
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A touch at a point of the screen, delivered to v in its own coordinates. */
	private static void touch(View v, int action, float x, float y, long at) {
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		// The down time is now and the event time is `at` ms later, so an up sent with at=300
		// reads as 300 ms after its own down time.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t + at, action, x, y, 0);
		// Subtracting v's screen position turns the screen point into v's own coordinates: with v
		// at (0, 75), a touch at (30, 100) arrives as (30, 25).
		e.offsetLocation(-l[0], -l[1]);
		v.dispatchTouchEvent(e);
	}

	private static Activity shown() {
		// setup runs create through resume, and visible attaches the window, so views get real
		// sizes and screen positions.
		return Robolectric.buildActivity(Activity.class).setup().visible().get();
	}

	@Test
	public void quizDropsAnImageOnTheTargetAndToastsATap() {
		QuizActivity a = Robolectric.buildActivity(QuizActivity.class).setup().visible().get();
		Gallery g = a.findViewById(R.id.imageGallery);
		ImageView target = a.findViewById(R.id.dropTarget);
		// The selected item is both the drag source and the index into the drawable table in the
		// first assertion.
		int pos = g.getSelectedItemPosition();
		int[] il = new int[2], tl = new int[2];
		g.getSelectedView().getLocationOnScreen(il);
		target.getLocationOnScreen(tl);

		// Down 10 px inside the selected image, then up 20 px inside the drop target 300 ms later:
		// a drag that ends on the target.
		touch(g, MotionEvent.ACTION_DOWN, il[0] + 10, il[1] + 10, 0);
		touch(g, MotionEvent.ACTION_UP, tl[0] + 20, tl[1] + 20, 300);
		// Indexed by the selected position, the table gives the resource the target should now
		// show.
		assertEquals(new int[] { R.drawable.web_sq, R.drawable.games_sq, R.drawable.events_sq, R.drawable.places_sq,
				R.drawable.apps_sq }[pos], shadowOf(target.getDrawable()).getCreatedFromResId());

		// A second of looper time lets whatever the drop posted run before the tap begins.
		idle(1000);
		touch(g, MotionEvent.ACTION_DOWN, il[0] + 10, il[1] + 10, 0);
		touch(g, MotionEvent.ACTION_UP, il[0] + 10, il[1] + 10, 50);
		idle(1000);
		// The toast carries the selected position as text, e.g. "2" when the third image is
		// selected.
		assertEquals("" + pos, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSwipeIsReportedOncePerGesture() {
		Activity a = shown();
		View v = new View(a);
		a.setContentView(v);
		// An array, so the anonymous listener can count into it.
		final int[] swipes = new int[1];
		v.setOnTouchListener(new OnSwipeTouchListener(a) {
			public void onSwipeRight() { swipes[0]++; }
		});
		// a drag past the threshold that goes on moving, then a tap begun 100 ms after it
		int[][] events = { { MotionEvent.ACTION_DOWN, 10, 0 }, { MotionEvent.ACTION_MOVE, 300, 0 }, { MotionEvent.ACTION_MOVE, 320, 0 },
				{ MotionEvent.ACTION_UP, 320, 100 }, { MotionEvent.ACTION_DOWN, 320, 150 }, { MotionEvent.ACTION_MOVE, 322, 0 }, { MotionEvent.ACTION_UP, 322, 0 } };
		// Each row is {action, x, ms of looper time after it}; y stays 10 and each event's time is
		// now, so the gaps come only from idle.
		for (int[] e : events) {
			touch(v, e[0], e[1], 10, 0);
			idle(e[2]);
		}
		// One swipe: the drag fires once even though it keeps moving past the threshold, and the
		// short second gesture fires none.
		assertEquals(1, swipes[0]);
	}

	@Test
	public void coverflowAndCommentAdaptersShowTheirItems() {
		Activity a = shown();
		ListView list = new ListView(a);
		a.setContentView(list);
		// Two comments give two rows, and the second row's sender and text views hold Bo and
		// Agreed.
		list.setAdapter(new CommentListAdapter(a, Arrays.asList(new Comment("Ann", "Nice find"), new Comment("Bo", "Agreed"))));
		// idle(0) runs the pending layout so the list creates its child views.
		idle(0);
		assertEquals(2, list.getChildCount());
		assertEquals("Bo", ((TextView) list.getChildAt(1).findViewById(R.id.commentFrom)).getText().toString());
		assertEquals("Agreed", ((TextView) list.getChildAt(1).findViewById(R.id.txtComment)).getText().toString());

		BitmapImageAdapter covers = new BitmapImageAdapter();
		Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		covers.setBitmaps(new Bitmap[] { red });
		// Setting index 2 makes three items, the count checked below, while index 1 is never set,
		// so its row's drawable has no bitmap.
		covers.setBitmap(2, red);
		list.setAdapter(covers);
		idle(0);
		assertEquals(3, list.getChildCount());
		assertEquals(red, ((BitmapDrawable) ((ImageView) list.getChildAt(2)).getDrawable()).getBitmap());
		assertNull(((BitmapDrawable) ((ImageView) list.getChildAt(1)).getDrawable()).getBitmap());
	}

	@Test
	public void staggeredAdapterShowsTextRowsAndLoadedImages() {
		TestSupport.backend();
		String[] urls = new String[9];
		for (int i = 0; i < urls.length; i++) urls[i] = "http://cdn.example/item_images/" + (1 + i) + ".jpg";
		Activity a = shown();
		StaggeredGridView grid = new StaggeredGridView(a);
		a.setContentView(grid);
		grid.setAdapter(new StaggeredAdapter(a, R.layout.row_staggered_demo, urls));
		idle(0);
		// Row 0 is a text row whose label ends in its position; row 2 is an image row captioned
		// with its position.
		assertEquals("Because you like 0", ((TextView) grid.getChildAt(0).findViewById(R.id.textrow1)).getText().toString());
		final ScaleImageView photo = (ScaleImageView) grid.getChildAt(2).findViewById(R.id.imageView1);
		assertEquals("Photo 2", ((TextView) ((ViewGroup) grid.getChildAt(2)).getChildAt(1)).getText().toString());
		// The image comes from a background load, so the test polls until the view has a drawable.
		assertTrue(TestSupport.await(() -> photo.getDrawable() != null));
		idle(100);
		// The view keeps the image's proportions: height = width × intrinsic height / intrinsic
		// width, e.g. 300 px wide with a 200×100 image gives 150.
		assertEquals(photo.getWidth() * photo.getDrawable().getIntrinsicHeight() / photo.getDrawable().getIntrinsicWidth(),
				photo.getHeight());
	}

	@Test
	public void imageLoaderKeepsTheImageOfARecycledView() throws Exception {
		TestSupport.backend();
		Activity a = shown();
		ImageLoader loader = new ImageLoader(a);
		String first = "http://cdn.example/item_images/1.jpg", second = "http://cdn.example/item_images/2.jpg";
		ImageView other = new ImageView(a), row = new ImageView(a);
		// Loading the second URL into another view first lets the row's later call for it set the
		// image without waiting.
		loader.DisplayImage(second, null, null, other, null);
		assertTrue(TestSupport.await(() -> other.getDrawable() != null));	// the second image is in memory now
		RowItem old = new RowItem();
		// The row's first request is slow; its RowItem receives the bitmap when that load ends, so
		// old.bm turning non-null marks the late arrival.
		loader.DisplayImage(first, null, null, row, old);
		loader.DisplayImage(second, null, null, row, null);	// the row is recycled before its first image comes
		Bitmap shown = ((BitmapDrawable) row.getDrawable()).getBitmap();
		assertTrue(TestSupport.await(() -> old.bm != null));
		// Real time for the loader's thread to finish, then looper time for anything it posted to
		// the main thread.
		Thread.sleep(100);
		idle(100);
		// The late first image must not replace the second: the row still shows the very same
		// bitmap object.
		assertSame(shown, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}

	@Test
	public void nestedFeedFetcherReadsRowsOfItems() throws Exception {
		TestSupport.backend();
		TestSupport.signIn("ann@mail.example");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final NestedFeedFetcher f = new NestedFeedFetcher("featured_extended", a);
		// each URL's rows: the extended featured feed's three, none of the flat featured feed
		f.execute("http://app.contentfeed.example:8082/get_extended_featured_results?lightweight=true",
				"http://app.contentfeed.example:8082/get_featured_results?lightweight=true");
		// execute runs the task in the background; the test polls its status until FINISHED, so
		// get returns at once.
		assertTrue(TestSupport.await(() -> f.getStatus() == AsyncTask.Status.FINISHED));
		ArrayList<ArrayList<RowItem>> rows = f.get();
		// Three rows, whose first items are a link, an app and an event in that order; the app row
		// also carries a fourth screenshot URL.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1).get(0).screenshot4.endsWith("_s4.jpg"));
		assertEquals("link", rows.get(0).get(0).type);
		assertEquals("app", rows.get(1).get(0).type);
		assertEquals("event", rows.get(2).get(0).type);
		assertNotNull(rows.get(1).get(0).name);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void trendingHeaderCollapsesAsTheStoriesScroll() {
		TestSupport.backend();
		// added as its host activity adds it in onCreate
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).create();
		FragmentActivity a = c.get();
		// stories is kept so the test can poll its listView; the combined fragment hosts the
		// trending topics and these stories in one layout.
		final FeedViewFragment stories = FeedViewFragment.newInstance("all", "Trending", null);
		CombinedSubscriberFragment f = new CombinedSubscriberFragment(a.getSupportFragmentManager(), R.layout.trending_tab,
				TopicSubscriberFragment.newInstanceTrending(), stories);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// The fragment is committed before start, so its views exist when the activity first
		// shows.
		c.start().resume().visible();
		assertTrue(TestSupport.await(() -> stories.listView != null && stories.listView.getChildCount() > 1));
		View header = a.findViewById(R.id.ttab_topFrame);
		assertEquals("Trending Topics", ((TextView) a.findViewById(R.id.fenverexTrendHeader)).getText().toString());

		// Scrolling the stories 100 px collapses the header to height 0 within a second of looper
		// time.
		stories.listView.scrollListBy(100);
		idle(1000);
		assertEquals(0, header.getLayoutParams().height);

		// Scrolling back plus a tap opens the header again, to 400 px at the xhdpi density this
		// test runs with.
		stories.listView.scrollListBy(-100);
		touch(stories.listView, MotionEvent.ACTION_DOWN, 50, 500, 0);
		touch(stories.listView, MotionEvent.ACTION_UP, 50, 500, 50);
		idle(1000);
		assertEquals(400, header.getLayoutParams().height);

		// re-created by the system, as after a rotation: the header and both children come back
		c.recreate();
		assertEquals("Trending Topics", ((TextView) c.get().findViewById(R.id.fenverexTrendHeader)).getText().toString());
		// Each container holds exactly one child after recreate, so the restored fragments did not
		// add a second copy.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.trending_topics)).getChildCount());
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.trending_stories)).getChildCount());
	}

	@Test
	public void topicsLayoutShowsItsHeaders() {
		TestSupport.backend();
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).create();
		FragmentActivity a = c.get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CombinedSubscriberFragment(a.getSupportFragmentManager(),
				R.layout.topics_tab, TopicSubscriberFragment.newInstanceTopics(), TopicSubscriberFragment.newInstanceMyTopics())).commit();
		c.start().resume().visible();
		// The topics layout puts its own header over the user's topics.
		assertEquals("My Topics", ((TextView) a.findViewById(R.id.myTopicsHeader)).getText().toString());
	}

	@Test
	public void syncTaskFetchesTheProfileAgain() throws Exception {
		TestSupport.backend();
		TestSupport.signIn("ann@mail.example");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final FenverexGlobals g = FenverexGlobals.getInstance();
		// Reset to 0 before the task; the wait below ends once the task sets it to 2.
		g.sync_state = 0;
		new SyncTask(a).execute();
		assertTrue(TestSupport.await(() -> g.sync_state == 2));
		// The user is now the profile fetched again for the signed-in email, and the suggestions
		// are filled.
		assertEquals("ann@mail.example", g.user.email);
		assertNotNull(g.suggested_topic_names);
	}
}
