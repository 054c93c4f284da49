/*
 * Shows the detail screen for one feed item (a web link, an app or an event) and the actions
 * around it. The item arrives in one of two ways: as a serialized extra, or fetched by
 * RetrieveItemTask for an ACTION_VIEW deep link. Both routes end in populateScreen, which stores
 * the item in m_ri, fills the views for its type and starts GetSimilarTask to fill six 'more like
 * this' slots. The menu and click handlers read m_ri and mURL, so they depend on populateScreen
 * having run first. Favorite changes go through HttpFetcher callbacks that update the shared
 * FenverexGlobals lists and then redraw the menu. A one-time swipeable tour is offered for link
 * items when the window gains focus.
 */
package com.fenverex.delvvapp;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenverex.delvvapp.loader.ImageLoader;
import com.fenverex.delvvapp.onboarding.RegisterScreen;
import com.fenverex.delvvapp.translucentactionbar.NotifyingScrollView;
import com.fenverex.delvvapp.views.OnSwipeTouchListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.espiandev.showcaseview.ShowcaseViews;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends  FenverexActivity implements
        OnClickListener {

    Activity ctx;
    String TAG = "ItemDetailActivity";
    /**
     * The item on screen. Only populateScreen sets it, and the menu, click, tour and similar-items
     * code all dereference it, so none of them may run before the first populateScreen call.
     */
    RowItem m_ri;
    /**
     * Target for the Browse and Download actions and for the image carat. It is copied from
     * m_ri.item_url as the last step of populateScreen.
     */
    String mURL;
    /**
     * Items returned by GetSimilarTask, kept in server order. Index i backs 'more like this' slot
     * i, and onClick relies on this when it maps a tapped image back to its item.
     */
    ArrayList<RowItem> similar = new ArrayList<RowItem>();
    /**
     * Holds the first_indexed string of a link item while its age is computed in populateScreen.
     */
    String datestr;
    /**
     * Parallel slot ids: text_view_ids[i] and image_view_ids[i] belong to the same 'more like
     * this' entry. GetSimilarTask fills at most six of them, one for each index here.
     */
    final Integer[] text_view_ids = {R.id.id_mlt_text1, R.id.id_mlt_text2, R.id.id_mlt_text3, R.id.id_mlt_text4,
            R.id.id_mlt_text5, R.id.id_mlt_text6};
    final Integer[] image_view_ids = {R.id.id_mlt_image1, R.id.id_mlt_image2, R.id.id_mlt_image3, R.id.id_mlt_image4,
            R.id.id_mlt_image5, R.id.id_mlt_image6};


    /**
     * Loaded from resources in onCreate, before any item is shown.
     */
    Animation slide_up;
    Animation slide_down;

    private ImageButton fab;
    private View fabAction1;
    private View fabAction2;
    private View fabAction3;
    private float offset1;
    private float offset2;
    private float offset3;
    /**
     * Whether m_ri is a favorite. onPrepareOptionsMenu recomputes it from the global favorites
     * list when that list exists; otherwise it keeps the value flipped by the add and remove
     * callbacks.
     */
    boolean isFavorite = false;
    /**
     * Description text size in sp. It starts at 18 and the font menu action alternates it with 16.
     */
    int text_size = 18;
    /**
     * Last row handed back by RetrieveItemTask on a deep-link launch.
     */
    RowItem retrievedRowItem = null;
    private boolean expanded = false;

    /**
     * Converting InputStream to String
     */

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Checks whether there is an active, connected network
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Activity.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all. It gives false, just as an existing
        // but disconnected network does.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        // A string without a host, such as a relative path, is rejected here. populateScreen
        // catches this and shows 'unknown' as the source.
        if (domain == null) throw new URISyntaxException(url, "no host");
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Handles the action bar items. Home closes the screen, font toggles the description size,
     * favorite adds or removes m_ri on the server, and browse runs the primary action for the
     * item's type. The font and default cases pass the item to the superclass and return false;
     * the others return true as handled.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Log.d("ItemDetailActivity", "onMenuItemSelected called");
        String type;
        // A value of -1 means no user is logged in. The favorite action then opens registration
        // instead of calling the server.
        long uid = LocalPreferences.getLoggedInUserID(this);
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_font:
                Log.d("Mixpanel", "SHARE");

                TextView tv = (TextView) findViewById(R.id.id_description);
                // Alternates between two sizes. 18 is above 17 and becomes 16; 16 is not above 17
                // but is below 18, so the next tap restores 18.
                if (text_size > 17)
                    text_size -= 2;
                else if (text_size < 18)
                    text_size += 2;

                tv.setTextSize(text_size);
                super.onMenuItemSelected(featureId, item);
                return false;
            case R.id.action_favorite:
                FenverexGlobals globals = FenverexGlobals.getInstance();
                final JSONObject itemProps = new JSONObject();
                if (uid == -1) {
                    Intent intent = new Intent(this, RegisterScreen.class);
                    startActivity(intent);
                } else if (isFavorite != true) {
                    Log.d("Mixpanel", "FAVORITE");

                    if (m_ri.type != null) {
                        type = m_ri.type;
                        if (type.equals("link")) {
                            type = "web";
                        }
                        try {
                            itemProps.put("page", "itemDetail");
                            itemProps.put("action", "add");
                            itemProps.put("type", type);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        globals.mMixpanel.track("Favorite", itemProps);
                    }
                    (new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
                        public void onPostExecute (String result) {
                            if (FenverexGlobals.getInstance().favorites != null)
                                FenverexGlobals.getInstance().favorites.add(0, m_ri);
                            FenverexGlobals.getInstance().refresh_favorites = true;
                            isFavorite = (isFavorite) ? false : true;
                            invalidateOptionsMenu();
                        }
                    })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "add_favorite", ""+m_ri.id);
                } else {
                    Log.d("Mixpanel", "FAVORITE");

                    if (m_ri.type != null) {
                        type = m_ri.type;
                        if (type.equals("link")) {
                            type = "web";
                        }
                        try {
                            itemProps.put("page", "itemDetail");
                            itemProps.put("action", "remove");
                            itemProps.put("type", type);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        globals.mMixpanel.track("Favorite", itemProps);
                    }
                    (new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
                        public void onPostExecute (String result) {
                            if (FenverexGlobals.getInstance().favorites != null)
                                FenverexGlobals.getInstance().favorites.remove(m_ri);
                            FenverexGlobals.getInstance().refresh_favorites = true;
                            isFavorite = (isFavorite) ? false : true;
                            invalidateOptionsMenu();
                        }
                    })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "remove_favorite", ""+m_ri.id);
                }
                return true;
            case R.id.action_browse:
                // Dispatches on the item type, which must be non-null here. The same three actions
                // are also reachable from the image carat in onClick.
                if (m_ri.type.equals("link")) {
                    Log.d("Mixpanel", "BROWSE");
                    globals = FenverexGlobals.getInstance();
                    final JSONObject itemProps1 = new JSONObject();
                    try {
                        itemProps1.put("action", "Browse");
                        itemProps1.put("type", "web");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    globals.mMixpanel.track("ItemAction", itemProps1);
                    // The web view screen receives both the URL and the whole item.
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("URL_TO_LOAD", mURL);
                    intent.putExtra("item", m_ri);
                    startActivity(intent);
                } else if (m_ri.type.equals("app")) {
                    Log.d("Mixpanel", "DOWNLOAD");
                    globals = FenverexGlobals.getInstance();
                    final JSONObject itemProps1 = new JSONObject();
                    try {
                        itemProps1.put("action", "Download");
                        itemProps1.put("type", "app");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    globals.mMixpanel.track("ItemAction", itemProps1);
                    // App items open mURL with a generic VIEW intent, and the system chooses which
                    // app handles the link.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mURL));
                    startActivity(i);
                } else if (m_ri.type.equals("event")) {
                    Log.d("Mixpanel", "Add to Calendar");

                    globals = FenverexGlobals.getInstance();
                    final JSONObject itemProps12 = new JSONObject();
                    try {
                        itemProps12.put("action", "AddToCal");
                        itemProps12.put("type", "event");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    globals.mMixpanel.track("ItemAction", itemProps12);

                    try {
                        // start_time must match 'yyyy-MM-dd HH:mm' and is read in the device's
                        // default time zone. A missing or unparseable value lands in the catch
                        // below, and no calendar screen opens.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date date = formatter.parse(m_ri.start_time);

                        Log.d(TAG, "Adding to calendar");
                        // Times are kept in seconds and multiplied back to milliseconds for the
                        // extras. A begin of T ms therefore yields an end of T plus 3,600,000 ms,
                        // one hour later.
                        long beginTime = date.getTime()/1000;
                        Log.d(TAG, "Begin time: " + beginTime);
                        long duration = 3600; // one hour, in seconds
                        if (m_ri.duration != null)
                            Log.d(TAG, "Duration: " + m_ri.duration);
                        Log.d(TAG, "Duration: " + duration);
                        String title = m_ri.name;
                        Log.d(TAG, "Title: " + title);
                        String description = m_ri.description;
                        Log.d(TAG, "Description: " + description);
                        String event_location = "";
                        Log.d(TAG, "Location: " + event_location);
                        final java.util.Calendar cal = java.util.Calendar.getInstance();
                        // The insert intent pre-fills the calendar editor with title and
                        // description. The location is always empty, and the user still confirms
                        // the event there.
                        final Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setType("vnd.android.cursor.item/event")
                                .putExtra(CalendarContract.Events.TITLE, title)
                                .putExtra(CalendarContract.Events.EVENT_LOCATION, event_location)
                                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                                // Make it a "normal" event rather than "all-day"
                                .putExtra(CalendarContract.Events.ALL_DAY, false)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1000*beginTime)
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1000*beginTime+1000*duration);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Types other than link, app and event only log their type and are still
                    // reported as handled.
                    Log.d("Mixpanel", "RowItem Type: " + m_ri.type);
                }
                return true;
            default:
                super.onMenuItemSelected(featureId, item);
                return false;
        }
    }

    public static boolean isWhitespace(char c) {
        // Sometimes this character shows up in html text, but this function
        // doesn't recognize it as being whitespace.
        // Turns out its U+FFFC OBJECT REPLACEMENT CHARACTER.
        if (c == '\uFFFC')
            return true;
        else
            return Character.isWhitespace(c);
    }

    /**
     * Returns the part between the first and last non-blank characters, treating U+FFFC as blank.
     * It cuts with subSequence rather than converting to a String, so the result stays a
     * CharSequence. Empty or all-blank input gives an empty sequence.
     */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();

        while (start < end && isWhitespace(s.charAt(start))) {
            start++;
        }

        // The end > start test keeps the second loop from crossing the first. For an all-blank
        // input, start has already reached end and this loop does nothing.
        while (end > start && isWhitespace(s.charAt(end - 1))) {
            end--;
        }

        return s.subSequence(start, end);
    }

    /**
     * Runs each time the menu is about to show or after invalidateOptionsMenu. When the global
     * favorites list is loaded, it decides isFavorite through contains. When the list is null, the
     * current flag is kept. The star icon then follows the flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favorite = menu.findItem(R.id.action_favorite);
        ArrayList<RowItem> favorites = FenverexGlobals.getInstance().favorites;
        if (favorites != null)
            if (favorites.contains(m_ri))
                isFavorite = true;
            else
                isFavorite = false;
        if (isFavorite == true)
            favorite.setIcon(R.drawable.add_favorite_selected);
        else
            favorite.setIcon(R.drawable.add_favorite);
        return true;
    }

    /**
     * Sets the layout and loads the slide animations, then picks where the item comes from. An
     * ACTION_VIEW intent carries a story_id query parameter and the item is fetched
     * asynchronously. Any other launch expects a serialized RowItem under 'item' and fills the
     * screen at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.set(R.layout.new_item_detail_actity);
        long uid = LocalPreferences.getLoggedInUserID(this);
        Log.d(TAG, "TAGGING USER_ID" + uid);
        initUI();

        NotifyingScrollView view = (NotifyingScrollView)this.findViewById(R.id.notifying_scroll_view);

        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        Intent intent = getIntent();
        String intent_action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(intent_action)) {
            Log.d("ItemDetailActivity", "ACTION_VIEW request");
            final FenverexGlobals globals = FenverexGlobals.getInstance();
            // A notification launch can reach this screen before the shared globals are set up.
            // They are initialized here, before the analytics call that follows uses mMixpanel.
            if (globals.mMixpanel == null) {
                globals.initialize(this);
            }
            JSONObject itemProps = new JSONObject();
            Log.d("Mixpanel NotifView", "globals retrieved: " + globals + " mixpaneObj: " + globals.mMixpanel);
            try {
                itemProps.put("action", "selectedFromNotification");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            globals.mMixpanel.track("ViewItem", itemProps);
            Log.d("Mixpanel", "ViewItem from Notification");

            // Only the first story_id is used. With none, nothing is fetched and the screen stays
            // unfilled. getData() is expected to be non-null for a VIEW launch.
            List<String> story_ids = intent.getData().getQueryParameters("story_id");
            if (story_ids.size() > 0) {
                Log.d("ItemDetailActivity", "Found story_id argument");
                RetrieveItemTask task = new RetrieveItemTask(story_ids.get(0));
                Log.d("ItemDetailActivity", "got story ID, spawning retrieveitemtask");
                // The item id travels through the constructor; the executor argument is a fixed
                // '0'.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
            }

        } else {
            // A launch without the 'item' extra gives null here, and populateScreen dereferences
            // its argument straight away.
            RowItem found_ri = (RowItem) getIntent().getSerializableExtra("item");
            populateScreen(found_ri);
        }
    }

    private void initUI(){
    }


    /* populateScreen(ri) fills the screen from the given row item. It is also called from
        RetrieveItemTask.onPostExecute once an item requested through an ACTION_VIEW has been retrieved.
     */
    public void populateScreen(RowItem ri) {
        final EasyTracker easyTracker = EasyTracker.getInstance(this);
        Log.d(TAG, "POPULATE SCREEN");
        // m_ri is set first because GetSimilarTask, started at the end of this method, builds its
        // request from it, and every later handler reads it.
        m_ri = ri;
        // The item is put at the front of the global recently viewed list only if that list
        // already exists, and the list is then flagged for refresh.
        if (FenverexGlobals.getInstance().recently_viewed != null) {
            FenverexGlobals.getInstance().recently_viewed.add(0, m_ri);
            FenverexGlobals.getInstance().refresh_recently_viewed = true;
        }

        Log.d(TAG, "RI: " + ri.type+"/"+ri.id);
        // Sends one analytics event per display, labelled with type and id, for example 'link/42'.
        easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                "item_display",  // Event action (required)
                ri.type+"/"+ri.id,   // Event label
                null)            // Event value
                .build());
        TextView tv = (TextView) findViewById(R.id.category_title);
        String categoryText = ri.category;
        Typeface type = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        tv.setTypeface(type);
        tv.setText(categoryText);

        tv = (TextView) findViewById(R.id.id_main_title);
        type = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Bold.ttf");
        tv.setTypeface(type);
        tv.setTextSize(20);
        tv.setTextColor(Color.parseColor("#ffffff"));
        // The title uses orig_name whenever it is present and differs from name; otherwise it uses
        // name.
        if (ri.orig_name != null && !ri.orig_name.equals(ri.name)) {
            Log.d(TAG, "Orig_name: "+ri.orig_name);
            Log.d(TAG, "Name: "+ri.name);
            tv.setText(ri.orig_name);
        } else
            tv.setText(ri.name);
        // App titles add the price on a second line after the chosen name.
        if (ri.type.equals("app")) {
            Log.d(TAG, "ENTERED APP");
            if (ri.orig_name != null && !ri.orig_name.equals(ri.name)) {
                tv.setText(ri.orig_name + '\n' + ri.price);
            } else
                tv.setText(ri.name + '\n' + ri.price);
        }

        type = Typeface.createFromAsset(getAssets(), "MyriadPro-Regular.otf");
        // From here tv is the description view. Its text is set only after the type-specific
        // sections, from desc_text, which is empty instead of null.
        tv = (TextView) findViewById(R.id.id_description);
        tv.setTextSize(text_size);
        tv.setTypeface(type, Typeface.NORMAL);
        String desc_text = ri.description;
        if (desc_text == null)
            desc_text = "";

        // The extra block is inflated once per call when the item has a topic or a comment. The
        // comment part is hidden when there is no comment, and the topic part is hidden in both
        // cases.
        if(ri.assigned_topic != null || ri.comment != null){
            LinearLayout item = (LinearLayout) findViewById(R.id.id_extra_content);
            View child=  getLayoutInflater().inflate(R.layout.extra_item_detail_content, item, false);
            item.addView(child);
            if(ri.comment != null){
                TextView commentView = (TextView) findViewById(R.id.eid_comment);
                commentView.setText(ri.comment);
            }else{
                View commentBlock = findViewById(R.id.eid_comment_block);
                commentBlock.setVisibility(View.GONE);
            }
            View topicBlock = findViewById(R.id.eid_topic_block);
            topicBlock.setVisibility(View.GONE);
        }
        // Events hide the category line and move the title with fixed margins. They also relabel
        // the action carat as Add to Calendar and inflate the event details, which show start_time
        // exactly as stored.
        if (ri.type.equals("event")) {
            Log.d(TAG, "ENTERED EVENT");

            TextView categoryTV = (TextView)findViewById(R.id.category_title);
            categoryTV.setVisibility(View.GONE);

            TextView titleTV = (TextView)findViewById(R.id.id_main_title);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.setMargins(70, -200, 0, 0);
            titleTV.setLayoutParams(params);

            ImageView action = (ImageView) findViewById(R.id.id_carat_icon);
            action.setImageResource(R.drawable.ic_calendar);

            TextView action_text = (TextView) findViewById(R.id.id_carat_text);
            action_text.setText("Add to Calendar");

            LinearLayout item = (LinearLayout) findViewById(R.id.id_type_specific);
            View child=  getLayoutInflater().inflate(R.layout.event_item_details, item, false);
            item.addView(child);

            TextView dateView = (TextView)findViewById(R.id.eid_date);

            dateView.setText(ri.start_time);

            // Writes the converted address back into the RowItem itself.
            if (ri.addr != null) ri.addr = ri.addr.replace("<br/>", "\n");
            // Only the exact '<br/>' form becomes a newline; any other markup stays as literal
            // text in the address view.
            TextView addressView = (TextView)findViewById(R.id.eid_address);
            addressView.setText(ri.addr);
        }

        // Apps get the same category and title changes as events, plus the app details block and a
        // Download carat.
        if (ri.type.equals("app")) {
            Log.d(TAG, "ENTERED APP");

            TextView categoryTV = (TextView)findViewById(R.id.category_title);
            categoryTV.setVisibility(View.GONE);

            TextView titleTV = (TextView)findViewById(R.id.id_main_title);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.setMargins(70, -200, 0, 0);
            titleTV.setLayoutParams(params);

            LinearLayout item = (LinearLayout) findViewById(R.id.id_type_specific);
            View child=  getLayoutInflater().inflate(R.layout.app_item_details, item, false);
            item.addView(child);

            RatingBar ratingBar = (RatingBar)findViewById(R.id.aid_rating_bar);
            // The rating passed to the bar is 0.1 below the stored value, so a stored 4.0 is set
            // as 3.9.
            ratingBar.setRating(ri.rating-0.1f);
            Log.d(TAG, "Setting rating to: " + ri.rating);
            ratingBar.invalidate();

            TextView downloadsView = (TextView)findViewById(R.id.aid_num_downloads);
            // Only the first space-separated token of num_downloads is kept, so '1,000 - 5,000' is
            // shown as '1,000+ installs'.
            if(ri.num_downloads != null && ri.num_downloads.split(" ").length > 0)
                downloadsView.setText(ri.num_downloads.split(" ")[0] + "+ installs");
            else
                downloadsView.setText(ri.num_downloads + " installs");

            TextView updatedView = (TextView)findViewById(R.id.aid_last_updated);
            updatedView.setText(ri.last_updated);

            TextView sizeView = (TextView)findViewById(R.id.aid_size);
            sizeView.setText("Size: " + ri.size);

            TextView ratingsView = (TextView)findViewById(R.id.aid_num_ratings);
            ratingsView.setText(" " + ri.num_ratings);

            ImageView action = (ImageView)findViewById(R.id.id_carat_icon);
            action.setImageResource(R.drawable.ic_download);

            TextView actiontxt = (TextView)findViewById(R.id.id_carat_text);
            actiontxt.setText("Download");

        }
        // The description is parsed as HTML. ImageGetter supplies zero-size placeholders for
        // inline images, and trim then removes object replacement characters and whitespace at
        // either end.
        tv.setText(trim(Html.fromHtml(desc_text, new ImageGetter(), null)));

        // LinkMovementMethodOverride sends taps on links inside the description to their spans.
        tv.setOnTouchListener(new LinkMovementMethodOverride());

        final ImageView iv = (ImageView)findViewById(R.id.id_image);
        // If the item has a bitmap holder with an image, that image is shown directly. Otherwise
        // the cached URL is tried first, with image_url as a fallback on error. Items without a
        // holder load image_url only, and an error there is just logged.
        if (ri.bm != null) {
            Bitmap bmp = ri.bm.getImage();
            if (bmp != null) {
                Log.d("ItemDetailActivity", "Found existing bitmap");
                iv.setImageBitmap(bmp);
            } else {
                Log.d("ItemDetailActivity", "Loading bitmap from " + ri.image_url);
                Picasso.with(this).load(ri.cached_image_url).noFade().into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        Picasso.with(ItemDetailActivity.this).load(ri.image_url).noFade().into(iv);
                    }
                });
            }
        } else {
            Log.d("ItemDetailActivity", "Loading bitmap from " + ri.image_url);
            Picasso.with(this).load(ri.image_url).noFade().into(iv, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    Log.d(TAG, "Unable to load image, final error.");
                }
            });
        }

        // These views all share onClick, which tells them apart by id.
        iv.setOnClickListener(this);

        View rl = findViewById(R.id.id_image_carat);
        rl.setOnClickListener(this);

        rl = findViewById(R.id.addFab);
        rl.setOnClickListener(this);

        rl = findViewById(R.id.id_collect);
        rl.setOnClickListener(this);

        ImageView div = (ImageView)findViewById(R.id.id_fenverex);
        div.setOnClickListener(this);

        // Link items get a horizontal strip with the source domain, a relative age and up to two
        // keyword chips.
        if (ri.type.equals("link")) {
            Log.d(TAG, "ENTERED link");
            LinearLayout layout = (LinearLayout)findViewById(R.id.id_type_specific_top);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            TextView ltv = new TextView(this);

            Log.d(TAG, "Adding link-specific info");

            TextView ntv = new TextView(this);
            TextView timeView = new TextView(this);

            String sourceStr = "";
            String dn = "";
            try {
                dn = getDomainName(ri.item_url);
                sourceStr = sourceStr + dn;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                sourceStr = sourceStr + "unknown";

            }

            if (ri.first_indexed != null)
                type = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
            ntv.setTypeface(type);

            // timeText stays null when first_indexed is missing or cannot be parsed, because that
            // exception is swallowed; the time view then shows no text.
            String timeText = null;

            datestr = ri.first_indexed;
            // The formatter reads the string in the device's default zone; the offsets below
            // correct for that.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // first_indexed is in Los Angeles time; correct for the difference to the local zone
            TimeZone tz = TimeZone.getDefault();
            TimeZone tz_base = TimeZone.getTimeZone("America/Los_Angeles");
            // Both offsets are in minutes at the current instant, so daylight saving in either
            // zone is counted. On a device set to UTC in winter this gives 0, and Los Angeles
            // gives -480, so minoffset becomes 480 below.
            int minoffset = tz.getOffset(new Date().getTime())/1000/60;
            int baseOffset = tz_base.getOffset(new Date().getTime())/1000/60;

            {

                try {
                    minoffset = minoffset - baseOffset;
                    Date date = formatter.parse(datestr);

                    // The stored time is read as if it were local, which makes it look older by
                    // the zone gap. Subtracting minoffset removes that gap. Example: the stored
                    // Los Angeles time reads 10:00 and the UTC device clock reads 18:30, so now
                    // minus parsed is 510 minutes, and 510 minus 480 gives '30 minutes ago'.
                    long interval = (System.currentTimeMillis() - date.getTime() - minoffset*60*1000)/1000/60;

                // Ages under a day are shown in whole minutes or whole hours, using integer
                // division, so 119 minutes shows as '1 hours ago'. A day or more shows the first
                // ten characters of first_indexed, its yyyy-MM-dd part.
                if (interval < 24*60) {

                    if (interval < 60)
                        timeText = interval + " minutes ago";
                    else {
                        interval = interval / 60;
                        timeText = interval + " hours ago";
                    }
                } else {
                    timeText = ri.first_indexed.substring(0, 10);
                } }
                catch (Exception e){

                }

            }

            type = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
            ntv.setTypeface(type);
            ntv.setGravity(Gravity.LEFT);
            ntv.setPadding(30, 0, 0, 16);
            ntv.setTextColor(Color.parseColor("#ffffff"));
            ntv.setTextSize(12);
            ntv.setText(sourceStr);
            layout.addView(ntv);

            timeView.setGravity(Gravity.RIGHT);
            timeView.setPadding(100, 0, 16, 16);
            timeView.setTextColor(Color.parseColor("#ffffff"));
            timeView.setTextSize(12);
            timeView.setTypeface(type);
            timeView.setText(timeText);
            layout.addView(timeView);

            final String dn1 = dn;
            // Tapping the source opens a feed filtered to that domain. dn1 is empty when the
            // domain could not be parsed.
            ntv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(ItemDetailActivity.this, FeedViewActivity.class);
                    intent.putExtra("feed", "domain");
                    intent.putExtra("domain", dn1);
                    startActivity(intent);
                }
            });

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp1.setMargins(40, 0, 40, 0);
            ll.setLayoutParams(lp1);
            ll.setGravity(Gravity.LEFT);

            if (ri.keywords != null) {
                // At most two keywords become chips, in list order. Each chip has its own margins
                // and a tag icon on its left.
                int numkeywords = Math.min(2, ri.keywords.size());
                for (int i = 0; i < numkeywords; i++) {
                    TextView newTV = new TextView(getApplicationContext());
                    newTV.setText(ri.keywords.get(i));
                    newTV.setTextColor(Color.parseColor("#777777"));
                    newTV.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.rounded_edittext_dark));
                    newTV.setPadding(10, 10, 10, 10);
                    newTV.setCompoundDrawablePadding(10);
                    newTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_icon_dark_small, 0, 0, 0);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(4, 4, 4, 4);
                    newTV.setLayoutParams(lp);
                    ll.addView(newTV);
                }
            }
            layout.addView(ll);

        }


        (new GetSimilarTask()).execute();

        // mURL is assigned last. The actions that read it only run on later user input, after this
        // method has returned.
        mURL = ri.item_url;
    }
    /**
     * True while a tour page is fading out. tour_step ignores further steps until the end-of-fade
     * handler clears it, so quick swipes cannot skip pages or remove the wrong view.
     */
    private boolean tour_paging = false;
    private View.OnClickListener ocl;
    private View.OnClickListener stop_tour;
    /**
     * Index into the tour's layout and frame arrays for the page now shown. The skip listener uses
     * it to know which frame's top child to remove.
     */
    int curr_index = 0;
    /**
     * The tour page now on screen. It is replaced each time tour_step inflates the next page.
     */
    private View last_child;
    private OnSwipeTouchListener ostl;

    /**
     * Starts a swipeable tour in which layoutmap[i] is inflated into framemap[i]. Both arrays must
     * be non-null, non-empty and equal in length, or nothing happens. The first page is stacked on
     * top of its frame and slides in from the right, with its back arrow hidden. Swipes and the
     * forward and dismiss controls call tour_step; skip records currTour as shown and removes the
     * page.
     */
    public void do_tour(final int[] layoutmap, final ViewGroup[] framemap, final int currTour) {

        if (framemap == null || layoutmap == null || framemap.length == 0 || layoutmap.length == 0 || layoutmap.length != framemap.length)
            return;

        LayoutInflater layoutInflator = LayoutInflater.from(getBaseContext());
        last_child = layoutInflator.inflate(layoutmap[0], null);

        ostl = new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                tour_step(layoutmap, framemap, false);
            }

            public void onSwipeLeft() {
                tour_step(layoutmap, framemap, true);
            }

        };

        last_child.setOnTouchListener(ostl);

        // Adding at index getChildCount places the page on top of the frame. Later removals take
        // the child at getChildCount minus 1, which is this page as long as nothing else was added
        // over it.
        framemap[0].addView(last_child, framemap[0].getChildCount());

        stop_tour = new OnClickListener() {
            public void onClick(View v1) {
                LocalPreferences.setShownTour(getApplicationContext(), currTour);
                framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount() - 1);
            }
        };

        ocl = new OnClickListener() {
            public void onClick(View v2) {
                tour_step(layoutmap, framemap, true);
            }
        };

        ImageView tour_back = (ImageView) last_child.findViewById(R.id.tour_back);
        if (tour_back != null) {
            tour_back.setVisibility(View.GONE);
        }

        ImageView tour_forward = (ImageView) last_child.findViewById(R.id.tour_forward);
        if (tour_forward != null) {
            // A one-page tour hides the forward arrow; dismiss still ends it through tour_step.
            if (layoutmap.length == 1) {
                tour_forward.setVisibility(View.GONE);
            } else {
                tour_forward.setVisibility(View.VISIBLE);
                tour_forward.setOnClickListener(ocl);
            }
        }

        curr_index = 0;

        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(200);
        animation1.setFillAfter(true);
        last_child.startAnimation(animation1);
        // Moving translationX from 1000 px to 0 slides the page in from the right over the same
        // 200 ms as the fade.
        ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", 1000, 0.0f);
        anim.setDuration(200);
        anim.start();

        // Every tour layout must contain tour_dismiss and tour_skip views. Dismiss acts as 'next',
        // so on the last page it ends the tour.
        Button okay_dismiss = (Button) (last_child.findViewById(R.id.tour_dismiss));
        okay_dismiss.setOnClickListener(ocl);
        TextView skip_tour = (TextView) (last_child.findViewById(R.id.tour_skip));
        skip_tour.setOnClickListener(stop_tour);

    }

    /**
     * Moves the tour by one page. A backward move on the first page only springs the page back to
     * rest and resets the swipe tracker. Otherwise, when no change is running, the current page
     * fades and slides out. When the fade ends the page is removed and curr_index moves. The tour
     * then either ends, if the index falls outside the arrays, or shows the next page in its own
     * frame with arrows only where a neighbour exists.
     */
    public void tour_step(final int[] layoutmap, final ViewGroup[] framemap, final  boolean move_forward) {

        if (curr_index == 0 && !move_forward && last_child != null) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0.0f);
            anim.setDuration(200);
            anim.start();
            ostl.reset();
        }
        else if (!tour_paging) {
            tour_paging = true;
            AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
            animation1.setDuration(200);
            animation1.setFillAfter(true);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    framemap[curr_index].removeViewAt(framemap[curr_index].getChildCount() - 1);

                    LayoutInflater layoutInflator = LayoutInflater.from(getBaseContext());
                    if (move_forward)
                        curr_index++;
                    else
                        curr_index--;

                    // Example: a one-page tour moving forward takes the index from 0 to 1, which
                    // equals the length, so the tour ends without inflating anything.
                    if (curr_index >= layoutmap.length || curr_index < 0){
                        started_tour = false;
                    }
                    else {

                        Button b = (Button) (last_child.findViewById(R.id.tour_dismiss));

                        // The new page reuses the same swipe listener and the shared ocl and
                        // stop_tour listeners set up in do_tour.
                        last_child = layoutInflator.inflate(layoutmap[curr_index], null);

                        last_child.setOnTouchListener(ostl);

                        framemap[curr_index].addView(last_child, framemap[curr_index].getChildCount());

                        ImageView tour_back = (ImageView) last_child.findViewById(R.id.tour_back);
                        if (tour_back != null) {
                            if (curr_index > 0) {
                                tour_back.setVisibility(View.VISIBLE);
                            } else {
                                tour_back.setVisibility(View.GONE);
                            }
                            tour_back.setOnClickListener(new OnClickListener() {
                                public void onClick(View v2) {
                                    tour_step(layoutmap, framemap, false);
                                }
                            });
                        }

                        ImageView tour_forward = (ImageView) last_child.findViewById(R.id.tour_forward);
                        if (tour_forward != null) {
                            if (curr_index < layoutmap.length - 1) {
                                tour_forward.setVisibility(View.VISIBLE);
                            } else {
                                tour_forward.setVisibility(View.GONE);
                            }
                            tour_forward.setOnClickListener(ocl);
                        }
                        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                        animation1.setDuration(200);
                        animation1.setFillAfter(true);
                        last_child.startAnimation(animation1);
                        // New pages enter from the side opposite the move: from +1000 when going
                        // forward and from -1000 when going back.
                        if (move_forward) {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", 1000, 0.0f);
                            anim.setDuration(200);
                            anim.start();
                        } else {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", -1000, 0.0f);
                            anim.setDuration(200);
                            anim.start();
                        }

                        Button okay_dismiss = (Button) (last_child.findViewById(R.id.tour_dismiss));
                        okay_dismiss.setOnClickListener(ocl);
                        TextView skip_tour = (TextView) (last_child.findViewById(R.id.tour_skip));
                        skip_tour.setOnClickListener(stop_tour);
                    }
                    tour_paging = false;
                }
            });

            last_child.startAnimation(animation1);
            // The outgoing page slides toward -1000 when moving forward and toward +1000 when
            // moving back, while the fade-out runs.
            if (move_forward) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), -1000.0f);
                anim.setDuration(200);
                anim.start();
            } else {
                if (curr_index > 0) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 1000.0f);
                    anim.setDuration(200);
                    anim.start();
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(last_child, "translationX", last_child.getTranslationX(), 0.0f);
                    anim.setDuration(200);
                    anim.start();
                }
            }

        }
    }

    /**
     * Set when the link tour starts and cleared when tour_step runs past either end of the tour.
     */
    private boolean started_tour = false;

    /**
     * Runs on every focus change, so each tour is gated by a stored per-tour flag: 5 for events, 6
     * for links and 7 for apps. The flag is written at once so later focus changes do not repeat
     * the tour. Nothing happens while m_ri is null, as on a deep-link launch before the item
     * arrives.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(m_ri != null) {
            if (m_ri.type.equals("event") && !LocalPreferences.getShownTour(getApplicationContext(), 5)) {

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int x = size.x;
                int y = size.y;

                ShowcaseViews sv = new ShowcaseViews(this, R.layout.view_showcase);

                Typeface tf = Typeface.createFromAsset(getAssets(), "handsean.ttf");

                View v = getWindow().getDecorView().findViewById(R.id.button_control);
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                y = v.getBottom();

                LocalPreferences.setShownTour(getApplicationContext(), 5);


            }
            if (m_ri.type.equals("link") && !LocalPreferences.getShownTour(getApplicationContext(), 6)) {

                // The link tour has a single page, shown in the full-screen frame.
                started_tour = true;
                FrameLayout f = (FrameLayout) findViewById(R.id.view_full_frame);
                ViewGroup[] framemap = {f};
                int[] layoutmap = {R.layout.tour_article_2};

                do_tour(layoutmap, framemap, 6);
                LocalPreferences.setShownTour(getApplicationContext(), 6);

            }
            if (m_ri.type.equals("app") && !LocalPreferences.getShownTour(getApplicationContext(), 7)) {

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int x = size.x;
                int y = size.y;

                ShowcaseViews sv = new ShowcaseViews(this, R.layout.view_showcase);

                Typeface tf = Typeface.createFromAsset(getAssets(), "handsean.ttf");

                View v = getWindow().getDecorView().findViewById(R.id.button_control);
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                y = v.getBottom();

                LocalPreferences.setShownTour(getApplicationContext(), 7);

            }
        }
    }

    /**
     * The menu is inflated only when an action bar exists. This method sets the plain favorite
     * icon, and onPrepareOptionsMenu, which runs afterwards, switches to the selected star when
     * needed. The browse icon follows the item type and keeps its inflated icon while m_ri is
     * still null; RetrieveItemTask invalidates the menu once the item arrives.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActionBar() != null) {
            getMenuInflater().inflate(R.menu.item_action_menu, menu);
            getActionBar().setDisplayShowTitleEnabled(false);
            MenuItem favorite = menu.findItem(R.id.action_favorite);
            if (isFavorite == true)
                favorite.setIcon(R.drawable.add_favorite);
            else
                favorite.setIcon(R.drawable.add_favorite);

            MenuItem browse = menu.findItem(R.id.action_browse);
            if (m_ri != null && m_ri.type.equals("app"))
                browse.setIcon(R.drawable.ic_file);
            else if (m_ri != null && m_ri.type.equals("link"))
                browse.setIcon(R.drawable.view_full_article);
            else if (m_ri != null && m_ri.type.equals("event"))
                browse.setIcon(R.drawable.ic_event);

            ActionBar ab = getActionBar();
            ab.setIcon(R.drawable.back_arrow);
            ab.setHomeButtonEnabled(true);
        }
        return true;
    }


    /**
     * One click handler for the main image, action carat, share button, collect view, Fenverex
     * view and the six similar-item images. It reads m_ri.type first, so it must not run before
     * populateScreen. The type 'link' is reported as 'web' in analytics.
     */
    @Override
    public void onClick(final View view) {
        super.onClick(view);
        final int id = view.getId();
        JSONObject itemProps = new JSONObject();
        final FenverexGlobals globals;
        String type = m_ri.type;
        if (type.equals("link"))
            type = "web";
        if (id == R.id.addFab) {
            Log.d("Mixpanel", "SHARE");
            System.out.println("Here 4");
            // Both collect paths build a CollectHelper around the current item; they differ only
            // in the method called.
            final CollectHelper ch = new CollectHelper(this, m_ri);
            ch.collect_new();
        } else if (id == R.id.id_collect) {
            Log.d("Mixpanel", "COLLECT");
            final CollectHelper ch = new CollectHelper(this, m_ri);
            ch.collect_only();
        } else if (id == R.id.id_fenverex) {
            Log.d("Mixpanel", "DELVVIN");
            globals = FenverexGlobals.getInstance();
            try {
                itemProps.put("action", "FenverexIn");
                itemProps.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            globals.mMixpanel.track("ItemAction", itemProps);


            // Transition to MLT view
            final Intent mlt_intent = new Intent(this, FeedViewActivity.class);
            // The more-like-this feed receives the whole current item as its starting point.
            mlt_intent.putExtra("feed", "mlt");
            mlt_intent.putExtra("item", m_ri);
            startActivity(mlt_intent);
            return;
        } else if (id == R.id.id_image_carat) {
            if (m_ri.type.equals("event")) {
                Log.d("Mixpanel", "AddToCalendar");
                 globals = FenverexGlobals.getInstance();
                final JSONObject itemProps1 = new JSONObject();
                try {
                    itemProps1.put("action", "AddToCalendar");
                    itemProps1.put("type", "event");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                globals.mMixpanel.track("ItemAction", itemProps1);

                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date = formatter.parse(m_ri.start_time);

                    Log.d(TAG, "Adding to calendar");
                    long beginTime = date.getTime()/1000;
                    Log.d(TAG, "Begin time: " + beginTime);
                    long duration = 3600; // one hour, in seconds
                    if (m_ri.duration != null)
                         Log.d(TAG, "Duration: " + m_ri.duration);
                    Log.d(TAG, "Duration: " + duration);
                    String title = m_ri.name;
                    Log.d(TAG, "Title: " + title);
                    String description = m_ri.description;
                    Log.d(TAG, "Description: " + description);
                    String event_location = "";
                    Log.d(TAG, "Location: " + event_location);
                    final java.util.Calendar cal = java.util.Calendar.getInstance();
                    final Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setType("vnd.android.cursor.item/event")
                            .putExtra(CalendarContract.Events.TITLE, title)
                            .putExtra(CalendarContract.Events.EVENT_LOCATION, event_location)
                            .putExtra(CalendarContract.Events.DESCRIPTION, description)
                            // Make it a "normal" event rather than "all-day"
                            .putExtra(CalendarContract.Events.ALL_DAY, false)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1000*beginTime)
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1000*beginTime+1000*duration);
                     startActivity(intent);
                } catch (Exception e) {
                     e.printStackTrace();
                }
            } else if (m_ri.type.equals("link")) {
                Log.d("Mixpanel", "BROWSE");
                globals = FenverexGlobals.getInstance();
                final JSONObject itemProps1 = new JSONObject();
                try {
                    itemProps1.put("action", "Browse");
                    itemProps1.put("type", "web");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                globals.mMixpanel.track("ItemAction", itemProps1);

                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("URL_TO_LOAD", mURL);
                intent.putExtra("item", m_ri);
                startActivity(intent);
            } else if (m_ri.type.equals("app")) {
                Log.d("Mixpanel", "DOWNLOAD");
                globals = FenverexGlobals.getInstance();
                final JSONObject itemProps1 = new JSONObject();
                try {
                    itemProps1.put("action", "Download");
                    itemProps1.put("type", "app");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                globals.mMixpanel.track("ItemAction", itemProps1);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(mURL));
                startActivity(i);
            }
        }  else {
            Log.d("ItemDetailActivity", "Checking for MLT click");
            // Any other id is looked up among the six similar-image ids. Its position is the index
            // into similar, which GetSimilarTask filled in slot order. An id outside the list
            // gives -1, and the click is ignored.
            int pos = Arrays.asList(image_view_ids).indexOf(id);
            Log.d("ItemDetailActivity", Arrays.toString(image_view_ids));
            Log.d("ItemDetailActivity", "ID: " + id + ", pos: " + pos);
            if (pos != -1) {
                RowItem ri = similar.get(pos);
                Log.d("ItemDetailActivity", "MLT click detected at position: " + pos);
                Log.d(TAG, "MP Initiated - click");
                globals = FenverexGlobals.getInstance();
                final JSONObject detailProperties = new JSONObject();
                try {
                    detailProperties.put("action", "moreLikeThisCicked");
                    detailProperties.put("title", m_ri.name);
                    detailProperties.put("positionOftheItemClicked", pos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                globals.mMixpanel.track("ViewItem", detailProperties);


                // A similar item opens a new instance of this screen on top with a zoom-in; finish
                // reverses it with zoom_out.
                Intent intent = new Intent(this, ItemDetailActivity.class);
                intent.putExtra("item", ri);
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_in, R.anim.hold);
            }

       }
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "ItemDetailActivity finish called");
        // The exit animation is overridden right after super.finish so this screen zooms out over
        // the one below it.
        overridePendingTransition(R.anim.hold, R.anim.zoom_out);
    }

    // to load the images
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Opens the URL and decodes the whole stream into a bitmap. Any failure returns null, and
         * onPostExecute passes that to the image view, leaving it with no image.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Fetches recommendations like m_ri in the background and fills the six slots on the UI
     * thread. Each JSON entry is turned into a RowItem according to its type field (group, link,
     * app or event) and appended to the shared similar list. Any exception stops parsing but keeps
     * the entries already added.
     */
    class GetSimilarTask extends AsyncTask<Void, Void, ArrayList<RowItem>> {

        @Override
        protected ArrayList<RowItem> doInBackground(Void... params) {
            LinkedHashMap<String, Object> map;
            ObjectMapper mapper;
            RowItem ri;
            try {
                String baseURI = FenverexGlobals.getInstance().server_base;

                // Without an assigned topic, the request sends an empty topic_name and a topic_id
                // of -1.
                String tname = "";
                int tid = -1;
                if (m_ri.assigned_topic != null) {
                    tname = java.net.URLEncoder.encode(m_ri.assigned_topic.name);
                    tid = m_ri.assigned_topic.id;
                }

                // A null item_url is replaced on m_ri itself, so later reads of the item see an
                // empty string.
                if (m_ri.item_url == null)
                    m_ri.item_url = "";
                // Example request shape: server_base +
                // 'recommend_similar?topic_name=&topic_id=-1&item_id=42&type=link&title=...',
                // where title, description and url are URL-encoded but type is not.
                String recs_feed = baseURI + "recommend_similar?" +
                        "topic_name=" + tname +
                        "&topic_id=" + tid +
                        "&item_id=" + m_ri.id +
                        "&type=" + m_ri.type +
                        "&title=" + java.net.URLEncoder.encode(m_ri.name) +
                        "&description=" + java.net.URLEncoder.encode(m_ri.description) +
                        "&url=" + java.net.URLEncoder.encode(m_ri.item_url);

                URL url = new URL(recs_feed);
                Log.d(TAG, "Calling " + recs_feed);
                // The stored session cookie is sent so the server can tie the request to the
                // logged-in user.
                String cookie = LocalPreferences.getCookie(getApplicationContext());

                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Cookie", cookie);
                HttpURLConnection httpConnection = (HttpURLConnection) connection;

                Log.d(TAG, "Getting response code");
                int responseCode = httpConnection.getResponseCode();
                // Any status other than 200 adds nothing, and the slots stay as laid out.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "Got HTTP_OK");
                    InputStream in = httpConnection.getInputStream();
                    String json_output = convertStreamToString(in);
                    in.close();
                    mapper = new ObjectMapper();
                    Log.d(TAG, "JSON response: " + json_output);
                    // The body must be a JSON array. Jackson turns each object into a
                    // LinkedHashMap, and non-object entries are skipped by the instanceof test.
                    List entries = (List) mapper.readValue(json_output, List.class);
                    if (entries.size() > 0) {
                        for (Object elem : entries) {
                            if (elem instanceof LinkedHashMap) {
                                map = ((LinkedHashMap) elem);
                            } else {
                                continue;
                            }
                            // ri is reset for each entry, so types other than the four handled
                            // leave it null and the entry is dropped.
                            ri = null;
                            String type = (String) map.get("type");
                            if (type.equals("group")) {
                                ri = new RowItem();
                                ri.type = "group";
                                ri.name = (String) (map.get("title"));
                                ri.reason_code = ((String) (map.get("reason_code")));
                                // reason_extra goes into one of three fields depending on its JSON
                                // type: object, integer or string.
                                if (map.get("reason_extra") instanceof LinkedHashMap)
                                    ri.reason_extra = (LinkedHashMap<String, Object>) (map.get("reason_extra"));
                                else if (map.get("reason_extra") instanceof Integer)
                                    ri.reason_extra_int = (Integer) (map.get("reason_extra"));
                                else if (map.get("reason_extra") instanceof String)
                                    ri.reason_extra_string = (String) (map.get("reason_extra"));
                            } else if (type.equals("link")) {
                                ri = new RowItem();
                                ri.type = "link";
                                if (map.containsKey("topic_name") && map.containsKey("topic_id")) {
                                    String topic_name = (String) (map.get("topic_name"));
                                    int topic_id = (Integer) (map.get("topic_id"));
                                    Topic topic = new Topic();
                                    topic.id = topic_id;
                                    topic.name = topic_name;
                                    ri.assigned_topic = topic;
                                }

                                // Link and app ids arrive as JSON integers and are stored as
                                // strings; event ids arrive as strings.
                                ri.id = Integer.toString((Integer) (map.get("link_id")));
                                ri.category = (String) (map.get("category"));
                                ri.description = (String) (map.get("description"));
                                ri.name = (String) (map.get("title"));
                                ri.item_url = ((String) (map.get("url")));
                                ri.image_url = ((String) (map.get("image_url")));
                                // Server-relative image paths starting with '/' are made absolute,
                                // so '/img/a.png' becomes server_base followed by '/img/a.png'.
                                if (ri.image_url.charAt(0) == '/')
                                    ri.image_url = FenverexGlobals.getInstance().server_base + ri.image_url;
                                ri.last_updated = (String) (map.get("last_updated"));
                                ri.numlikes = (Integer) (map.get("numlikes"));
                                ri.numshares = (Integer) (map.get("numshares"));
                            } else if (type.equals("app")) {
                                ri = new RowItem();
                                ri.type = "app";
                                if (map.containsKey("topic_name") && map.containsKey("topic_id")) {
                                    String topic_name = (String) (map.get("topic_name"));
                                    int topic_id = (Integer) (map.get("topic_id"));
                                    Topic topic = new Topic();
                                    topic.id = topic_id;
                                    topic.name = topic_name;
                                    ri.assigned_topic = topic;
                                }
                                ri.id = Integer.toString((Integer) (map.get("app_id")));
                                ri.category = (String) (map.get("category"));
                                ri.description = (String) (map.get("description"));
                                ri.name = (String) (map.get("name"));
                                ri.item_url = ((String) (map.get("marketlink")));
                                ri.image_url = ((String) (map.get("image")));
                                if (ri.image_url.charAt(0) == '/')
                                    ri.image_url = FenverexGlobals.getInstance().server_base + ri.image_url;
                                ri.last_updated = (String) (map.get("updated"));

                                ri.publisher = (String) (map.get("publisher"));
                                // The rating arrives as a JSON string and is parsed to a float.
                                ri.rating = Float.parseFloat((String) (map.get("rating")));
                                ri.size = (String) (map.get("size"));
                                ri.num_downloads = (String) (map.get("installs"));

                                ri.screenshot1 = ((String) (map.get("screenshot1")));
                                ri.screenshot2 = ((String) (map.get("screenshot2")));
                                ri.screenshot3 = ((String) (map.get("screenshot3")));
                                ri.screenshot4 = ((String) (map.get("screenshot4")));

                                ri.rating = Float.parseFloat((String) (map.get("rating")));
                                ri.num_ratings = (Integer) (map.get("num_ratings"));
                                ri.price = (String) (map.get("price"));
                            } else if (type.equals("event")) {
                                ri = new RowItem();
                                ri.type = "event";
                                if (map.containsKey("topic_name") && map.containsKey("topic_id")) {
                                    String topic_name = (String) (map.get("topic_name"));
                                    int topic_id = (Integer) (map.get("topic_id"));
                                    Topic topic = new Topic();
                                    topic.id = topic_id;
                                    topic.name = topic_name;
                                    ri.assigned_topic = topic;
                                }

                                ri.id = (String) (map.get("id"));
                                // Events use the venue name as their category, or an empty string
                                // when there is none.
                                if (map.containsKey("venue_name"))
                                    ri.category = (String) (map.get("venue_name"));
                                else
                                    ri.category = "";
                                ri.description = (String) (map.get("description"));
                                ri.name = (String) (map.get("title"));
                                ri.item_url = ((String) (map.get("url")));
                                ri.image_url = ((String) (map.get("image")));
                                if (ri.image_url.charAt(0) == '/')
                                    ri.image_url = FenverexGlobals.getInstance().server_base + ri.image_url;
                                ri.last_updated = (String) (map.get("modified"));

                                ri.publisher = (String) (map.get("owner"));
                                if (map.containsKey("start_time"))
                                    ri.start_time = (String) (map.get("start_time"));
                            }
                            if (ri != null) {
                                similar.add(ri);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return similar;
        }

        @Override
        protected void onPostExecute(ArrayList<RowItem> similar) {
            // populate the 'View more like this' row individually here
            ImageLoader loader = new ImageLoader(ItemDetailActivity.this);
            // Fills at most six slots in list order; further items stay in the list but get no
            // view. The cached URL with its inline base64 content is used when present. Each image
            // gets the activity as click listener, so onClick can map it back by position.
            int pos = 0;
            for (RowItem ri : similar) {
                if (pos < 6) {
                    TextView tv = (TextView)findViewById(text_view_ids[pos]);
                    ImageView iv = (ImageView)findViewById(image_view_ids[pos]);
                    tv.setText(ri.name);
                    if (ri.cached_image_url != null)
                        loader.DisplayImage(ri.cached_image_url, ri.image_url, ri.image_content_base64, iv, ri);
                    else
                        loader.DisplayImage(ri.image_url, ri.image_url, null, iv, ri);
                    iv.setOnClickListener(ItemDetailActivity.this);
                    pos++;
                }
            }
        }
    }

    /**
     * The '\\A' delimiter matches only at the start of the input, so next() returns the whole
     * stream as one token. An empty stream throws NoSuchElementException, and the method returns
     * an empty string. The caller closes the stream.
     */
    public String convertStreamToString(InputStream is) {
        String s = "";
        try {
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
        }
        return s;
    }

    /**
     * Html.fromHtml calls this for every img tag in the description. Each image gets a
     * LevelListDrawable whose level 0 is transparent and whose bounds are 0 by 0, so inline images
     * take no room in the text.
     */
    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // Inline images are not loaded; an empty placeholder is returned instead
            LevelListDrawable d = new LevelListDrawable();
            Drawable empty = getResources().getDrawable(android.R.color.transparent);
            d.addLevel(0, 0, empty);
            TextView tv = (TextView) findViewById(R.id.id_description);
            int width = tv.getWidth();
            int height = tv.getHeight();
            d.setBounds(0, 0, 0, 0);
            return d;
        }
    }

    /**
     * Loads an image into a LevelListDrawable placeholder: params[0] is the URL and params[1] the
     * drawable. On success the bitmap is added as level 1, the bounds grow to the bitmap's size
     * and the level switches to it. On any listed failure the placeholder stays as it was.
     */
    class ImageGetterLoadImage extends AsyncTask<Object, Void, Bitmap> {

        private LevelListDrawable mDrawable;

        @Override
        protected Bitmap doInBackground(Object... params) {
            String source = (String) params[0];
            mDrawable = (LevelListDrawable) params[1];
            Log.d(TAG, "doInBackground " + source);
            try {
                InputStream is = new URL(source).openStream();
                return BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.d(TAG, "onPostExecute drawable " + mDrawable);
            Log.d(TAG, "onPostExecute bitmap " + bitmap);
            if (bitmap != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                mDrawable.addLevel(1, 1, bitmapDrawable);
                mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                mDrawable.setLevel(1);
            }
        }
    }

    /**
     * Dispatches touches on links in a TextView to the link's ClickableSpan
     */
    public class LinkMovementMethodOverride implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TextView widget = (TextView) v;
            Object text = widget.getText();
            if (text instanceof Spanned) {
                Spanned buffer = (Spanned) text;

                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts the touch point into text coordinates by removing the padding and
                    // adding the scroll. The layout then gives the line, and the offset within
                    // that line.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = buffer.getSpans(off, off,
                            ClickableSpan.class);

                    // A down or an up over a link is consumed so the view keeps getting the
                    // gesture, but only the up fires the span's click. Touches anywhere else
                    // return false and get normal handling.
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                             link[0].onClick(widget);
                        }
                        return true;
                    }

                }

            }
            return false;
        }
    }

    /**
     * Retrieves a single item from the server and shows it once it arrives.
     */
    class RetrieveItemTask extends  FeedFetcher {

        int pagenum = 0;
        /**
         * Requests the 'item' feed for the given id through FeedFetcher, bound to this activity.
         */
        public RetrieveItemTask(String item_id) {
            super("item", ItemDetailActivity.this, item_id);
        }

        /**
         * Each returned row is passed to populateScreen in turn, so several rows fill the screen
         * once per row and the last one stays in m_ri. The menu is then invalidated so the browse
         * icon and favorite star match the loaded item.
         */
        @Override
        protected void onPostExecute(ArrayList<RowItem> newRows) {
            super.onPostExecute(newRows);
            Log.d("FeedFetcher", "onPostExecute called");
            RowItem ri1 = new RowItem();
            for (RowItem row : newRows) {
                Log.d("FeedFetcher", "Retrieved row item for " + row.id + "," + row.name);
                retrievedRowItem = row;
                populateScreen(retrievedRowItem);
            }
            invalidateOptionsMenu();
        }
    }


}   // CLASS ItemDetailActivity
