package com.fenverex.delvvapp;

import android.app.ListActivity;

import net.simonvt.menudrawer.MenuDrawer;

/** Base of the list screens, with the same left drawer; the layout holds @android:id/list. */
public class FenverexListActivity extends ListActivity {
	protected String TAG = getClass().getSimpleName();
	public MenuDrawer mDrawer;

	public void set(int layoutResID) {
		mDrawer = FenverexFragmentActivity.attachDrawer(this, layoutResID);
	}
}
