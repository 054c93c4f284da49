/*
 * Gives a FragmentPagerAdapter a fixed array of layout ids. The page count is the array length,
 * and each position builds a TestFragment for the layout at that index.
 */
package com.fenverex.delvvapp.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenverex.delvvapp.R;

/**
 * The swipe onboarding pages, one TestFragment per layout in CONTENT.
 */
public class TestFragmentAdapter extends FragmentPagerAdapter {
	static final Integer[] CONTENT = new Integer[] { R.layout.onboard1, R.layout.onboard2,
			R.layout.onboard3, R.layout.onboard4 };

	public TestFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// The pager asks only for positions below getCount, so the index stays inside CONTENT;
		// adding a layout to the array adds a page.
		return TestFragment.newInstance(CONTENT[position]);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}
}
