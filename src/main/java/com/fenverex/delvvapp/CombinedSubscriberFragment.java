/*
 * Builds one of two tab layouts, chosen by a layout resource id. For the trending layout it adds
 * two child fragments, the first into a top frame and the second into a story list below. onStart
 * hooks that story list so that scrolling down collapses the top frame to zero height and coming
 * back to the very top grows it to 400 pixels again. Shared flags link the listeners:
 * topicViewShown holds the frame's state, animating makes touches be consumed while a resize runs,
 * and readyToAnimate gates new animations until a touch release or delayed post sets it again.
 * onDestroyView removes both children.
 */
package com.fenverex.delvvapp;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverex.delvvapp.views.SwipeRefreshLayout;

public class CombinedSubscriberFragment extends Fragment {
		
	/**
	 * Manager for the child transactions; null after a system re-creation until onCreateView takes
	 * it from getFragmentManager().
	 */
	FragmentManager fm = null;
	/**
	 * Layout resource id that selects which tab onCreateView inflates; 0 until set.
	 */
	int layout_int = 0;
	/**
	 * Only indexes 0 and 1 are ever used.
	 */
	Fragment[] FragmentArray;
	
	Animation slide_up, slide_down;
	/**
	 * True while the top frame is expanded; starting true lets the first downward scroll collapse
	 * it.
	 */
	Boolean topicViewShown = true;
	int startHeight = 0;
    /**
     * Cleared whenever an animation starts. It is set again by the next touch release and, after a
     * show, by a post 400 ms later.
     */
    boolean readyToAnimate = true;
    /**
     * True for 200 ms after an animation starts; while true, the touch listener consumes every
     * event on the list.
     */
    boolean animating = false;
	
	/**
	 * The constructor the system calls when it re-creates this fragment (after a rotation or a
	 * restore): onCreateView then takes the layout from the arguments, and the manager and children
	 * as they were restored.
	 */
	public CombinedSubscriberFragment() {
	}

	/**
	 * frags[0] fills trending_topics and frags[1] fills trending_stories, and both are indexed
	 * later. The layout is also kept in the arguments Bundle, for a re-created fragment.
	 */
	public CombinedSubscriberFragment(FragmentManager fm_in, int layout_in, Fragment... frags) {
		fm = fm_in;
		layout_int = layout_in;
		FragmentArray = frags;
		Bundle args = new Bundle();
		args.putInt("layout", layout_in);
		setArguments(args);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only the trending layout has the header frame and the children read below.
		if (layout_int != R.layout.trending_tab)
			return;
		
		// getView is usable here because onCreateView returned the inflated trending layout.
		final LinearLayout ttView = (LinearLayout) getView().findViewById(R.id.ttab_topFrame);
		
		//Fixed expanded height of ttView
		this.startHeight = 400;
		
        // Needs the second child's view to exist already, which means the transaction committed in
        // onCreateView has already executed.
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) FragmentArray[1].getView().findViewById(R.id.swipe_container);
        
        swipeLayout.setEnabled(false);  //Don't need this for Combined Subscriber View
		
        final ListView listView = (ListView) FragmentArray[1].getView().findViewById(R.id.infiniteScrollListView1);
        
        listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // On finger release the top check runs 200 ms later, against the list position at
		        // that time.
		        if (animating != true && event.getAction() == MotionEvent.ACTION_UP) {
		        	readyToAnimate = true;
		        	Handler h = new Handler();
		 			h.postDelayed(new Runnable() {
		 				public void run() {
		 					int index = listView.getFirstVisiblePosition();
						    View v = listView.getChildAt(0);
						    int top = (v == null) ? 0 : v.getTop();
							// True only when the first row sits exactly at the top edge. Example:
							// with the first row scrolled up 10 px, getTop() is -10 and nothing
							// happens. An empty list (null child) counts as at the top.
							if (top == 0 && index == 0 ) {
								if (topicViewShown == false) {
								Log.d("CombinedSubscriberFragment", "Showing topicView");
									// Grows the frame from 0 to 400 px over 200 ms; each step sets
									// LayoutParams.height and calls requestLayout so the frame is
									// measured again.
									ValueAnimator va = ValueAnimator.ofInt(0, startHeight );
									va.setDuration(200);
									va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
										@Override
										public void onAnimationUpdate(ValueAnimator animation) {
											Integer value = (Integer) animation.getAnimatedValue();
											ttView.getLayoutParams().height = value;
											ttView.requestLayout();
										}
									});
		 							va.start();
									readyToAnimate = false;
									animating = true;
		 							Handler h = new Handler();
		 			 				h.postDelayed(new Runnable() {
			 			 				public void run() {
			 			 					animating = false;
			 			 				}
		 			 			    }, 200);
		 			 				
		 			 				Handler h2 = new Handler();
			 			 			h2.postDelayed(new Runnable() {
				 			 			public void run() {
				 			 				readyToAnimate = true;
				 			 			}
			 			 			}, 400);
		 			 				
									topicViewShown = true;
								}
							}
		 				}
		 		    }, 200);
		 			// Returning true marks the event as consumed, so the list itself gets no touch
		 			// events while a resize is running.
		 			return animating == true ? true : false;
		        } else {
		        	return animating == true ? true : false;
		        }
			}
		});
        
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A second path to showing the frame: scrolling comes to rest at the top while new
				// animations are allowed. This animation lasts 500 ms, but animating is cleared
				// after 200 ms.
				if (scrollState == SCROLL_STATE_IDLE && readyToAnimate == true) {
					
					int index = listView.getFirstVisiblePosition();
				    View v = listView.getChildAt(0);
				    int top = (v == null) ? 0 : v.getTop();
					if (top == 0 && index == 0) {
						if (topicViewShown == false) {
							Log.d("CombinedSubscriberFragment", "Showing topicView");
								ValueAnimator va = ValueAnimator.ofInt(0, startHeight );
								va.setDuration(500);
								va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										Integer value = (Integer) animation.getAnimatedValue();
										ttView.getLayoutParams().height = value;
										ttView.requestLayout();
									}
								});
							va.start();
							readyToAnimate = false;
							animating = true;
							Handler h = new Handler();
			 				h.postDelayed(new Runnable() {
 			 					public void run() {
 			 						animating = false;
 			 					}
 			 			    }, 200);
 			 				
 			 				Handler h2 = new Handler();
			 			    h2.postDelayed(new Runnable() {
 			 					public void run() {
 			 						readyToAnimate = true;
 			 					}
 			 			    }, 400);
							
							topicViewShown = true;
						}
					}
				}
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
						
						if (readyToAnimate == true) {
							
							int index = view.getFirstVisiblePosition();
						    View v = view.getChildAt(0);
						    int top = (v == null) ? 0 : v.getTop();
							// Any negative top of the first visible child starts the collapse.
							// Example: scrolling the first row up by 1 px gives top -1 and
							// animates 400 to 0 px over 200 ms.
							if (top < 0 ) {
								if (topicViewShown == true) {
								Log.d("CombinedSubscriberFragment", "Hiding topicView");
									ValueAnimator va = ValueAnimator.ofInt(startHeight, 0);
									va.setDuration(200);
									va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
										@Override
										public void onAnimationUpdate(ValueAnimator animation) {
											Integer value = (Integer) animation.getAnimatedValue();
											ttView.getLayoutParams().height = value;
											ttView.requestLayout();
										}
									});
									va.start();
									
									// After a hide, readyToAnimate stays false until the next
									// touch release sets it, so later onScroll calls start no
									// further animation.
									readyToAnimate = false;
									
									animating = true;
									Handler h = new Handler();
					 				h.postDelayed(new Runnable() {
		 			 					public void run() {
		 			 						animating = false;
		 			 					}
		 			 			    }, 200);
		 			 				
		 			 				Handler h2 = new Handler();
				 			 			h2.postDelayed(new Runnable() {
	 			 					public void run() {
	 			 					}
	 			 			    }, 400);
									
									topicViewShown = false;
								}
							}
						}
					} 
			}); 
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View view = null;
		
		// A null manager means the system re-created this fragment through the empty constructor,
		// so the layout id comes back from the arguments Bundle.
		if (fm == null) {
			fm = getFragmentManager();
			layout_int = getArguments().getInt("layout");
		}
				
		Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf");
		Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-UltraLight.otf");
		
		// The topics tab only gets its header fonts; no child fragments are added for it.
		if (layout_int == R.layout.topics_tab) {
			view = inflater.inflate(R.layout.topics_tab, container, false);
			
			TextView hdr1 = (TextView) view.findViewById(R.id.fenverexRecHeader);
			TextView hdr2 = (TextView) view.findViewById(R.id.myTopicsHeader);
			
			hdr1.setTypeface(tf1);
			hdr2.setTypeface(tf1);
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.commitAllowingStateLoss();
			
			
		} else if (layout_int == R.layout.trending_tab) {
			view = inflater.inflate(R.layout.trending_tab, container, false);
			
			TextView hdr1 = (TextView) view.findViewById(R.id.fenverexTrendHeader);
			
			hdr1.setText("Trending Topics");
			hdr1.setTypeface(tf1);
			
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.ttab_topFrame);
			
			slide_up = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_up);
			slide_down = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_down);
			
			FragmentTransaction ft = fm.beginTransaction();
			// The children go into containers inside this fragment's view, through the manager
			// passed to the constructor. A re-created fragment finds them, restored there already.
			if (FragmentArray == null) {
				FragmentArray = new Fragment[] { fm.findFragmentById(R.id.trending_topics), fm.findFragmentById(R.id.trending_stories) };
			} else {
				// These container ids must exist in the inflated trending_tab view, since the
				// children are placed inside it.
				ft.add(R.id.trending_topics, FragmentArray[0]);
				ft.add(R.id.trending_stories, FragmentArray[1]);
			}
			// commitAllowingStateLoss does not throw if state was already saved; the transaction
			// runs later on the main thread, not before this method returns.
			ft.commitAllowingStateLoss();
			
		}
				
		return view;
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		try {
			// For a topics-tab instance the array may be null or empty; the resulting exception is
			// caught, so destroying the view still completes.
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(FragmentArray[0]);
			ft.remove(FragmentArray[1]);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}
}
