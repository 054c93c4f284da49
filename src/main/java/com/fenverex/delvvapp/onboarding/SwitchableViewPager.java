/*
 * When paging is off, both touch methods return false without calling ViewPager. Swipes then
 * neither start nor continue a page change, while setCurrentItem still works.
 */
package com.fenverex.delvvapp.onboarding;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose touch paging can be turned off; setCurrentItem still moves it.
 */
public class SwitchableViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public SwitchableViewPager(Context context) {
		super(context);
	}

	public SwitchableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The && short-circuits: with paging off the superclass never sees the event, so a drag
		// cannot move the page.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here also leaves touches to the child views instead of the pager taking
		// them.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
