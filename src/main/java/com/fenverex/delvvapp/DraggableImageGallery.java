package com.fenverex.delvvapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * A Gallery whose items can be dragged onto a drop target: a touch that starts on an item and is
 * released over the target reports the item's name to the target's listener.
 */
public class DraggableImageGallery extends Gallery {
	private View mDropTarget;
	private OnItemDropListener mDropListener;
	private View mDragged;

	public DraggableImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registerDropTarget(View target, OnItemDropListener listener) {
		mDropTarget = target;
		mDropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int pos = pointToPosition((int) event.getX(), (int) event.getY());
			mDragged = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
		} else if (event.getAction() == MotionEvent.ACTION_UP && mDragged instanceof DraggableImageView && mDropTarget != null) {
			int[] loc = new int[2];
			mDropTarget.getLocationOnScreen(loc);
			float x = event.getRawX(), y = event.getRawY();
			if (x >= loc[0] && x < loc[0] + mDropTarget.getWidth() && y >= loc[1] && y < loc[1] + mDropTarget.getHeight()) {
				mDropListener.onItemDrop(((DraggableImageView) mDragged).name);
			}
			mDragged = null;
		}
		return super.onTouchEvent(event);
	}
}
