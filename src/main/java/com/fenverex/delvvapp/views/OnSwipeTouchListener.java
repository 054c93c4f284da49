/*
 * Drags a view horizontally under the finger and reports a left or right swipe once the finger has
 * travelled past a density-scaled distance. onTouch keeps the gesture state in the fields. A
 * touch-down records the start x and clears the flags, and moves translate the view. Up and cancel
 * animate the view back to zero and schedule a reset 200 ms later on the handler. Subclasses
 * override onSwipeLeft and onSwipeRight to react.
 */
package com.fenverex.delvvapp.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
	/**
	 * Raw screen x at touch-down; both the drag translation and the swipe distance are measured
	 * from it.
	 */
	private int _xDelta;
	/**
	 * Set while the return animation runs, so moves stop dragging the view and a second up does
	 * not start another animation.
	 */
	private boolean bouncing;
	/**
	 * Once either swipe flag is set, the swipe callbacks do not fire again and dragging stops
	 * until the next reset.
	 */
	private boolean swipingRight = false;
	private boolean swipingLeft = false;
	private boolean dragging;
	/**
	 * In dp; onTouch multiplies it by display density, so at density 3 it means 300 px.
	 */
	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
	private final GestureDetector gestureDetector;
	private Handler handler = new Handler();
	private Context context;
	
	public OnSwipeTouchListener (Context context) {
		super();
		this.context = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
		bouncing = false;
		dragging = false;
	}

	public void onSwipeLeft() { }
	public void onSwipeRight() { }
	/**
	 * Clears every gesture flag; called at each touch-down and by the delayed runnables after the
	 * 200 ms return animation.
	 */
	public void reset() { 
		swipingRight = false;
		swipingLeft = false;
		bouncing = false;
		dragging = false;
	}
	/**
	 * Returns true only for ACTION_UP; every other action falls through to the swipe check and
	 * returns false.
	 */
	public boolean onTouch(final View v, final MotionEvent event) {
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		
		// Masking strips the pointer index, so multi-touch down and up codes match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacksAndMessages(null); // the last gesture's pending reset must not land in this one
			_xDelta = X;
			reset();
			dragging = true;
			break;
		case MotionEvent.ACTION_UP:
			if (!swipingRight && !swipingLeft) {
				if (!bouncing) {
					// The view slides back to translationX 0 over 200 ms only when no swipe was
					// recognised; a swiped view stays where it was dragged.
					ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationX", 
							new float[] {v.getTranslationX(), 0});
					anim.setDuration(200);
					anim.start();
					bouncing = true;
				}
			}
			// The reset lands after the 200 ms animation; the next ACTION_DOWN removes it if it is
			// still pending.
			handler.postDelayed(new Runnable() {
				public void run() {
					reset();
					_xDelta = 0;
				}
			}, 200);
			
			// Returning here skips the swipe check below, so a release on its own never triggers a
			// swipe.
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swipingRight && !swipingLeft && !bouncing && dragging) {
				// Translation equals finger travel since touch-down: down at x 400 and a move to
				// 520 puts the view 120 px right.
				v.setTranslationX(X - _xDelta);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationX", 
					new float[] {v.getTranslationX(), 0});
			anim.setDuration(200);
			anim.start();
			// Cancel always animates back, even after a swipe; its reset then sets _xDelta to the
			// cancel x, so later measured travel starts at zero.
			bouncing = true;
			handler.postDelayed(new Runnable() {
				public void run() {
					reset();
					_xDelta = X;
				}
			}, 200);
			break;
		}
		
		v.invalidate();
		
		// At density 2 the threshold is 200 px; down at x 100 and a move to 350 gives 250, so
		// swipingRight is set and onSwipeRight runs once.
		if (!swipingRight && !swipingLeft && Math.abs(X - _xDelta) > SWIPE_DISTANCE_THRESHOLD * metrics.density) {
			if (X - _xDelta > 0) {
				swipingRight = true;
				onSwipeRight();
			} else {
				swipingLeft = true;
				onSwipeLeft();
			}
		}
		
		return false;
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_DISTANCE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();
			// A fling counts only if it is mostly horizontal, longer than 100 px between its down
			// and up points, and faster than 100 px per second sideways.
			if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
				if (distanceX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				result = true;
			}
			return result;
		}
	}
}
