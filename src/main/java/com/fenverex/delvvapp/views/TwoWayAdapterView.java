/*
 * An abstract base that holds one item-click listener and leaves storing the adapter to
 * subclasses. performItemClick forwards a tap to that listener.
 */
package com.fenverex.delvvapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup showing the views of an Adapter; a tap on one reports its position.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	OnItemClickListener mOnItemClickListener;

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public boolean performItemClick(View view, int position, long id) {
		// Returns false when no listener is set, so the caller knows the tap went unhandled;
		// otherwise true after the listener runs.
		if (mOnItemClickListener == null) return false;
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
