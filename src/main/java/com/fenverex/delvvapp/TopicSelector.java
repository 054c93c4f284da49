/*
 * Shows a two-column staggered grid of topics, filtered by a search box, and requires at least
 * five picks before Next moves on to RegisterScreen. Each tap toggles the topic's selection in the
 * adapter, plays a pulse on the tile, and refreshes the instruction text and the Next button
 * styling. The adapter calls back onDataPopulated once its data is loaded, and a new intent
 * carrying syncdone repopulates it while nothing is selected. On Next, the selected topics go into
 * the shared FenverexGlobals, Mixpanel events are tracked, and the registration screen is started.
 * The background picture is decoded from assets with power-of-two downsampling to limit memory.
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
import android.widget.Toast;

import com.fenverex.common.Utils;
import com.fenverex.delvvapp.onboarding.RegisterScreen;
import com.fenverex.lockscreen.RecyclerItemClickListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicSelector extends FenverexActivityLight implements  TopicListRecyclerViewAdapter.OnDataPopulated {

    private TopicListRecyclerViewAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView next, instructions;
    private EditText mEditText;
    /**
     * Largest width or height, in pixels, that decodeFile accepts before it starts downsampling;
     * either side above this triggers a sample size of 2 or more.
     */
    private static int IMAGE_MAX_SIZE = 1024;

    private ImageView mImageView;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // On a touch-down outside the focused search field, the field loses focus and the soft
        // keyboard is hidden, using the content view's window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mEditText.isFocused()) {
                Rect outRect = new Rect();
                mEditText.getGlobalVisibleRect(outRect);
                // The raw touch point and the field's global visible rect are both in window-level
                // coordinates, so a tap anywhere outside the field passes this test.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    mEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(),
                            0);
                    // With an empty search box the touch is consumed here, so the tap only
                    // dismisses the keyboard and does not also toggle a tile; with text typed, it
                    // falls through to normal dispatch.
                    if ( mEditText.getText().toString().length() == 0 ) return true;
                }
            }
        }

        return super.dispatchTouchEvent( event );
    }

    /**
     * Picks one of three messages from the adapter's selection count, with the same five-topic
     * threshold as Next; for example, 3 selected gives "Please select 2 more topics".
     */
    public void updateInstructionText() {
        Log.d("TopicSelector", mAdapter.getNumSelected() + " items selected");
        if (mAdapter.getNumSelected() == 0) {
            instructions.setText("Please select 5 topics to get started");
        } else if (mAdapter.getNumSelected() < 5) {
            instructions.setText("Please select " + (5 - mAdapter.getNumSelected()) + " more topics");
        } else {
            instructions.setText("Press Next when finished!");
        }
    }


    /** Called on initial data population. */
    public void onDataPopulated() {
        Log.d("TopicSelector", "onDataPopulated() called");

        // Scale and scaledown are combined into one set sharing a single interpolator, with
        // scaledown starting 100 ms later, to form the pulse used on the Next button.
        AnimationSet as = new AnimationSet(true);
        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.scale);
        Animation a2 = AnimationUtils.loadAnimation(this, R.anim.scaledown);
        a2.setStartOffset(100);
        as.addAnimation(a1);
        as.addAnimation(a2);

        // Acts only when the adapter arrives with topics already selected (suggested ones); with
        // none selected, the instruction text and Next button keep their current state.
        if ( mAdapter.getNumSelected() > 0 ) {
            Log.d("TopicSelector", "Fixing instruction text");
            instructions.setText("We have some suggested topics for you.\nYou may add or remove items, then press Next.");
            // Forces a rebind and relayout so the preselected tiles show their state, then scrolls
            // back to the first item.
            mAdapter.notifyDataSetChanged();
            mRecyclerView.invalidate();
            mRecyclerView.requestLayout();
            mRecyclerView.scrollToPosition(0);

            // More than 4 means at least five, matching the check in the tap handler: the button
            // turns white on a rounded background tinted blue by MULTIPLY and starts the throbber.
            if (mAdapter.getNumSelected() > 4) {
                int blue = this.getResources().getColor(R.color.delvvblue);
                next.setTextColor(Color.WHITE);
                next.setBackgroundResource(R.drawable.rounded_corners_tight);
                next.getBackground().setColorFilter(blue, PorterDuff.Mode.MULTIPLY);
                next.clearAnimation();
                Utils.doBigThrobber(next, this);
            } else {
                next.setTextColor(Color.parseColor("#AAAAAA"));
                // The color filter is cleared before the background is removed; the null check
                // covers a background already set to none by an earlier pass.
                if ( next.getBackground() != null ) next.getBackground().clearColorFilter();
                next.setBackgroundResource(0);
                next.clearAnimation();
                next.startAnimation(as);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("TopicSelector", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see these extras rather than the ones the activity
        // was first started with.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if ( extras.containsKey("syncdone") ) {
                boolean syncdone = extras.getBoolean("syncdone", false);
                // Repopulates only when the sync finished and the user has no selection yet, so
                // topics the user already picked are not wiped by new data.
                if (syncdone && mAdapter.getNumSelected() == 0) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.repopulate();
                            mRecyclerView.invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Decodes "<namepart>.jpg" from assets in two passes: the first reads only the dimensions, and
     * the second decodes pixels at the computed sample size. Exceptions in either pass are printed
     * and swallowed, so the result is null if the asset cannot be opened or decoded.
     */
    private static Bitmap decodeFile(Context c, String namepart){
        AssetManager assetManager = c.getResources().getAssets();
        Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try{
            InputStream is = new BufferedInputStream(assetManager.open(namepart + ".jpg"));
            BitmapFactory.decodeStream( is,null,o);
            is.close();
        }
        catch(Exception e){e.printStackTrace();}

        //Find the correct scale value. It should be the power of 2.
        int scale = 1;
        // The sample size is 2 raised to ceil(log2(largest side / 1024)). For example, 3000x2000
        // gives log2(2.93) ≈ 1.55, which rounds up to 2, so the scale is 4 and the image decodes
        // to about 750x500. A 2048 side gives exactly 1, so the scale is 2 and the result is 1024.
        if(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE){
            scale=(int)Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE /
                    (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        // Decode with inSampleSize
        o = new BitmapFactory.Options();
        o.inSampleSize = scale;
        // Purgeable and input-shareable let the system reclaim the pixel data. RGB_565 stores 2
        // bytes per pixel with no alpha channel, half of ARGB_8888.
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inPreferredConfig = Bitmap.Config.RGB_565;

        try{
            InputStream is = new BufferedInputStream(assetManager.open(namepart + ".jpg"));
            b = BitmapFactory.decodeStream(is, null, o);
            is.close();
        }
        catch(Exception e){e.printStackTrace();}

        return b;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getAssetImage(Context context, String filename) throws IOException {

        Bitmap bitmap = decodeFile(context, filename);

        return new BitmapDrawable(context.getResources(), bitmap);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_selector);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.hide();

        mImageView = (ImageView)findViewById(R.id.topic_background);
        try {
            // The background is drawn at half opacity, and any failure loading it is ignored, so
            // the screen still opens without it.
            Drawable bg = getAssetImage(this, "ob_golden_gate_shutterstock");
            mImageView.setImageDrawable(bg);
            mImageView.setAlpha(0.5f);
        } catch (Exception e1) {
        }

        // ** RECYCLER VIEW LIST STUFF **
        mRecyclerView = (RecyclerView) findViewById(R.id.topic_list);
        // Tells the RecyclerView that its own size does not change with adapter content, so data
        // changes do not force it to re-measure itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode( View.OVER_SCROLL_NEVER );

        next = (TextView) findViewById(R.id.topic_next);
        instructions = (TextView) findViewById(R.id.topic_instructions);

        mAdapter = new TopicListRecyclerViewAdapter();
        // Registers this activity for the onDataPopulated callback before the adapter is attached
        // to the list.
        mAdapter.setOnDataPopulated(this);
        mEditText = (EditText) findViewById(R.id.topic_search_et);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text replaces the filter, and clearing the box flushes it,
                // restoring the unfiltered list.
                if (s.length() > 0 ) {
                    mAdapter.setFilter(s.toString());
                } else {
                    mAdapter.flushFilter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Animate changes in data
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Lets child views draw outside their bounds, so a tile scaled by the pulse animation is
        // not cut off at its edges.
        mRecyclerView.setClipChildren(false);

        // Pulse animation played on a selected item
        final AnimationSet as = new AnimationSet(true);
        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.scale);
        Animation a2 = AnimationUtils.loadAnimation(this, R.anim.scaledown);
        a2.setStartOffset(100);
        as.addAnimation(a1);
        as.addAnimation(a2);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                Log.d("RecyclerItemClickListener", "Clicked on position " + pos);
                boolean selected;
                // Inverts the tile's current selection state; the topic is fetched only for the
                // log line below.
                if ( mAdapter.getSelected(pos) ) {
                    selected = false;
                } else {
                    selected = true;
                }
                Topic t = mAdapter.getItem(pos);
                mAdapter.setSelected(pos, selected);
                // Expects every tile layout to contain an innertext TextView, which is what the
                // pulse animates.
                TextView tv = ((TextView)view.findViewById(R.id.innertext));
                tv.clearAnimation();
                tv.startAnimation(as);

                Log.d("TopicSelector", "Topic: "+t.id+","+t.name);
                updateInstructionText();

                // Same threshold and styling as onDataPopulated: at five or more picks Next turns
                // blue and throbs, and below that it is grey with no background and gets one
                // pulse.
                if (mAdapter.getNumSelected() > 4) {
                    int blue = getResources().getColor(R.color.delvvblue);
                    next.setTextColor(Color.WHITE);
                    next.setBackgroundResource(R.drawable.rounded_corners_tight);
                    next.getBackground().setColorFilter(blue, PorterDuff.Mode.MULTIPLY);
                    next.clearAnimation();
                    Utils.doBigThrobber(next, TopicSelector.this);
                } else {
                    next.setTextColor(Color.parseColor("#AAAAAA"));
                    if ( next.getBackground() != null ) next.getBackground().clearColorFilter();
                    next.setBackgroundResource(0);
                    next.clearAnimation();
                    next.startAnimation(as);
                }
            }
        }));


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flushes the search filter first, so the count and the loop below run with no
                // filter applied.
                mAdapter.flushFilter();
                if (mAdapter.getNumSelected() > 4) {

                    FenverexGlobals globals = FenverexGlobals.getInstance();
                    ArrayList<Topic> selectedList = new ArrayList<Topic>();
                    // Collects every selected topic in adapter order and tracks one Subscribe
                    // event for each, with page, action, type and topic_name properties. A
                    // JSONException is printed, and the event is still sent with whatever
                    // properties were set.
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        boolean selected = mAdapter.getSelected(i);
                        if (selected) {
                            Topic selectedTopic = mAdapter.getItem(i);
                            selectedList.add(selectedTopic);

                            // Write MixPanel event (subscribe to topic)
                            Log.d("TOPIC SUB CHECK", "TSelector - Subscribe to "+selectedTopic.name);
                            JSONObject itemProps = new JSONObject();

                            try {
                                itemProps.put("page", "onBoarding");
                                itemProps.put("action", "add");
                                itemProps.put("type", "topic");
                                itemProps.put("topic_name", selectedTopic.name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Send MixPanel event
                            globals.mMixpanel.track("Subscribe", itemProps);

                        }
                    }
                    // Stores the picks in the shared singleton so they outlive this activity; any
                    // earlier list is replaced.
                    globals.initial_topics = selectedList;

                    // Write MixPanel event (finished topic selection)
                    Log.d("TOPIC SUB CHECK", "OB_TopicSelectDone - landed");
                    // Tracks the completion event with an empty property object after all the
                    // per-topic events.
                    JSONObject o = new JSONObject();
                    // Send MixPanel event
                    globals.mMixpanel.track("OB_TopicSelectDone", o);

                    Intent intent = new Intent(getApplicationContext(), RegisterScreen.class);
                    // This activity is not finished here, so going back returns to the grid with
                    // its selections intact.
                    startActivity(intent);

                } else {
                    // Shows the same shortfall as the instruction text; for example, 2 selected
                    // gives "You need to select 3 more topics".
                    Toast.makeText(TopicSelector.this, "You need to select " + (5-mAdapter.getNumSelected()) + " more topics", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
