package com.selretro.library.views;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Lays the adapter's views out in two columns, each view under the shortest column (a view whose
 * LayoutParams span more than one column goes under the lowest point of the columns it covers),
 * and scrolls them vertically by drag and fling.
 *
 * Only the views from the first one that shows to the last one laid out are children, so child
 * i is the view of position getFirstPosition() + i. The height each position measured is kept as
 * its layout record, so positions above the screen are placed without asking the adapter again.
 */
public class StaggeredGridView extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** How many columns the view takes. */
		public int span = 1;
		int position;
		int viewType;
		boolean detached;

		public LayoutParams(int height) {
			super(MATCH_PARENT, height);
		}
	}

	private static class Record {
		int span;
		int height;
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	private static final int SCROLL_STATE_FLING = 2;

	private ListAdapter mAdapter;
	private int mColumnCount = 2;
	private final int mItemMargin;
	private final ArrayList<Record> mRecords = new ArrayList<Record>();
	private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();
	private int mFirstPosition;
	/** Pixels scrolled down from the top of the content. */
	private int mOffset;
	private int mContentBottom;
	private boolean mDataChanged;
	private boolean mInLayout;
	private OnScrollListener mOnScrollListener;
	private int mScrollState = SCROLL_STATE_IDLE;

	private final OverScroller mScroller;
	private VelocityTracker mVelocity;
	private final int mTouchSlop;
	private final int mMinFling;
	private final int mMaxFling;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// a view bound during layout (an image found in a cache) may notify: nothing changed
			if (mInLayout) return;
			mDataChanged = true;
			int count = mAdapter.getCount();
			while (mRecords.size() > count) mRecords.remove(mRecords.size() - 1);
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mRecords.clear();
			requestLayout();
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
		mItemMargin = (int) (4 * getResources().getDisplayMetrics().density);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		removeAllViews();
		mScrap.clear();
		mRecords.clear();
		mFirstPosition = 0;
		mOffset = 0;
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public int getFirstPosition() {
		return mFirstPosition;
	}

	/**
	 * Drops all child views and recycled views, so the next layout asks the adapter for every
	 * view again. The scroll position and the layout records stay.
	 */
	public void clearState() {
		removeAllViews();
		mScrap.clear();
		requestLayout();
	}

	/** Forgets the layout records of the positions after position: the next layout measures them again. */
	public void invalidateLayoutRecordsAfterPosition(int position) {
		while (mRecords.size() > Math.max(position + 1, 0)) mRecords.remove(mRecords.size() - 1);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/** Lays the items out at the current offset, pulling it back when it passes the end. */
	private void layoutItems() {
		mInLayout = true;
		fill();
		int max = Math.max(0, mContentBottom - getHeight());
		if (mOffset > max) {
			mOffset = max;
			fill();
		}
		mInLayout = false;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mAdapter == null ? 0 : mAdapter.getCount());
		}
	}

	private void fill() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int cols = mColumnCount;
		int colWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - mItemMargin * (cols - 1)) / cols;

		// the children of the last pass, by position, detached to be put back; all recycled when
		// the data changed
		SparseArray<View> old = new SparseArray<View>();
		ArrayList<View> children = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) children.add(getChildAt(i));
		if (mDataChanged) {
			removeAllViewsInLayout();
			for (View child : children) recycle(child);
		} else {
			for (View child : children) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				lp.detached = true;
				old.put(lp.position, child);
			}
			detachAllViewsFromParent();
		}
		mDataChanged = false;

		int[] bottoms = new int[cols];
		for (int c = 0; c < cols; c++) bottoms[c] = getPaddingTop();
		int viewTop = mOffset;
		int viewBottom = mOffset + getHeight();
		int first = -1;
		for (int pos = 0; pos < count && min(bottoms) < viewBottom; pos++) {
			Record rec = pos < mRecords.size() ? mRecords.get(pos) : null;
			View child = null;
			if (rec == null) {
				child = obtain(pos, old);
				rec = new Record();
				rec.span = ((LayoutParams) child.getLayoutParams()).span;
				mRecords.add(rec);
			}
			int span = Math.max(1, Math.min(rec.span, cols));
			int col = 0;
			int top = Integer.MAX_VALUE;
			for (int c = 0; c + span <= cols; c++) {
				int t = 0;
				for (int k = c; k < c + span; k++) t = Math.max(t, bottoms[k]);
				if (t < top) {
					top = t;
					col = c;
				}
			}
			if (child == null && (first >= 0 || top + rec.height > viewTop)) {
				child = obtain(pos, old);
			}
			if (child != null) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int width = span * colWidth + (span - 1) * mItemMargin;
				int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
				rec.height = child.getMeasuredHeight();
				rec.span = lp.span;
				if (first < 0 && top + rec.height > viewTop) first = pos;
				if (first >= 0) {
					lp.position = pos;
					if (lp.detached) {
						lp.detached = false;
						attachViewToParent(child, -1, lp);
					} else {
						addViewInLayout(child, -1, lp, true);
					}
					int left = getPaddingLeft() + col * (colWidth + mItemMargin);
					child.layout(left, top - mOffset, left + width, top - mOffset + rec.height);
				} else {
					recycle(child);
				}
			}
			for (int k = col; k < col + span; k++) bottoms[k] = top + rec.height + mItemMargin;
		}
		for (int i = 0; i < old.size(); i++) recycle(old.valueAt(i));
		mFirstPosition = Math.max(first, 0);
		int bottom = getPaddingTop();
		for (int b : bottoms) bottom = Math.max(bottom, b);
		mContentBottom = bottom + getPaddingBottom();
		invalidate();
	}

	private static int min(int[] values) {
		int m = values[0];
		for (int v : values) m = Math.min(m, v);
		return m;
	}

	/** The view for position: the one shown there before, else the adapter's (given a recycled view). */
	private View obtain(int position, SparseArray<View> old) {
		View child = old.get(position);
		if (child != null) {
			old.remove(position);
			return child;
		}
		int type = mAdapter.getItemViewType(position);
		ArrayList<View> scrap = mScrap.get(type);
		View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
		child = mAdapter.getView(position, convert, this);
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (!(p instanceof LayoutParams)) {
			p = new LayoutParams(p == null ? LayoutParams.WRAP_CONTENT : p.height);
			child.setLayoutParams(p);
		}
		((LayoutParams) p).viewType = type;
		return child;
	}

	private void recycle(View child) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		if (lp.detached) {
			lp.detached = false;
			removeDetachedView(child, false);
		}
		int type = lp.viewType;
		if (type < 0) return;
		ArrayList<View> scrap = mScrap.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mScrap.put(type, scrap);
		}
		scrap.add(child);
	}

	/** Scrolls the content by dy pixels (down when positive); true when it moved. */
	private boolean scrollContent(int dy) {
		int before = mOffset;
		mOffset = Math.max(0, mOffset + dy);
		layoutItems();
		return mOffset != before;
	}

	private void setScrollState(int state) {
		if (state == mScrollState) return;
		mScrollState = state;
		if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, state);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocity == null) mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(ev);
	}

	/** Takes over the touch from the children once it moves further than the touch slop. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			mDragging = mScrollState == SCROLL_STATE_FLING;
			mScroller.forceFinished(true);
			if (mDragging) setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				mLastY = ev.getY();
				setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onInterceptTouchEvent(ev);
			return true;
		}
		trackVelocity(ev);
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
				mDragging = true;
				mLastY = y;
				setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			}
			if (mDragging) {
				scrollContent((int) (mLastY - y));
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int state = SCROLL_STATE_IDLE;
			if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				mVelocity.computeCurrentVelocity(1000, mMaxFling);
				int velocity = (int) -mVelocity.getYVelocity();
				if (Math.abs(velocity) > mMinFling) {
					mScroller.fling(0, mOffset, 0, velocity, 0, 0, 0, Integer.MAX_VALUE);
					state = SCROLL_STATE_FLING;
					postInvalidateOnAnimation();
				}
			}
			setScrollState(state);
			mDragging = false;
			mVelocity.recycle();
			mVelocity = null;
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScrollState != SCROLL_STATE_FLING) return;
		if (mScroller.computeScrollOffset() && scrollContent(mScroller.getCurrY() - mOffset)) {
			postInvalidateOnAnimation();
		} else {
			mScroller.forceFinished(true);
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.height);
	}
}
