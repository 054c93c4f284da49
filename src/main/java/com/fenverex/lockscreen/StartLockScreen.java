package com.fenverex.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenverex.delvvapp.LocalPreferences;

/**
 * Started on boot by LockScreenReceiver: brings the lock screen service back when it is on.
 */
public class StartLockScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LocalPreferences.getLockscreenEnabled(this)) {
			startService(new Intent(this, LockScreenService.class));
		}
		finish();
	}
}
