/*
 * Renders one page of a swipeable onboarding pager, chosen by the layout resource id given to
 * newInstance and kept in the saved state across recreation. When its view is built, the page
 * records the furthest stage reached in LocalPreferences, sets fonts and downsampled asset
 * backgrounds, and wires buttons that advance the host's pager or leave for a showcase screen. The
 * onboard2 page also starts a one-time data sync, and the onboard1 page cycles a fading slideshow.
 * The host must be a BaseSampleSwipeActivity, which can call showImage and hideImage to slide an
 * image in and out, with mImageIn tracking its state.
 */
package com.fenverex.delvvapp.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.LocalPreferences;
import com.fenverex.delvvapp.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class TestFragment extends Fragment {
	/**
	 * Bundle key under which onSaveInstanceState stores m_resourceID and onCreate reads it back.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";

	/**
	 * Layout to inflate; its index in TestFragmentAdapter.CONTENT is also used as the onboarding
	 * stage.
	 */
	private int m_resourceID;
    public View root;
    FenverexGlobals mpGlobals;
    /**
     * True after showImage has slid the image in; hideImage sets it back to false.
     */
    private boolean mImageIn = false;
    private ImageView m_iv = null;
    /**
     * Limit in pixels for the longer side of a decoded asset image in decodeFile.
     */
    private static int IMAGE_MAX_SIZE = 1024;
    Animation anim_out = null;

	/**
	 * The id is set on the field, not through arguments, so after the system recreates the
	 * fragment it comes only from the state restored in onCreate.
	 */
	public static TestFragment newInstance(int layout_id) {
		TestFragment fragment = new TestFragment();
		fragment.m_resourceID = layout_id;
		
		return fragment;
	}
	
	private static Bitmap decodeFile(Context ctx, String filename) {
	      //Decode image size
	      AssetManager assetManager = ctx.getResources().getAssets();
	      InputStream istr;
	      Bitmap bitmap = null;
	      BitmapFactory.Options o = new BitmapFactory.Options();
	      // The first pass decodes only the bounds, with no pixel allocation. If it fails, the
	      // bounds are not above the limit and scale stays 1.
	      o.inJustDecodeBounds = true;
	      try {
	         istr = new BufferedInputStream(assetManager.open(filename + ".jpg"));
	         BitmapFactory.decodeStream(istr, null, o);
	         istr.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	     
	      // Downsample by a power of two so the larger side fits IMAGE_MAX_SIZE
	      int scale = 1;
	      if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	         // This is the smallest power of two that brings the longer side to the limit or
	         // below. For a 3000 px side: 1024/3000 ≈ 0.341, log(0.341)/log(0.5) ≈ 1.55, ceil
	         // gives 2, scale is 4, and 3000/4 = 750.
	         scale = (int)Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / 
	            (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	      }
	      
	      BitmapFactory.Options o2 = new BitmapFactory.Options();
	      o2.inSampleSize = scale;
		  o2.inPurgeable = true;
		  o2.inInputShareable = true;
		  // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, at the cost of
		  // alpha.
		  o2.inPreferredConfig = Bitmap.Config.RGB_565;
	      try {
	         // The asset is opened again because the bounds pass consumed the first stream. If
	         // this pass fails, bitmap stays null.
	         istr = new BufferedInputStream(assetManager.open(filename + ".jpg"));
	         bitmap = BitmapFactory.decodeStream(istr, null, o2);
	         istr.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	      return bitmap;
	   }
	
	@SuppressWarnings("deprecation")
	public static Drawable getAssetImage(Context context, String filename) throws IOException {
		
		Bitmap bitmap = decodeFile(context,filename);
		// Passing resources lets the drawable scale the bitmap for the screen density.
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loaded once here and reused by every hideImage call.
		anim_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		
		
		// Restores the layout id after recreation, replacing the 0 left by the no-argument
		// constructor.
		if((savedInstanceState != null) 
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			m_resourceID = savedInstanceState.getInt(KEY_CONTENT);
		}
	}
	
	/**
	 * Acts only on an image that showImage has already found; the slide-down runs even if the
	 * image is already hidden.
	 */
	public void hideImage() {
		Log.d("Swipe", "hideImage called for " + m_resourceID);
		if (m_iv != null) {
			Log.d("Swipe", "attempting image hide");
			m_iv.startAnimation(anim_out);
			mImageIn = false;
		}
	}
	
	public void showImage() {
	
		// Does nothing before the view exists or while mImageIn is true, so a repeated call does
		// not replay the slide-up.
		if ((mImageIn == false) && (getView() != null)) {
			ImageView mImageView = (ImageView) getView().findViewById(R.id.imageView1);
			Log.d("Swipe", "Got imageview: " + mImageView); 
			
			if (mImageView != null) {
			
				Animation anim_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
				
				mImageView.startAnimation(anim_in);
				
				Log.d("Swipe", "mImageIn set to true for " + m_resourceID);
				mImageIn = true;
				m_iv = mImageView;
			}
			
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final BaseSampleSwipeActivity act;
		Log.d("TestFragment", "items: " + inflater + " " + container + " " + savedInstanceState);
		// indexOf boxes m_resourceID and returns -1 if the layout is not in CONTENT.
		List<Integer> int_array = Arrays.asList(TestFragmentAdapter.CONTENT);
		int pos = int_array.indexOf(m_resourceID);
		// Defaults to 0 when nothing is stored. The stage only moves forward: with 2 stored, pos 1
		// leaves 2 and pos 3 stores 3, while pos -1 is never stored.
		int highest_pos = LocalPreferences.getOnboardingStage(getActivity().getApplicationContext(), 0);
		
		Log.d("Onboard", "Pos/highest " + pos + "/" + highest_pos);
		
		//Store the highest onboarding stage.
		if (pos > highest_pos) {
			Log.d("Onboard", "Setting stage to " + pos);
			LocalPreferences.setOnboardingStage(getActivity().getApplicationContext(), pos);
		}
		
		// No parent is given, so the root element's layout params are not applied against a
		// container.
		root = inflater.inflate(m_resourceID, null);
		
		Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(),
                "HelveticaNeue-Light.otf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(),
                "HelveticaNeue-UltraLight.otf");
		
        // Any other host activity makes this cast throw ClassCastException.
        act = (BaseSampleSwipeActivity) getActivity();
        
		// Null on layouts without this button, so it is checked before wiring below.
		Button btn = (Button) root.findViewById(R.id.toRegistrationButton);
		
		final Activity activity;
		activity = getActivity();
		
		if (activity != null) {
			// One catch covers all three background loads, so a failed decode leaves the page
			// without a background instead of crashing; getAssetImage declares IOException.
			try {
				// Onboarding2 image formatting
				if (m_resourceID == R.layout.onboard2) {
					Log.d("TestFragment", "Rendering onboard2");
	
					View mFrame = root.findViewById(R.id.ob2_frame);
					int currentapiVersion = Build.VERSION.SDK_INT;
					// setBackground exists only from API 16 (Jelly Bean); older devices use the
					// deprecated setBackgroundDrawable.
					if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN) {
						mFrame.setBackgroundDrawable(getAssetImage(activity, "ob_golden_gate_shutterstock"));
					} else {
						mFrame.setBackground(getAssetImage(activity, "ob_golden_gate_shutterstock"));
					}
				}
				
				// Onboarding3 image formatting
				if (m_resourceID == R.layout.onboard3) {
					Log.d("TestFragment", "Rendering onboard3");
	
					View mFrame = root.findViewById(R.id.frame_ob3);
					int currentapiVersion = Build.VERSION.SDK_INT;
					if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN) {
						mFrame.setBackgroundDrawable(getAssetImage(activity, "ob_golden_gate_shutterstock"));
					} else {
						mFrame.setBackground(getAssetImage(activity, "ob_golden_gate_shutterstock"));
					}
				}
				
				// Onboarding4 image formatting
				if (m_resourceID == R.layout.onboard4) {
					Log.d("TestFragment", "Rendering onboard4");
	
					View mFrame = root.findViewById(R.id.frame_ob4);
					int currentapiVersion = Build.VERSION.SDK_INT;
					if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN) {
						mFrame.setBackgroundDrawable(getAssetImage(activity, "ob_golden_gate_shutterstock"));
					} else {
						mFrame.setBackground(getAssetImage(activity, "ob_golden_gate_shutterstock"));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Enables swiping first, then advances the pager by one page from the current
					// item.
					act.mPager.setPagingEnabled(true);
					Log.d("Onboard", "act set to true, get: " + act.mPager.getCurrentItem());
					
					int cur_item = act.mPager.getCurrentItem();
					act.mPager.setCurrentItem(cur_item +1);
				}
			});
		}
		
		Button btn_finish = (Button) root.findViewById(R.id.ob_btnFinish);
		if (btn_finish != null) {
			btn_finish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// finish only schedules destruction, so getActivity() below still returns the
					// activity. The target class is picked by indexing showcase_variants with the
					// user's variant.
					getActivity().finish();
					Intent intent = new Intent(getActivity(),
							FenverexGlobals.showcase_variants[FenverexGlobals.getInstance().user_variant]);
					startActivity(intent);
				}
			});
		}
		
		// Onboarding2 Fonts
		if (m_resourceID == R.layout.onboard2) {
			TextView title = (TextView) root.findViewById(R.id.ob2_title_text_1);
			TextView title2 = (TextView) root.findViewById(R.id.ob2_title_text_2);
			TextView msg_header = (TextView) root.findViewById(R.id.ob2_message_header_text);
			TextView msg = (TextView) root.findViewById(R.id.ob2_message_text);
			
			title.setTypeface(tf2, Typeface.BOLD);
			title2.setTypeface(tf2, Typeface.BOLD);
			msg_header.setTypeface(tf1, Typeface.BOLD);
			msg.setTypeface(tf2, Typeface.BOLD);
			
			//Trigger the sync manager once: 0 = not started, 1 = in progress, 2 = complete
			getActivity().getApplicationContext();

			// Setting state 1 before the call means a page recreated during loading skips the
			// load; the callback sets 2 when loading finishes.
			if (FenverexGlobals.getInstance().sync_state == 0) {
				FenverexGlobals.getInstance().sync_state = 1;
				
				FenverexGlobals.getInstance().sync.loadSyncData(getActivity(), true, new Runnable() {
					public void run() {
						FenverexGlobals.getInstance().sync_state = 2;
					}
				});
			}
		}
		// Onboarding3 Fonts
		if (m_resourceID == R.layout.onboard3) {
			
			TextView title = (TextView) root.findViewById(R.id.ob3_title_text_1);
			TextView title2 = (TextView) root.findViewById(R.id.ob3_title_text_2);
			TextView msg_header = (TextView) root.findViewById(R.id.ob3_message_header_text);
			TextView msg = (TextView) root.findViewById(R.id.ob3_message_text);
			
			title.setTypeface(tf2, Typeface.BOLD);
			title2.setTypeface(tf2, Typeface.BOLD);
			msg_header.setTypeface(tf1, Typeface.BOLD);
			msg.setTypeface(tf2, Typeface.BOLD);
			
		}
		// Onboarding4 Fonts
		if (m_resourceID == R.layout.onboard4) {
			
			TextView title = (TextView) root.findViewById(R.id.ob4_title_text_1);
			TextView title2 = (TextView) root.findViewById(R.id.ob4_title_text_2);
			TextView msg_header = (TextView) root.findViewById(R.id.ob4_message_header_text);
			TextView msg = (TextView) root.findViewById(R.id.ob4_message_text);
			
			title.setTypeface(tf2, Typeface.BOLD);
			title2.setTypeface(tf2, Typeface.BOLD);
			msg_header.setTypeface(tf1, Typeface.BOLD);
			msg.setTypeface(tf2, Typeface.BOLD);
			
		}
		// Onboarding1 Images, Animations, and other Views
		if (m_resourceID == R.layout.onboard1) {
			ImageView im_view = (ImageView) root.findViewById(R.id.ob_home_image_switch);
			// These three drawables are cycled in order from index 0, and forever makes the
			// slideshow loop without end.
			int images[] = {R.drawable.ob_golden_gate_shutterstock_clipped, R.drawable.ob_food_shutterstock, R.drawable.ob_walkingppl_shutterstock};
			animate(im_view, images, 0, true);
			
			((BaseSampleSwipeActivity) getActivity()).mPager.setPagingEnabled(true);
			
			TextView tv = (TextView) root.findViewById(R.id.myTopicsHeader);
			// Both views must exist in onboard1, or setTypeface throws NullPointerException.
			tv.setTypeface(tf2, Typeface.BOLD);
			TextView tv1 = (TextView) root.findViewById(R.id.textView2);
			tv1.setTypeface(tf2, Typeface.BOLD);
		}
		
		return root;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a recreated fragment would inflate layout id 0.
		outState.putInt(KEY_CONTENT, m_resourceID);
	}

	private void animate(final ImageView imageView, final int images[], final int imageIndex, final boolean forever) {

		//imageView <-- The View which displays the images
		//images[] <-- Holds R references to the images to display
		//imageIndex <-- index of the first image to show in images[]
		//forever <-- If equals true then after the last image it starts all over again with the first image resulting in an infinite loop.

		int fadeInDuration = 1000; // Configure time values here
		// The fade-in runs from 0 to 1000 ms and the fade-out starts at the 2000 ms offset and
		// ends at 4000 ms, so each image is fully shown for about a second.
		int fadeOutDuration = 2000;
		int timeOn = 2000;

		imageView.setVisibility(View.INVISIBLE);    //Visible or invisible by default - this will apply when the animation ends
		// imageIndex must be a valid index into a non-empty images array, or this throws.
		imageView.setImageResource(images[imageIndex]);

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(fadeInDuration);

		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(timeOn);
		fadeOut.setDuration(fadeOutDuration);

		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		animation.setRepeatCount(1);
		// setAnimation starts the set when the view is next drawn, unlike startAnimation, which
		// starts it at once.
		imageView.setAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The next step starts from the end callback after the previous call has returned,
				// so looping does not deepen the call stack. With forever false, the slideshow
				// stops after the last image.
				if (images.length - 1 > imageIndex) {
					animate(imageView, images, imageIndex + 1,forever); //Calls itself until it gets to the end of the array
				}
				else {
					if(forever == true) {
						animate(imageView, images, 0,forever);  //Calls itself to start the animation all over again in a loop if forever = true
					}
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}
}
