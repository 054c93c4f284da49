/*
 * Callbacks reporting a StaggeredGridView's scroll state changes and its visible item range.
 */
package com.selretro.library.views;

public interface OnScrollListener {
	public void onScrollStateChanged(StaggeredGridView view, int scrollState);
	public void onScroll(StaggeredGridView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
