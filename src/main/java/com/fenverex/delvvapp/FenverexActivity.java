package com.fenverex.delvvapp;

import android.app.Activity;
import android.view.View;

import net.simonvt.menudrawer.MenuDrawer;

/** Base of the plain screens, with the same left drawer as FenverexFragmentActivity. */
public class FenverexActivity extends Activity implements View.OnClickListener {
	protected String TAG = getClass().getSimpleName();
	public MenuDrawer mDrawer;

	public void set(int layoutResID) {
		mDrawer = FenverexFragmentActivity.attachDrawer(this, layoutResID);
	}

	/** Subclasses call this first; it owns no view ids, so other clicks pass through. */
	@Override
	public void onClick(View v) {
	}
}
