/*
 * Makes a view pulse indefinitely by playing a scale-up and then a scale-down animation loaded
 * from resources. When a set ends, its listener builds a fresh set with the same offsets, attaches
 * itself to it, and starts it on the same view. The loop has no stop condition of its own. In the
 * shown code both methods use the same resources, offsets and listener logic.
 */
package com.fenverex.common;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.fenverex.delvvapp.R;

public class Utils {

    /**
     * Inside each set the scale-up starts after 1000 ms and the scale-down after 1500 ms. Each
     * cycle therefore idles for a second before pulsing, and the durations come from the animation
     * resources.
     */
    public static void doThrobber(final View btn, final Context c){
		Animation anim1 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaleup_slow);
		Animation anim2 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaledown_slow);
		anim1.setStartOffset(1000L);
		anim2.setStartOffset(1500L);

		// Passing true makes both children share the set's interpolator.
		final AnimationSet as = new AnimationSet(true);
		as.addAnimation(anim1);
		as.addAnimation(anim2);
		as.setAnimationListener(new Animation.AnimationListener(){

			// restart the pulse each time it ends
			@Override
			public void onAnimationEnd(Animation arg0) {
				// A new set is built on every end instead of reusing the first one, and passing
				// this to it keeps the loop going cycle after cycle.
				Animation anim1 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaleup_slow);
				Animation anim2 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaledown_slow);
				anim1.setStartOffset(1000L);
				anim2.setStartOffset(1500L);

				AnimationSet as2 = new AnimationSet(true);
				as2.addAnimation(anim1);
				as2.addAnimation(anim2);
				as2.setAnimationListener(this);
				btn.startAnimation(as2);
			};

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			
		});
		btn.startAnimation(as);
	};
	
	/**
	 * Behaves identically to doThrobber: it uses the same two resources and the same 1000 ms and
	 * 1500 ms offsets, and restarts in the same way.
	 */
	public static void doBigThrobber(final View btn, final Context c){
		Animation anim1 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaleup_slow);
		Animation anim2 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaledown_slow);
		anim1.setStartOffset(1000L);
		anim2.setStartOffset(1500L);

		final AnimationSet as = new AnimationSet(true);
		as.addAnimation(anim1);
		as.addAnimation(anim2);
		as.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				// As in doThrobber, a fresh set carrying this listener is started on each end, so
				// the pulse keeps repeating.
				Animation anim1 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaleup_slow);
				Animation anim2 = AnimationUtils.loadAnimation(c.getApplicationContext(), R.anim.scaledown_slow);
				anim1.setStartOffset(1000L);
				anim2.setStartOffset(1500L);
				AnimationSet as2 = new AnimationSet(true);
				as2.addAnimation(anim1);
				as2.addAnimation(anim2);
				as2.setAnimationListener(this);
				btn.startAnimation(as2);
			};

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			
		});
		btn.startAnimation(as);
	};
}
