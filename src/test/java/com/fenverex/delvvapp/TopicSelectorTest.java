package com.fenverex.delvvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import com.fenverex.delvvapp.onboarding.RegisterScreen;
import com.fenverex.delvvapp.sync.QuickSync;

@RunWith(RobolectricTestRunner.class)
public class TopicSelectorTest {
	Application app;
	TopicSelector ts;
	RecyclerView list;
	TopicListRecyclerViewAdapter adapter;

	/** TopicSelector opened by Get started, then again with syncdone once the first sync ended. */
	@Before
	public void setUp() {
		app = TestSupport.backend();
		ShadowChoreographer.setPaused(true); // Next's pulse runs only as far as the clock is moved
		FenverexGlobals g = FenverexGlobals.getInstance();
		// Cleared before the activity is built, so no earlier test's user, suggestions or picks
		// carry over; the refusal test relies on initial_topics still being null.
		g.user = null;
		g.suggested_topic_names = null;
		g.initial_topics = null;
		ActivityController<TopicSelector> c = Robolectric.buildActivity(TopicSelector.class, new Intent(app, TopicSelector.class)).setup();
		ts = c.get();
		final boolean[] synced = new boolean[1];
		// The flag is an array so the lambda can set it; awaitFrames moves the paused clock a
		// frame at a time until the callback has run or 20 s pass.
		new QuickSync().doSync(ts, () -> synced[0] = true);
		assertTrue(TestSupport.awaitFrames(() -> synced[0]));
		// newIntent hands the syncdone extra to the running activity instead of building another
		// one, the way the onboarding screen reopens it once the first sync ends.
		c.newIntent(new Intent(app, TopicSelector.class).putExtra("syncdone", true));
		list = (RecyclerView) ts.findViewById(R.id.topic_list);
		adapter = (TopicListRecyclerViewAdapter) list.getAdapter();
		// More than five children means rows past the five suggested ones are laid out, which
		// tap(5, ...) needs.
		assertTrue(TestSupport.awaitFrames(() -> list.getChildCount() > 5));
	}

	/** A tap on the list's item, down at the event time `at` (ms) and up 50 ms later (straight to the list: the activity's first tap only leaves the search field). */
	void tap(int pos, long at) {
		// findViewByPosition gives null for a position not laid out yet, so any pending layout is
		// let finish first.
		TestSupport.awaitFrames(() -> !list.isLayoutRequested());
		View item = list.getLayoutManager().findViewByPosition(pos);
		// item.getLeft and getTop are in the list's coordinates, matching an event dispatched to
		// the list itself; the 5 px inset keeps the touch inside the item.
		list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, item.getLeft() + 5, item.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, item.getLeft() + 5, item.getTop() + 5, 0));
	}

	String instructions() {
		return ((TextView) ts.findViewById(R.id.topic_instructions)).getText().toString();
	}

	@Test
	public void suggestedTopicsComeFirstTickedAndNextOpensSignUp() {
		HashSet<String> first = new HashSet<String>();
		for (int i = 0; i < 5; i++) {
			first.add(adapter.getItem(i).name);
			assertTrue(adapter.getSelected(i));
		}
		assertEquals(new HashSet<String>(FenverexGlobals.getInstance().suggested_topic_names), first);
		assertTrue(first.contains("Video Games"));
		assertTrue(instructions().startsWith("We have some suggested topics"));

		EditText search = (EditText) ts.findViewById(R.id.topic_search_et);
		search.setText("Video");
		// The exact match comes first, and every entry after it contains "video" in any case.
		assertEquals("Video", adapter.getItem(0).name);
		assertTrue(adapter.getItemCount() > 1);
		for (int i = 1; i < adapter.getItemCount(); i++) assertTrue(adapter.getItem(i).name.toLowerCase().contains("video"));
		// Clearing the search brings the full list back, so position 5 is again the first topic
		// past the five suggestions.
		search.setText("");

		String picked = adapter.getItem(5).name;
		tap(5, 0);
		assertTrue(adapter.getSelected(5));
		assertEquals("Press Next when finished!", instructions());
		ts.findViewById(R.id.topic_next).performClick();
		assertEquals(RegisterScreen.class.getName(), shadowOf(ts).getNextStartedActivity().getComponent().getClassName());
		// Six: the five ticked suggestions plus the tapped topic.
		assertEquals(6, FenverexGlobals.getInstance().initial_topics.size());
		assertTrue(FenverexGlobals.getInstance().initial_topics.toString().contains(picked));
	}

	@Test
	public void fewerThanFiveTopicsAreRefused() {
		// two quick taps (the second 150 ms after the first ends) each untick their topic
		tap(0, 0);
		tap(1, 200);
		// Five ticked minus two unticked leaves three, two short of the five Next needs, which the
		// instructions and the toast both report.
		assertEquals(3, adapter.getNumSelected());
		assertEquals("Please select 2 more topics", instructions());
		ts.findViewById(R.id.topic_next).performClick();
		assertEquals("You need to select 2 more topics", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ts).getNextStartedActivity());
		// Still null from setUp, so the refused Next stored no topic list.
		assertNull(FenverexGlobals.getInstance().initial_topics);
	}
}
