/*
 * Screen where the user picks extra topics to follow from a two-column staggered grid that a
 * search field can filter. Tapping a card flips its selection in TopicListRecyclerViewAdapter,
 * updates selectedList, animates the card and the Done button and sends a Subscribe event to
 * Mixpanel. selectedList starts from the topics the adapter already marks as selected once its
 * data arrives. Done stores the list in FenverexGlobals, builds a name:id string from it, opens
 * HomeFragmentPagerActivity with that string when it is not empty, and then finishes.
 */
package com.fenverex.delvvapp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverex.lockscreen.RecyclerItemClickListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicAdder extends FenverexActivityLight {   
	private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private EditText mEditText;
    private ImageView mImageView;
    /**
     * Topics currently chosen: filled from the adapter's preselected entries, grown and shrunk by
     * taps, and handed to the globals on Done.
     */
    private ArrayList<Topic> selectedList = new ArrayList<Topic>();  
    
    /**
     * Only a press made while the search field has focus is checked, by comparing the field's
     * on-screen rectangle with the raw screen coordinates of the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) { 
        View v = mEditText;
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.isFocused()) {

            Rect outRect = new Rect();
            v.getGlobalVisibleRect(outRect);

            // Touch outside the search field: drop focus and hide the keyboard
            if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
            	v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                // With an empty search field the outside press is consumed, so it only dismisses
                // the keyboard and does not reach the view underneath; with text in the field the
                // press also passes on.
                if (mEditText.getText().toString().length() == 0)
                	return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Longest side, in pixels, that a decoded asset image may have before sampling is applied.
     */
    private static int IMAGE_MAX_SIZE = 1024;
    /**
     * Loads fname plus .jpg from the assets in two passes: the first reads only the dimensions and
     * the second decodes at the computed sample size. Each pass opens its own stream because the
     * first one is consumed. Errors are printed, and the method can then return null.
     */
    private static Bitmap decodeFile(Context context, String fname) {
		Bitmap b = null;  
	    // Decode image size
		AssetManager assets = context.getResources().getAssets();
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    try {
		    InputStream buffer = new BufferedInputStream(assets.open(fname + ".jpg"));
			BitmapFactory.decodeStream(buffer, null, o);
			buffer.close();
	    } catch (Exception e){
	    	e.printStackTrace();
	    }

	    int scale = 1;
	    // Picks the smallest power of two that brings the longest side to 1024 or less: for a
	    // 3000x2000 image, 1024/3000 is about 0.341, log base 0.5 of that is about 1.55, ceil
	    // gives 2 and scale is 4, so it decodes at 750x500. Images up to 1024 on both sides keep
	    // scale 1.
	    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
	    	scale = (int)Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))); 

	    // Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    o2.inPurgeable = true;
	    o2.inInputShareable = true;
	    // RGB_565 uses two bytes per pixel instead of four, which suits an opaque JPEG background.
	    o2.inPreferredConfig = Bitmap.Config.RGB_565;
	    try {
		    InputStream buffer = new BufferedInputStream(assets.open(fname + ".jpg"));
		    b = BitmapFactory.decodeStream(buffer, null, o2);
		    buffer.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

		return b;
	}
	
	/**
	 * Wraps the decoded bitmap so an ImageView can use it as a drawable; filename is given without
	 * the .jpg suffix.
	 */
	public static Drawable getAssetImage(Context context, String filename) throws IOException {
		Bitmap bitmap = decodeFile(context, filename);
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {		 
		super.onCreate(savedInstanceState);		    
		setContentView(R.layout.topic_selector);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			getActionBar().hide();
	    
		mImageView = (ImageView)findViewById(R.id.topic_background);
		try {
			// The background is shown half transparent, and any failure while loading it is
			// swallowed so the screen shows without it.
			Drawable bg = getAssetImage(this, "ob_golden_gate_shutterstock");
			mImageView.setImageDrawable(bg);
			mImageView.setAlpha(0.5f);
		} catch (Exception e) {}
        
		//this will improve performance if you know that changes in content do not change the layout size
		//of the RecyclerView
		mRecyclerView = (RecyclerView) findViewById(R.id.topic_list);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
		
		mAdapter = new TopicListRecyclerViewAdapter();
        mEditText = (EditText)findViewById(R.id.topic_search_et);
        mEditText.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		         // Any text narrows the list through setFilter, and clearing the field calls
		         // flushFilter instead.
		         if (s.length() > 0)
		        	 ((TopicListRecyclerViewAdapter)mAdapter).setFilter(s.toString());
		         else
		        	 ((TopicListRecyclerViewAdapter)mAdapter).flushFilter();
		    }
		});
		
		//first check if any already selected, once the adapter has its topics
		((TopicListRecyclerViewAdapter)mAdapter).setOnDataPopulated(new TopicListRecyclerViewAdapter.OnDataPopulated() {
			// Runs when the adapter reports its data, copying every topic it already marks as
			// selected into selectedList so that later taps add to and remove from that starting
			// set.
			public void onDataPopulated() {
		for (int i = 0; i < mAdapter.getItemCount(); ++i) {
			boolean selected = ((TopicListRecyclerViewAdapter)mAdapter).getSelected(i);
	        if (selected)
	        	selectedList.add(((TopicListRecyclerViewAdapter)mAdapter).getItem(i));
		}
			}
		});
        
        mRecyclerView.setAdapter(mAdapter);
        
        // Two columns laid out vertically, with cards of varying height.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setClipChildren(false);
        
        final TextView next = (TextView)findViewById(R.id.topic_next);
        TextView instructions = (TextView)findViewById(R.id.topic_instructions);
        // A scale-up followed by a scale-down 100 ms later, replayed on a tapped card and on the
        // Done button as feedback.
        final AnimationSet as = new AnimationSet(true);
        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.scale);
        Animation a2 = AnimationUtils.loadAnimation(this, R.anim.scaledown);
        a2.setStartOffset(100);
        as.addAnimation(a1);
        as.addAnimation(a2);
        instructions.setText("Please select additional topics to follow.");
        next.setText("Done"); 
	       
        int blue = getResources().getColor(R.color.delvvblue);
        next.setTextColor(Color.WHITE);
        next.setBackgroundResource(R.drawable.rounded_corners_tight);
        next.getBackground().setColorFilter(blue, PorterDuff.Mode.MULTIPLY);

		mRecyclerView.addOnItemTouchListener(
		        new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
		            @Override public void onItemClick(View view, int position) {
		                Log.d("RecyclerItemClickListener", "Clicked on position " + position);
		                
		            	// The new state is the inverse of the adapter's current one, so each tap
		            	// toggles the card.
		            	final boolean selected = !((TopicListRecyclerViewAdapter)mAdapter).getSelected(position);
		            	Topic t=((TopicListRecyclerViewAdapter)mAdapter).getItem(position);
		            	((TopicListRecyclerViewAdapter)mAdapter).setSelected(position, selected);
		            	final TextView tv = (TextView)view.findViewById(R.id.innertext);
		            	tv.clearAnimation();
		            	tv.startAnimation(as);
	            		if (selected) {
	            			selectedList.add(t);
	            			FenverexGlobals globals = FenverexGlobals.getInstance();
	            			Log.d("TOPIC SUB CHECK", "TopicAdder - add " + t.name);
	            		    JSONObject itemProps = new JSONObject();
	            		    try {
								itemProps.put("page", "topicAdder");
								itemProps.put("action", "add");
		            		    itemProps.put("type", "topic");
		            		    itemProps.put("topic_name", t.name);
	            			} catch (JSONException e) {
	            				e.printStackTrace();
	            			}
	            		    globals.mMixpanel.track("Subscribe", itemProps);
	            		}
	            		else {
	            			// remove finds the entry through Topic.equals, matching on name and id
	            			// rather than on object identity.
	            			selectedList.remove(t);
	            			FenverexGlobals globals = FenverexGlobals.getInstance();
	            			Log.d("TOPIC SUB CHECK", "TopicAdder - remove " + t.name);
	            			JSONObject itemProps = new JSONObject();
	            		    try {
								itemProps.put("page", "topicAdder");
								itemProps.put("action", "remove");
								itemProps.put("type", "topic");
								itemProps.put("topic_name", t.name);
	            			} catch (JSONException e) {
	            				e.printStackTrace();
	            			}
	            		    globals.mMixpanel.track("Subscribe", itemProps);
	            		}
            			Log.d("TopicSelector", "Topic: " + t.id +"," + t.name);
            			Log.d("TopicSelector", selectedList.size() + " items selected");
            			
            			// Done is restyled blue and pulsed on every tap, whether the tap added a
            			// topic or removed one.
            			int blue = getResources().getColor(R.color.delvvblue);
                        next.setTextColor(Color.WHITE);
                        next.setBackgroundResource(R.drawable.rounded_corners_tight);
                        next.getBackground().setColorFilter(blue, PorterDuff.Mode.MULTIPLY);
	            		next.clearAnimation();
		            	next.startAnimation(as);
		            }
		        })
		  );
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FenverexGlobals globals = FenverexGlobals.getInstance();
				// The globals receive this same list object, not a copy.
				globals.initial_topics = selectedList;
				Log.d("TOPIC SUB CHECK", "TopicAdder - Topic_Adder");
				JSONObject finishWith = new JSONObject();
				try {
					finishWith.put("action", "finishTopicAdder");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    globals.mMixpanel.track("Topic_Adder_Finish", finishWith);
				next.clearAnimation();
		    	next.startAnimation(as);
				// Joins topics that have non-empty names as name:id separated by semicolons; for
				// example, Art with id 3 and Food with id 7 give Art:3;Food:7.
				String s="";
				boolean first=true;
				
				if (globals.initial_topics != null)
					for (Topic t : globals.initial_topics) {
						if (t.name.length() > 0)  {
							if (!first)
								s+=";";
							s+=t.name+":"+t.id;
							first=false;
						}
					}
				// With nothing selected no new screen is started, but the activity still finishes.
				if (s.length() > 0) {
					Log.d("TopicAdder", "Topic_str: " + s);
					Intent ni = new Intent(TopicAdder.this, HomeFragmentPagerActivity.class);
					ni.putExtra("topics", s);
					startActivity(ni);
				}
				finish();
			}	
		});
    }
}
