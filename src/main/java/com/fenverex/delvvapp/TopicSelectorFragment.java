/*
 * Shows a two-column staggered grid of keyword topics loaded from the server: the "recommended"
 * list or the "trending" list, chosen by the "type" argument that one of the two factory methods
 * sets. onCreateView builds the RecyclerView, and onActivityCreated attaches the adapter, layout
 * manager and tap handler, then starts a background fetch that fills a keyword list. After the
 * next layout pass, the list is cut to the fully visible items and the parent container's height
 * is set to fit them. A tap that marks a topic selected plays a scale animation and, after a short
 * delay, passes the topic name to the host activity, which onAttach requires to implement
 * OnTopicSelectedListener. The fetch, removal and touch code share the mIsRefreshing flag, which
 * makes the grid swallow touches while items are replaced or resized.
 */
package com.fenverex.delvvapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenverex.lockscreen.RecyclerItemClickListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicSelectorFragment extends Fragment {
    static String TAG = "TopicSelectorFragment";

    /**
     * Topics tapped into the selected state in my-topics mode, including any the adapter marks
     * selected at start. This class only adds to it and reads its size for logging.
     */
    private ArrayList<Topic> selectedList = new ArrayList<Topic>();
    /**
     * Host activity, set in onAttach; it receives the name of each tapped topic.
     */
    OnTopicSelectedListener subscriptionListener;
    private RecyclerView mRecyclerView;
    private TopicListRecyclerViewAdapter mAdapter;
    private ImageView mImageView;
    public StaggeredGridLayoutManager mLayoutManager;
    /**
     * True from the start of a fetch until the grid has been trimmed and resized, and while a
     * tapped topic is being removed; the touch listener consumes every event while it is set.
     */
    boolean mIsRefreshing = false;
    /**
     * Set by populateDataTrending; it turns off selection toggling, subscribe tracking and delayed
     * removal in the tap handler, so trending taps only notify the listener.
     */
    boolean trending = false;

    /**
     * Tags the fragment with "my_topics_tab", which makes onActivityCreated load the recommended
     * keywords and lets taps subscribe and remove topics.
     */
    public static TopicSelectorFragment newInstanceTopics()
    {
        TopicSelectorFragment f = new TopicSelectorFragment();
        Bundle b = new Bundle();
        b.putString("type", "my_topics_tab");
        Log.d(TAG,"newInstance called");
        f.setArguments(b);

        return f;
    }
    /**
     * Tags the fragment with "trending_tab", which makes onActivityCreated load trending keywords
     * in notify-only mode.
     */
    public static TopicSelectorFragment newInstanceTrending()
    {
        TopicSelectorFragment f = new TopicSelectorFragment();
        Bundle b = new Bundle();
        b.putString("type", "trending_tab");
        Log.d(TAG,"newInstance called");
        f.setArguments(b);

        return f;
    }

    /**
     * Divides by the density scale densityDpi/160, and the int cast truncates the result: 300 px
     * at 480 dpi gives scale 3 and 100 dp, and 301 px gives 100.33, returned as 100.
     */
    public static int convertPixelsToDp(int px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }


    /**
     * Sizes the fragment's container so the grid shows everything from the top of its first child
     * to the bottom of child lastpos, plus a 10 px margin. lastpos is a child index among the
     * attached views, not an adapter position, and the container's layout params must be
     * LinearLayout params.
     */
    public void layoutHeight(int lastpos) {
        if (mRecyclerView != null && lastpos >= 0) {
            int[] locationTop = new int[2];
            int[] location = new int[2];

            // With no attached children (empty adapter or no layout yet), nothing is measured or
            // resized.
            if (mRecyclerView.getChildAt(0) != null) {
                mRecyclerView.getChildAt(0).getLocationOnScreen(locationTop);
                mRecyclerView.getChildAt(lastpos).getLocationOnScreen(location);
                int height = mRecyclerView.getChildAt(lastpos).getHeight();
                Log.d("TopicSelectorFragment", "mRecyclerView pos 0 item coordinates: " + locationTop[0] + "," + locationTop[1]);

                Log.d("TopicSelectorFragment", "mRecyclerView lastpos " + lastpos + " last item coordinates: " + location[0] + "," + location[1]);

                Log.d("TopicSelectorFragment", "mRecyclerView last item height in pixels: " + height);
                // Example: first item top at y=200, last item top at y=650 and 120 px tall gives
                // 650-200+120+10 = 580 px.
                int yheight = location[1] - locationTop[1] + height + 10;
                Log.d("TopicSelectorFragment", "mRecyclerView last item ypos in pixels: " + yheight);
                View root = getView();
                if (root != null) {
                    View holder = (View) root.getParent();
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.getLayoutParams();

                    lp.height = yheight;
                    Log.d("TopicSelectorFragment", "mRecyclerView calced height pixels: " + lp.height);
                    holder.setLayoutParams(lp);
                    holder.invalidate();
                }

            }
        }
    }

    /**
     * Sets mIsRefreshing, then fetches "get_suggested_keywords". The callback fills a fresh
     * keyword list with the first 8 entries of the response's "recommended" array, hands it to the
     * adapter, and trims and resizes the grid on the next layout pass.
     */
    private void populateDataRecommended()
    {


        mIsRefreshing = true;
        final List<String> keywords = new ArrayList<>();


        Log.d(TAG,"populateDataRecommended called");

        HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback()
        {

            @Override
            public void onPostExecute(String result)
            {
                try
                {
                    // On a connection error the list gets one empty keyword; the layout listener and
                    // the items below are set on this path too.
                    if (result.equals("CONNECTIONERROR"))
                    {
                        String s = "";
                        keywords.add(s);
                    }
                    else
                    {
                        Log.d(TAG,result);

                        ObjectMapper mapper = new ObjectMapper();
                        TypeReference<LinkedHashMap<String,Object>> typeRef = new TypeReference<LinkedHashMap<String,Object>>() {};
                        // readValue throws on malformed JSON, which sends control to the catch
                        // block. The LinkedHashMap keeps the response's key order.
                        LinkedHashMap<String,Object> map = mapper.readValue(result, typeRef);

                        List recommended = (List) map.get("recommended");

                        // Only the first 8 entries are kept, but the loop still walks the rest:
                        // with 12 entries, keywords gets indices 0 to 7.
                        int max = 8;
                        int pos = 0;
                        for (Object r : recommended)
                        {
                            if (pos < max) {
                                keywords.add((String) r);
                            }
                            pos++;
                        }
                    }

                }
                catch (Exception e){
                    String s = "There was a problem loading this data. Pull to refresh when your internet connection is available.";
                    keywords.add(s);
                }

                // The listener is registered before the items are set so that it sees the layout
                // pass that follows setItems.
                final ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removing itself on the first call makes the trim and resize run once per
                        // fetch. The isAlive check is needed because a ViewTreeObserver that is no
                        // longer alive throws when used.
                        if(vto.isAlive())
                        {
                            removeOnGlobalLayoutListener(vto,this);
                        }
                        if(mLayoutManager != null) {

                            // One position comes back per span, so the two-span grid gives two
                            // values and the larger one is the last fully visible item. Example:
                            // {5,6} gives lastpos 6, subList(0,7) keeps 7 items, and an 8-item
                            // list is cut to those 7.
                            int lastvisible[] = mLayoutManager.findLastCompletelyVisibleItemPositions(null);
                            int lastpos = Math.max(lastvisible[0], lastvisible[1]);

                            Log.d("TopicSelectorFragment", "Last visible items: " + lastvisible[0] + "," + lastvisible[1]);
                            List newlist = keywords.subList(0, lastpos + 1);

                            // keep only the items that are fully visible
                            if(newlist.size() < keywords.size())
                            {
                                mAdapter.setItems(newlist);
                            }

                            // The 100 ms delay lets the trimmed list lay out before layoutHeight
                            // measures it. Touches stay blocked until this runnable clears the
                            // flag.
                            Handler h = new Handler();
                            h.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The last adapter index serves as a child index here, which
                                    // matches because only fully visible items remain after the
                                    // trim.
                                    layoutHeight(mAdapter.getItemCount()-1);
                                    mIsRefreshing = false;
                                }
                            }, 100);


                        }
                    }
                });

                // Populate list items.
                Activity a = getActivity();
                // Items are set only while the fragment is attached to an activity; runOnUiThread
                // puts the adapter change on the main thread.
                if (a != null) {

                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setItems(keywords);
                        }
                    });
                }}
        });
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "get_suggested_keywords");
    }

    /**
     * Calls removeGlobalOnLayoutListener below API 16 (Jelly Bean), where the newer method does
     * not exist. The annotation silences the lint API-level check for the newer call.
     */
    @SuppressLint("NewApi")
    public static void removeOnGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            vto.removeGlobalOnLayoutListener(listener);
        } else {
            vto.removeOnGlobalLayoutListener(listener);
        }
    }


    /**
     * Same flow as populateDataRecommended, but it reads the "trending" key. Before fetching, it
     * switches the fragment and adapter into trending mode, so taps only notify the host.
     */
    private void populateDataTrending()
    {


        mIsRefreshing = true;
        final List<String> keywords = new ArrayList<>();


        Log.d(TAG,"populateDataTrending called");
        trending = true;
        mAdapter.useGoto = true;

        HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback()
        {

            @Override
            public void onPostExecute(String result)
            {
                try
                {
                    if (result.equals("CONNECTIONERROR"))
                    {
                        String s = "";
                        keywords.add(s);
                    }
                    else
                    {
                        Log.d(TAG,result);

                        ObjectMapper mapper = new ObjectMapper();
                        TypeReference<LinkedHashMap<String,Object>> typeRef = new TypeReference<LinkedHashMap<String,Object>>() {};
                        LinkedHashMap<String,Object> map = mapper.readValue(result, typeRef);

                        // Inside this callback, this local list hides the boolean field of the
                        // same name.
                        List trending = (List) map.get("trending");
                        int max = 8;
                        int pos = 0;
                        for (Object r : trending)
                        {
                            // Stops after 8 entries: with 20 entries, keywords gets indices 0 to
                            // 7.
                            if (pos >= max)
                            {
                                break;
                            }
                            keywords.add((String) r);
                            pos++;
                        }
                    }

                }
                catch (Exception e){
                    String s = "There was a problem loading this data. Pull to refresh when your internet connection is available.";
                    keywords.add(s);
                }

                final ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if(vto.isAlive())
                        {
                            removeOnGlobalLayoutListener(vto,this);
                        }
                        if(mLayoutManager != null) {

                            int lastvisible[] = mLayoutManager.findLastCompletelyVisibleItemPositions(null);
                            int lastpos = Math.max(lastvisible[0], lastvisible[1]);

                            Log.d("TopicSelectorFragment", "Last visible items: " + lastvisible[0] + "," + lastvisible[1]);
                            List newlist = keywords.subList(0, lastpos + 1);

                            // keep only the items that are fully visible
                            if(newlist.size() < keywords.size())
                            {
                                mAdapter.setItems(newlist);
                            }

                            Handler h = new Handler();
                            h.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    layoutHeight(mAdapter.getItemCount()-1);
                                    mIsRefreshing = false;
                                }
                            }, 100);


                        }
                    }
                });

                // Populate list items.
                Activity a = getActivity();
                if (a != null) {

                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setItems(keywords);
                        }
                    });
                }}
        });
        // Sends the same request name as the recommended path; only the response key read above
        // differs.
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "get_suggested_keywords");
    }


    /**
     * Runs after onCreateView, so mRecyclerView already exists. It wires the adapter, grid,
     * animation and tap handler before starting the fetch, because the fetch callback relies on
     * mAdapter and mLayoutManager.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        mAdapter = new TopicListRecyclerViewAdapter(false);

        // collect items that are already marked as selected
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            boolean selected = mAdapter.getSelected(i);
            if(selected){
                selectedList.add(mAdapter.getItem(i));
            }
        }
        mRecyclerView.setAdapter(mAdapter);
        // Exactly two spans: the visible-position code in both fetch paths reads indices 0 and 1
        // of the per-span array.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL );
        // With GAP_HANDLING_NONE the manager does not move items between spans to fill gaps, so
        // visible positions stay as first laid out.
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Lets the tap animation draw beyond the grid's child bounds.
        mRecyclerView.setClipChildren(false);

        // The set plays the scale-in animation, then the scale-down starting 100 ms later, on the
        // tapped item's text.
        final AnimationSet animationSet = new AnimationSet(true);

        final Animation scaleIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
        final Animation scaleOut = AnimationUtils.loadAnimation(getActivity(),R.anim.scaledown);
        scaleOut.setStartOffset(100);
        animationSet.addAnimation(scaleIn);
        animationSet.addAnimation(scaleOut);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d("RecyclerItemClickListener","Clicked on position "+position);
                boolean selected =true;
                if(mAdapter.getSelected(position)){
                    selected = false;
                }else{
                    selected = true;
                }

                final Topic t = mAdapter.getItem(position);
                if(!trending){
                    mAdapter.setSelected(position, selected);
                }
                TextView tv = (TextView) view.findViewById(R.id.innertext);
                tv.clearAnimation();
                tv.startAnimation(animationSet);

                if(selected)
                {
                    // In my-topics mode, a selection is recorded and tracked as a "Subscribe"
                    // event whose page is the fragment's type argument.
                    if(!trending) {
                        selectedList.add(t);
                        Log.d(TAG, "added to selectedList - pass to Activity");
                        String action = "add";
                        String type = "topic";
                        String page = "";
                        Log.d("TOPIC SUB CHECK", "TSelectorFrag - Subscribe");
                        if (getArguments() != null && getArguments().containsKey("type")) {
                            page = getArguments().getString("type");
                            Log.d("TOPIC SUB CHECK", "TSelectorFrag - type " + page);
                        }
                        FenverexGlobals globals = FenverexGlobals.getInstance();
                        JSONObject itemProps = new JSONObject();
                        try {
                            itemProps.put("page", page);
                            itemProps.put("action", action);
                            itemProps.put("type", type);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globals.mMixpanel.track("Subscribe", itemProps);

                    }
                    // One main-thread handler schedules the 200 ms listener call and, in my-topics
                    // mode, the 1.5 s removal.
                    final Handler h = new Handler();

                    h.postDelayed(new Runnable()
                    {
                        @Override
                        public void run(){
                            // Only the topic name reaches the host; id and other fields do not.
                            subscriptionListener.onTopicSelected(t.name);
                        }
                    },200);
                    if(!trending)
                    {
                        // After 1.5 s the tapped topic is removed, at its position then (an earlier
                        // removal may have moved it), and the container resized. Touches are
                        // blocked during this.
                        h.postDelayed(new Runnable()
                        {
                            @Override
                            public void run(){
                                mIsRefreshing = true;
                                for (int i = 0; i < mAdapter.getItemCount(); i++)
                                    if (mAdapter.getItem(i) == t)
                                        mAdapter.remove(i);
                                layoutHeight(mAdapter.getItemCount()-1);
                                mIsRefreshing = false;
                            }
                        },1500);
                    }
                    }
                Log.d(TAG,"Topic: "+t.id+","+t.name);
                Log.d(TAG, selectedList.size() + " items selected");

            }
        }));


        // Without a "type" argument no fetch starts, so the grid keeps the adapter's initial
        // items.
        if (getArguments() != null && getArguments().containsKey("type"))
        {


            String type = getArguments().getString("type");

            if(type.equals("my_topics_tab"))
            {
                populateDataRecommended();
            }
            else if(type.equals("trending_tab"))
            {
                populateDataTrending();
            }



        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instate){
        View v = inflater.inflate(R.layout.topic_selector_fragment, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.topic_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);


        // swallow touches while the list is refreshing
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true marks the event consumed, so the grid's own touch handling does
                // not get it while items are being replaced.
                if (mIsRefreshing)
                    return true;
                else
                    return false;
            }
        });
        return v;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            subscriptionListener = (OnTopicSelectedListener) activity;

            Log.d(TAG, "in TSFrag");
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }

    }
}
