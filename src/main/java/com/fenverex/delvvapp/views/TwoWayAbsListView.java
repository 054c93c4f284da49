/*
 * Builds a sideways list from Strip, a HorizontalScrollView holding a LinearLayout row that
 * subclasses fill with item views. Strip's touch and scroll callbacks move the scroll state
 * between touch scroll, fling and idle. Every scroll also recomputes which children overlap the
 * visible window. It reports the first index, visible count and total to the listener.
 */
package com.fenverex.delvvapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows its items in one row that scrolls sideways (a HorizontalScrollView inside), and tells an
 * OnScrollListener when the row scrolls.
 */
public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(TwoWayAbsListView view, int scrollState);

		void onScroll(TwoWayAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * The only direct child; onMeasure and onLayout pass all sizing through it.
	 */
	final Strip mStrip;
	/** The item views, left to right. */
	final LinearLayout mRow;
	OnScrollListener mOnScrollListener;
	int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStrip = new Strip(context);
		mRow = new LinearLayout(context);
		mStrip.addView(mRow);
		addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
		// Reporting at once gives a new listener the current visible range without waiting for a
		// scroll.
		reportScroll();
	}

	/** Shows the scroll bar for a moment. */
	public void wakeupScrollBar() {
		mStrip.wake();
	}

	void reportScroll() {
		if (mOnScrollListener == null) return;
		// first stays -1 until a child overlaps the window, and -1 is reported as 0, so an empty
		// row reports first 0 and visible 0.
		int first = -1, visible = 0;
		int left = mStrip.getScrollX(), right = left + mStrip.getWidth();
		for (int i = 0; i < mRow.getChildCount(); i++) {
			View c = mRow.getChildAt(i);
			// A child counts if any part lies between the scroll offset and offset plus width.
			// With scroll 150 and width 300, a child spanning 100 to 200 counts and one spanning
			// 450 to 550 does not.
			if (c.getRight() > left && c.getLeft() < right) {
				if (first < 0) first = i;
				visible++;
			}
		}
		mOnScrollListener.onScroll(this, Math.max(first, 0), visible, mRow.getChildCount());
	}

	void setScrollState(int state) {
		// Repeated states are dropped, so the listener hears only changes.
		if (state == mScrollState) return;
		mScrollState = state;
		if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(mStrip, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(
				resolveSize(mStrip.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mStrip.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The strip fills this view inside its padding, and all scrolling happens within those
		// bounds.
		mStrip.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
	}

	/** The scrolling row: reports each scroll, and goes idle a moment after a fling stops. */
	class Strip extends HorizontalScrollView {
		boolean touching;
		final Runnable idle = new Runnable() {
			public void run() {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		};

		Strip(Context context) {
			super(context);
		}

		void wake() {
			awakenScrollBars();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			int action = ev.getActionMasked();
			// touching tells onScrollChanged whether movement comes from the finger or from a
			// fling.
			if (action == MotionEvent.ACTION_DOWN) touching = true;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touching = false;
				// After a drag ends, idle is posted in case nothing else scrolls; if a fling
				// follows, onScrollChanged cancels and reposts it.
				if (mScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) postDelayed(idle, 100);
			}
			return super.onTouchEvent(ev);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			setScrollState(touching ? OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : OnScrollListener.SCROLL_STATE_FLING);
			// Each scroll step removes the pending idle and, while flinging, posts it again, so
			// idle arrives 100 ms after the last movement.
			removeCallbacks(idle);
			if (!touching) postDelayed(idle, 100);
			reportScroll();
		}
	}
}
