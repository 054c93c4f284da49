/*
 * Rebuilds the whole row whenever the adapter is set or reports a change. fill clears the row and
 * asks the adapter for a fresh view per position. It gives each view a click listener that reports
 * its position and id, then reports the visible range again.
 */
package com.fenverex.delvvapp.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * A grid of one row scrolling sideways: one cell per adapter item; a tap on a cell calls the
 * item click listener with its position.
 */
public class TwoWayGridView extends TwoWayAbsListView {
	private ListAdapter mAdapter;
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

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so changes in a replaced adapter
		// no longer refill this row.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		fill();
	}

	private void fill() {
		mRow.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// The loop index is copied into a final local so each click listener reports its own
			// cell.
			final int position = i;
			// With no recycled view passed, every cell is created anew on each fill.
			View cell = mAdapter.getView(i, null, mRow);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is asked of the adapter at tap time, not when the cell was built.
					performItemClick(v, position, mAdapter.getItemId(position));
				}
			});
			mRow.addView(cell);
		}
		reportScroll();
	}
}
