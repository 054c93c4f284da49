/*
 * Lays out every item the adapter gives in a LinearLayout inside a HorizontalScrollView, the only
 * child of this AdapterView. fill rebuilds the whole row on setAdapter and on every data change,
 * asks the adapter for fresh views with no recycling, and clears the selection. A tap records its
 * position as selected, then calls the OnItemSelectedListener directly. onMeasure and onLayout
 * size the scroller to this view minus its padding.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * The adapter's views in one row that scrolls sideways (a HorizontalScrollView inside). A tap on
 * a view reports it to the OnItemSelectedListener, every time, even when it is already the
 * selected one.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * INVALID_POSITION until a tap or setSelection, and reset on each fill.
	 */
	private int mSelected = INVALID_POSITION;
	private final HorizontalScrollView mScroll;
	private final LinearLayout mRow;
	/**
	 * A change and an invalidation both rebuild the row, so the row matches the adapter's current
	 * count.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroll = new HorizontalScrollView(context);
		mRow = new LinearLayout(context);
		mScroll.addView(mRow);
		// addViewInLayout adds the scroller without requesting a layout; AdapterView's addView
		// methods throw UnsupportedOperationException.
		addViewInLayout(mScroll, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first, so its changes no longer rebuild this row.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		fill();
	}

	private void fill() {
		mRow.removeAllViews();
		mSelected = INVALID_POSITION;
		// A null adapter leaves an empty row.
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			// convertView is always null, so the adapter inflates a new view for each position on
			// every fill.
			View item = mAdapter.getView(i, null, mRow);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is set before the listener runs, so getSelectedView called
					// inside the listener returns the tapped view.
					mSelected = position;
					if (getOnItemSelectedListener() != null) {
						getOnItemSelectedListener().onItemSelected(HorizontalListView.this, v, position, mAdapter.getItemId(position));
					}
				}
			});
			mRow.addView(item);
		}
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// The child index equals the adapter position because fill adds views in order; an index
		// outside the row makes getChildAt return null.
		return mSelected == INVALID_POSITION ? null : mRow.getChildAt(mSelected);
	}

	@Override
	public void setSelection(int position) {
		// Only records the position: nothing scrolls or redraws.
		mSelected = position;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The scroller is measured with this view's own specs; padding is added afterwards and
		// resolveSize fits the sum to the specs.
		measureChild(mScroll, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(
				resolveSize(mScroll.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mScroll.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Coordinates are relative to this view, hence r - l and b - t.
		mScroll.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
	}
}
