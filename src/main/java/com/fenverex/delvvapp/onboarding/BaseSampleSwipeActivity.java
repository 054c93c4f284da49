/*
 * Holds the adapter, pager and indicator fields that swipe onboarding subclasses set up and use.
 */
package com.fenverex.delvvapp.onboarding;

import android.support.v4.app.FragmentActivity;

import com.viewpagerindicator.PageIndicator;

public abstract class BaseSampleSwipeActivity extends FragmentActivity {
    TestFragmentAdapter mAdapter;
    SwitchableViewPager mPager;
    PageIndicator mIndicator;
}
