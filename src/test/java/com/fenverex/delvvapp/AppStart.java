package com.fenverex.delvvapp;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The start (README): runs the launcher activity as Android starts it, with the backend stand-in
 * up, follows it to the screen it opens, writes target/start.png and prints the activity on top.
 * -Dstart.signedIn=true signs a user in first (as log-in would). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// screens that pulse without end: frames run one at a time as the clock moves
		ShadowChoreographer.setPaused(true);
		TestSupport.backend();
		if (Boolean.getBoolean("start.signedIn")) TestSupport.signIn("ann@mail.example");
		Activity top = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		final Activity launch = top;
		final Intent[] next = new Intent[1];
		if (TestSupport.awaitFrames(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null)) {
			Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(cls, next[0]).setup().get();
			// let the screen load what it shows
			long end = System.currentTimeMillis() + 5000;
			TestSupport.awaitFrames(() -> System.currentTimeMillis() > end);
		}
		View root = top.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("START: activity on top: " + top.getClass().getName() + ", screenshot: " + file.getAbsolutePath());
	}
}
