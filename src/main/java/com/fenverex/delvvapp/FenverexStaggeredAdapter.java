/*
 * Adapts a shared list of RowItem to a StaggeredGridView: group rows become full-width headings,
 * and all other rows become cards whose image ImageLoader fills. Two view types keep recycled
 * views apart, so a heading view is never reused as a card. The list is held by reference, and a
 * long press hands that same list, this adapter and the position to HideHelper.
 */
package com.fenverex.delvvapp;

import java.util.ArrayList;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenverex.delvvapp.loader.ImageLoader;
import com.fenverex.delvvapp.views.ScaleImageView;
import com.selretro.library.views.StaggeredGridView;

/**
 * Shows feed rows as cards in a StaggeredGridView: a group row as a heading across both columns,
 * any other row as its image over its name. A long press on a card opens the hide dialog for its
 * row.
 */
public class FenverexStaggeredAdapter extends BaseAdapter {
	Activity activity;
	/**
	 * The caller's list rather than a copy; changes made to it show after notifyDataSetChanged.
	 */
	ArrayList<RowItem> mRows;
	ImageLoader mLoader;

	public FenverexStaggeredAdapter(Activity activity, ArrayList<RowItem> rows) {
		this.activity = activity;
		this.mRows = rows;
		mLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns: 0 for a group row, 1 for every other
		// row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The literal is on the left of equals, so a row with a null type counts as a card.
		return "group".equals(mRows.get(position).type) ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final RowItem ri = mRows.get(position);
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_staggered_demo2, parent, false);
				StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(StaggeredGridView.LayoutParams.WRAP_CONTENT);
				// A span of 2 stretches the heading across both columns; it is set only on a new
				// view, since a recycled group view keeps its params.
				lp.span = 2;
				convertView.setLayoutParams(lp);
			}
			((TextView) convertView.findViewById(R.id.textrow1)).setText(ri.name);
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_staggered_demo, parent, false);
			}
			ScaleImageView image = (ScaleImageView) convertView.findViewById(R.id.imageView1);
			// The loader gets the row's URL, cached URL and base64 content along with the row
			// itself.
			mLoader.DisplayImage(ri.image_url, ri.cached_image_url, ri.image_content_base64, image, ri);
			((TextView) ((ViewGroup) convertView).getChildAt(1)).setText(ri.name);
		}
		// The listener is set on every bind, recycled or not, so it captures the row and position
		// now shown rather than those the view first showed.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// parent is cast to StaggeredGridView, so this adapter works only inside that
				// grid.
				new HideHelper(activity, (StaggeredGridView) parent, ri, mRows, FenverexStaggeredAdapter.this, position).hide();
				return true;
			}
		});
		return convertView;
	}
}
