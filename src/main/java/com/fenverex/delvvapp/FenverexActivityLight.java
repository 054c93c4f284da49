package com.fenverex.delvvapp;

import android.app.Activity;

/** Base of the onboarding-style screens: no drawer. */
public class FenverexActivityLight extends Activity {
	protected String TAG = getClass().getSimpleName();
}
