/*
 * Moves a view along a randomly shaped closed path that starts and ends at the origin, looping
 * forever. Each instance draws its own corner points and duration. pause() and resume() freeze and
 * release the current point on the path by shifting the start time on every frame.
 */
package com.fenverex.lockscreen;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ZigZagAnimation extends Animation {
	private PathMeasure pm;
	float[] pos = new float[2];

	public ZigZagAnimation() {
		Path p = new Path();
		p.moveTo(0, 0);
		// Each corner point is random within its own box. The last segment returns to the origin,
		// so each loop restarts without a jump.
		p.lineTo(120 * (float) Math.random(), 50 * (float) Math.random());
		p.lineTo(80 * (float) Math.random(), 140 * (float) Math.random());
		p.lineTo(250 * (float) Math.random(), 170 * (float) Math.random());
		p.lineTo(130 * (float) Math.random(), 310 * (float) Math.random());
		p.lineTo(0, 0);
		pm = new PathMeasure(p, false);
		// The duration is 60000 × (0.35 + r). With r = 0 it is 21000 ms, and as r nears 1 it nears
		// 81000 ms.
		this.setDuration((long) (60000 * (0.35f + Math.random())));
		this.setRepeatCount(Animation.INFINITE);
	}

	private boolean mPaused = false;
	private long mElapsedAtPause = 0;

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// While paused, keep shifting the start time so the animation stays at the same point
		if (mPaused && mElapsedAtPause == 0) {
			// A value of zero means not yet recorded, so the elapsed time is captured only on the
			// first frame after pause() resets it.
			mElapsedAtPause = currentTime - getStartTime();
		}
		if (mPaused)
			setStartTime(currentTime - mElapsedAtPause);
		return super.getTransformation(currentTime, outTransformation);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The fraction 0–1 maps to a distance along the path. For a 600-unit path, 0.5 gives the
		// point 300 units in.
		float distance = pm.getLength() * interpolatedTime;
		pm.getPosTan(distance, pos, null);

		// The shift is relative to the view's own position. The pos buffer is reused on every
		// frame.
		t.getMatrix().postTranslate(pos[0], pos[1]);
	}
	public void pause() {
		mElapsedAtPause = 0;
		mPaused = true;
	}
	public void resume() {
		mPaused = false;
	}
}
