/*
 * Builds a popup of rows from a list of ActionItems and shows it below an anchor view. Each add
 * rebuilds every row, and refresh redraws them after an item's icon or selection changes. A tap on
 * a row reports its index and action id to the click listener, then dismisses the window. The
 * window's own dismiss callback, which also fires for taps outside, is passed on to the dismiss
 * listener.
 */
package com.fenverex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenverex.delvvapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of ActionItems shown below an anchor view. A tap on an item reports it to the
 * click listener and closes the popup; closing it in any way reports to the dismiss listener.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final LinearLayout track;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	public QuickAction(Context context, int orientation) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction_popup, null);
		track = (LinearLayout) root.findViewById(R.id.quickaction_tracks);
		// Any value other than HORIZONTAL gives a vertical track.
		track.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		// The last argument makes the popup focusable, so it takes touch and key input while it
		// shows.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a tap outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(this);
	}

	public void addActionItem(ActionItem item) {
		actionItems.add(item);
		// Each add inflates every row again, so adding n items one by one inflates n(n+1)/2 rows
		// in all; 4 items give 10.
		refresh();
	}

	public ActionItem getActionItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Rebuilds the rows from the items, so changed icons and selections show.
	 */
	public void refresh() {
		track.removeAllViews();
		for (int i = 0; i < actionItems.size(); i++) {
			// Captured per row; this is the index the click listener gets.
			final int pos = i;
			final ActionItem item = actionItems.get(i);
			View row = inflater.inflate(R.layout.quickaction_item, track, false);
			((ImageView) row.findViewById(R.id.quickaction_icon)).setImageDrawable(item.getIcon());
			((TextView) row.findViewById(R.id.quickaction_title)).setText(item.getTitle());
			((TextView) row.findViewById(R.id.quickaction_description)).setText(item.getDescription());
			// The selected item gets a light blue background and the rest white.
			row.setBackgroundColor(item.isSelected() ? Color.parseColor("#BBDEFB") : Color.WHITE);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null)
						itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
					// Runs after the listener, so the listener sees the popup still showing;
					// dismiss then also reaches onDismiss.
					window.dismiss();
				}
			});
			track.addView(row);
		}
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	@Override
	public void onDismiss() {
		// Reached on every dismissal, including those from row taps.
		if (dismissListener != null)
			dismissListener.onDismiss();
	}
}
