/*
 * Fetches pages of feed entries from a fixed HTTP server on a background thread and turns the JSON
 * reply into RowItem objects. A constructor records what to fetch: a feed type, an optional view
 * type, an optional Driver that narrows the feed to a topic, keyword or collection, and location,
 * time, query or similar-item parameters. doInBackground builds one request URL per page argument,
 * adds login credentials and the stored cookie, reads the reply as a JSON array and hands each
 * object to readHashMap, which maps its fields by the entry's type. Failures are logged, reported
 * to Crashlytics and leave connection_error set for the caller to inspect, while page_received
 * keeps any page number the server returned. The progress indicator is shown on start and hidden
 * in onPostExecute unless skip_progressbar is set before execution.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Takes page identifiers as String parameters, reports no progress values, and yields the combined
 * rows of every page it fetched.
 */
public class FeedFetcher extends AsyncTask<String, Void, ArrayList<RowItem>> {
    public static final String TAG = "FeedFetcher";

    /**
     * Chooses the default endpoint and many overrides in doInBackground; every constructor sets
     * it, and the equals calls on it there require it to be non-null.
     */
    String feedType = null;
    /**
     * Selects sort or listing endpoints and keeps "Recommended" unless a viewType constructor is
     * used; it also gates the events block, which runs only for "Recommended" or
     * "Recommendations".
     */
    String viewType = "Recommended";
    /**
     * Search text for the "search" and "domain" feeds, form-encoded into the URL.
     */
    String query_str;
    Activity ctx;
    /**
     * When non-null and the feed type is not "events", its type picks a topic, keyword or
     * collection endpoint that replaces the URL the feed type chose.
     */
    Driver driver;
    /**
     * Set by doInBackground when any page fails and never reset, so one failed page marks the
     * whole run even if other pages returned rows.
     */
    public boolean connection_error = false;
    /**
     * Must be set before execute() to take effect, since doInBackground and onPostExecute both
     * read it.
     */
    public boolean skip_progressbar = false;
    /**
     * Last integer element seen in a reply's JSON array; stays -1 when no reply contains one, and
     * with several pages the last page read wins.
     */
    int page_received = -1;
    /**
     * Sent as the content_type query parameter on collection, search and keyword URLs;
     * constructors taking a viewType but no content type set it to "awe".
     */
    String content_type;
    /**
     * Collection used by the "topic" and "collection" feeds when no driver applies.
     */
    int collection_id;
    /**
     * Location, radius and time string are sent only on the events endpoints.
     */
    double mLastLatitude;
    double mLastLongitude;
    String mDistance;
    String mTimeStr;
    /**
     * Source item for the "mlt" feed, whose type, name and description form the similar-items
     * query; its name must be non-null there because it is form-encoded.
     */
    RowItem mlt_item;
    /**
     * Identifier for the "item" feed, inserted into the URL as is.
     */
    String item_id;

    /**
     * Shortest form, for feeds such as "web" that need no extra parameters; viewType stays
     * "Recommended" and content_type stays null.
     */
    public FeedFetcher(String feedType, Activity ctx) {
        this.feedType = feedType;
        this.ctx = ctx;
    }
    public FeedFetcher(String feedType, Activity ctx, int collection_id, double mLastLatitude, double mLastLongitude, String mDistance, String mTimeStr, RowItem mlt_item ) {
        this.collection_id = collection_id;
        this.mLastLatitude = mLastLatitude;
        this.mLastLongitude = mLastLongitude;
        this.mDistance = mDistance;
        this.mTimeStr = mTimeStr;
        this.mlt_item = mlt_item;
        this.feedType = feedType;
        this.ctx = ctx;
    }
    public FeedFetcher(String feedType, Activity ctx, int collection_id, double mLastLatitude, double mLastLongitude, String mDistance, String mTimeStr, RowItem mlt_item, String content_type ) {
        this.collection_id = collection_id;
        this.mLastLatitude = mLastLatitude;
        this.mLastLongitude = mLastLongitude;
        this.mDistance = mDistance;
        this.mTimeStr = mTimeStr;
        this.mlt_item = mlt_item;
        this.feedType = feedType;
        this.ctx = ctx;
        this.content_type = content_type;
    }
    /**
     * The only constructor that sets query_str, which the "search" and "domain" feeds need.
     */
    public FeedFetcher(String feedType, Activity ctx, int collection_id, double mLastLatitude, double mLastLongitude, String mDistance, String mTimeStr, RowItem mlt_item, String content_type, String query_str ) {
        this.collection_id = collection_id;
        this.mLastLatitude = mLastLatitude;
        this.mLastLongitude = mLastLongitude;
        this.mDistance = mDistance;
        this.mTimeStr = mTimeStr;
        this.mlt_item = mlt_item;
        this.feedType = feedType;
        this.ctx = ctx;
        this.content_type = content_type;
        this.query_str = query_str;
    }
    /**
     * Used for the "item" feed, which needs only the item identifier.
     */
    public FeedFetcher(String feedType, Activity ctx, String item_id) {
        this.feedType = feedType;
        this.ctx = ctx;
        this.item_id = item_id;
    }
    /**
     * Driverless form that also sets the view type; content_type is fixed to "awe".
     */
    public FeedFetcher(String feedType, String viewType, Activity ctx, int collection_id, double mLastLatitude, double mLastLongitude, String mDistance, String mTimeStr, RowItem mlt_item) {
        this.collection_id = collection_id;
        this.viewType = viewType;
        this.mLastLatitude = mLastLatitude;
        this.mLastLongitude = mLastLongitude;
        this.mDistance = mDistance;
        this.mTimeStr = mTimeStr;
        this.mlt_item = mlt_item;
        this.feedType = feedType;
        this.ctx = ctx;
        this.content_type = "awe";
    }
    /**
     * Adding a non-null driver makes doInBackground prefer the driver endpoints over the view-type
     * and feed-type ones.
     */
    public FeedFetcher(String feedType, String viewType, Driver driver, Activity ctx, int collection_id, double mLastLatitude, double mLastLongitude, String mDistance, String mTimeStr, RowItem mlt_item) {
        this.collection_id = collection_id;
        this.viewType = viewType;
        this.driver = driver;
        this.mLastLatitude = mLastLatitude;
        this.mLastLongitude = mLastLongitude;
        this.mDistance = mDistance;
        this.mTimeStr = mTimeStr;
        this.mlt_item = mlt_item;
        this.feedType = feedType;
        this.ctx = ctx;
        this.content_type = "awe";
    }
    public FeedFetcher(String feedType, String viewType, Driver driver, Activity ctx, int collection_id, double mLastLatitude, double mLastLongitude, String mDistance, String mTimeStr, RowItem mlt_item, String content_type) {
        this.collection_id = collection_id;
        this.viewType = viewType;
        this.driver = driver;
        this.mLastLatitude = mLastLatitude;
        this.mLastLongitude = mLastLongitude;
        this.mDistance = mDistance;
        this.mTimeStr = mTimeStr;
        this.mlt_item = mlt_item;
        this.feedType = feedType;
        this.ctx = ctx;
        this.content_type = content_type;
    }

    /**
     * Converts one JSON object from the reply into a RowItem, choosing field names by its "type"
     * value. The casts assume the JSON types Jackson produces, so a field of another type throws
     * ClassCastException, which reaches doInBackground's catch and ends processing of that page
     * while keeping rows already added.
     */
    @SuppressWarnings("unchecked")
    public RowItem readHashMap(LinkedHashMap<String,Object> map)
    {
        RowItem ri = null;
        // A map without a "type" string throws NullPointerException on the equals below; a type
        // other than group, link, app or event leaves ri null, and the caller drops it.
        String type = (String) map.get("type");
        if(type.equals("group"))
        {
            ri = new RowItem();
            ri.type = "group";
            ri.name = (String) map.get("title");
            ri.reason_code = (String) map.get("reason_code");
            // reason_extra may be an object, a number or a string, each kept in its own field; any
            // other value, or none, leaves all three unset.
            if(map.get("reason_extra") instanceof LinkedHashMap<?,?>)
            {
                ri.reason_extra = (LinkedHashMap<String,Object>) map.get("reason_extra");
            }
            else if(map.get("reason_extra") instanceof Integer)
            {
                ri.reason_extra_int = (Integer) map.get("reason_extra");
            }
            else if(map.get("reason_extra") instanceof String)
            {
                ri.reason_extra_string = (String) map.get("reason_extra");
            }
        }
        else if(type.equals("link"))
        {
            ri = new RowItem();
            ri.type = "link";
            // link_id must be a JSON integer; Integer.toString turns 42 into "42", the String form
            // the other entry types also use for ids.
            ri.id = Integer.toString((Integer) map.get("link_id"));
            if(map.containsKey("topic_name") && map.containsKey("topic_id"))
            {
                String topic_name = (String) map.get("topic_name");
                int topic_id = (Integer) map.get("topic_id");
                Topic topic = new Topic();
                topic.id = topic_id;
                topic.name = topic_name;
                ri.assigned_topic = topic;
            }
            if(map.containsKey("comment"))
            {
                ri.comment = (String) map.get("comment");
            }
            if(map.containsKey("collection_id"))
            {
                ri.collection_id = (Integer) map.get("collection_id");
            }
            else
            {
                // -1 marks an entry that belongs to no collection.
                ri.collection_id = -1;
            }
            if(map.containsKey("collection_name"))
            {
                ri.collection_name = (String) map.get("collection_name");
            }
            ri.category = (String) map.get("category");
            ri.description = (String) map.get("description");
            ri.name = (String) map.get("title");
            // Without orig_name the title stands in, so orig_name is non-null whenever the title
            // is.
            if(map.containsKey("orig_name"))
            {
                ri.orig_name = (String) map.get("orig_name");
            }
            else
            {				
                ri.orig_name = ri.name;
            }
            // The list is created even when keywords are absent, so callers get an empty list
            // rather than null. Splitting keeps spaces: "a, b" gives "a" and " b".
            ri.keywords = new ArrayList<String>();
            if(map.containsKey("keywords"))
            {
                String[] keywords = ((String) map.get("keywords")).split(",");
                for(String kw : keywords)
                {
                    ri.keywords.add(kw);
                }
            }
            else
            {
                Log.i(TAG, "No keywords in item");
            }
            ri.item_url = (String) map.get("url");
            if(map.containsKey("cached_image_url"))
            {
                ri.cached_image_url = (String) map.get("cached_image_url");
            }
            if(map.containsKey("image_content_base64"))
            {
                ri.image_content_base64 = (String) map.get("image_content_base64");
            }
            // Dimensions are read only as a pair, so a map with just one of them sets neither.
            if(map.containsKey("image_height") && map.containsKey("image_width"))
            {
                ri.image_height = (Integer) map.get("image_height");
                ri.image_width = (Integer) map.get("image_width");
            }
            if(map.containsKey("image_url"))
            {
                ri.image_url = (String) map.get("image_url");
                // A path starting with "/" is relative to the feed server, so the server origin is
                // prefixed; absolute URLs are kept as they are.
                if(ri.image_url != null)
                {
                    if(ri.image_url.startsWith("/"))	// server-relative path
                    {
                        ri.image_url = "http://feeds.example:8082"+ri.image_url;
                    }
                }
            }
            ri.last_updated = (String) map.get("last_updated");
            ri.first_indexed = (String) map.get("first_indexed");			
            if(map.containsKey("like_state"))
                ri.likeState = (Integer) map.get("like_state");
            ri.numlikes = (Integer) map.get("numlikes");
            ri.numshares = (Integer) map.get("numshares");
        }
        else if(type.equals("app"))
        {
            ri = new RowItem();
            ri.type = "app";
            if(map.containsKey("topic_name") && map.containsKey("topic_id"))
            {
                String topic_name = (String) map.get("topic_name");
                int topic_id = (Integer) map.get("topic_id");
                Topic topic = new Topic();
                topic.id = topic_id;
                topic.name = topic_name;
                ri.assigned_topic = topic;
            }
            if(map.containsKey("comment"))
            {
                ri.comment = (String) map.get("comment");
            }
            if(map.containsKey("collection_id"))
            {
                ri.collection_id = (Integer) map.get("collection_id");
            }
            else
            {
                ri.collection_id = -1;
            }
            if(map.containsKey("collection_name"))
            {
                ri.collection_name = (String) map.get("collection_name");
            }				
            // Apps use their own keys: app_id for the id, name for the title, marketlink for the
            // URL, image for the picture, updated for the time and installs for the download
            // count.
            ri.id = Integer.toString((Integer) map.get("app_id"));
            ri.category = (String) map.get("category");
            ri.description = (String) map.get("description");
            ri.name = (String) map.get("name");
            if(map.containsKey("orig_name"))
            {
                ri.orig_name = (String) map.get("orig_name");
            }
            else
            {
                ri.orig_name = ri.name;
            }
            ri.item_url = (String) map.get("marketlink");
            ri.image_url = (String) map.get("image");
            if(ri.image_url != null && ri.image_url.startsWith("/"))	// server-relative path
            {
                ri.image_url = "http://feeds.example:8082"+ri.image_url;
            }
            if(map.containsKey("cached_image_url"))
            {
                ri.cached_image_url = (String) map.get("cached_image_url");
            }
            ri.last_updated = (String) map.get("updated");
            ri.publisher = (String) map.get("publisher");
            if(map.containsKey("like_state"))
                ri.likeState = (Integer) map.get("like_state");
            ri.size = (String) map.get("size");
            ri.num_downloads = (String) map.get("installs");
            ri.screenshot1 = (String) map.get("screenshot1");
            ri.screenshot2 = (String) map.get("screenshot2");
            ri.screenshot3 = (String) map.get("screenshot3");
            ri.screenshot4 = (String) map.get("screenshot4");
            // rating arrives as a string and is parsed; a missing or non-numeric value throws,
            // which ends processing of the page in doInBackground.
            ri.rating = Float.parseFloat((String) map.get("rating"));
            ri.num_ratings = (Integer) map.get("num_ratings");
            ri.price = (String) map.get("price");
        }
        // Events carry id, title, venue, time and location under their own keys, and several
        // fields get fallbacks instead of failing.
        if(type.equals("event"))	{
            ri = new RowItem();
            ri.type = "event";
            // The id may be a string or a number: a number makes the String cast throw
            // ClassCastException and the catch converts it instead, so 42 becomes "42".
            try {
                ri.id = (String) map.get("id");
            }
            catch(Exception e) {
                ri.id = ""+(Integer) map.get("id");
            }
            if(map.containsKey("comment"))
            {
                ri.comment = (String) map.get("comment");
            }
            if(map.containsKey("collection_id"))
            {
                ri.collection_id = (Integer) map.get("collection_id");
            }
            else
            {
                ri.collection_id = -1;
            }
            if(map.containsKey("collection_name"))
            {
                ri.collection_name = (String) map.get("collection_name");
            }
            if(map.containsKey("topic_name") && map.containsKey("topic_id"))
            {
                String topic_name = (String) map.get("topic_name");
                int topic_id = (Integer) map.get("topic_id");
                Topic topic = new Topic();
                topic.id = topic_id;
                topic.name = topic_name;
                ri.assigned_topic = topic;
            }
            // For events, category holds the venue name, or "" when the venue is missing.
            if(map.containsKey("venue_name")) {
                try {
                    ri.category = (String) map.get("venue_name");
                }
                catch(Exception e) {
                    ri.category = "";
                }
            }
            else {
                ri.category = "";
            }

            ri.description = (String) map.get("description");
            ri.name = (String) map.get("title");
            if(map.containsKey("orig_name"))
            {
                ri.orig_name = (String) map.get("orig_name");
            }
            else
            {
                ri.orig_name = ri.name;
            }
            ri.item_url = (String) map.get("url");
            ri.image_url = (String) map.get("image");


            // The image falls back from image to image_url and then to a placeholder path, so
            // image_url is non-null at the startsWith check and always ends up absolute.
            if(ri.image_url == null)
            {
                ri.image_url = (String) map.get("image_url");
                if(ri.image_url == null) {
                    ri.image_url = "/screenshots/noimage.png";
                }
            }
            if(ri.image_url.startsWith("/"))	// server-relative path
            {
                ri.image_url = "http://feeds.example:8082" + ri.image_url;
            }

            if(map.containsKey("cached_image_url"))
            {
                ri.cached_image_url = (String) map.get("cached_image_url");
            }
            // Events map modified to last_updated and owner to publisher.
            ri.last_updated = (String) map.get("modified");
            ri.publisher = (String) map.get("owner");
            if(map.containsKey("start_time")) {
                ri.start_time = (String) map.get("start_time");
                // Drops the last three characters of the start time, so a value of length 19 keeps
                // 16; a value shorter than three characters throws, ending the page.
                ri.start_time = ri.start_time.substring(0, ri.start_time.length()-3);
            }
            if(map.containsKey("duration")) {
                ri.duration = (String) map.get("duration");
            }
            if(map.containsKey("like_state"))
                ri.likeState = (Integer) map.get("like_state");

            // The address is built in two passes: with venue_address "1 Main" and city_name "Town"
            // the first gives "1 Main Town<br/><br/>"; with venue_name "Hall" the second replaces
            // it by "Hall<br/>1 Main Town", without the trailing breaks. A null part is
            // concatenated as the text "null", so the catches see only cast failures.
            String addr_str = "";
            ri.addr = "";
            if(map.containsKey("venue_address") && map.containsKey("city_name")){
                try {
                    addr_str = (String) map.get("venue_address") + " " + (String) map.get("city_name");
                    ri.addr = addr_str + "<br/><br/>";
                }
                catch(Exception e) {
                    Log.d("FeedFetcher", "Couldn't construct address string");
                }
            }
            if(map.containsKey("venue_name")) {
                try {
                    String venue_str = (String) map.get("venue_name");
                    ri.addr = venue_str + "<br/>" + addr_str;
                }
                catch(Exception e) {
                    ri.addr = addr_str;
                }
            }
            // Coordinates may arrive as JSON numbers or as strings; when neither cast nor parse
            // succeeds the empty catch leaves any coordinate not yet assigned unchanged.
            try {
                ri.latitude = (Double)map.get("latitude");
                ri.longitude = (Double)map.get("longitude");
            }
            catch(Exception e) {
                try {
                    ri.latitude = Double.parseDouble((String)map.get("latitude"));
                    ri.longitude = Double.parseDouble((String)map.get("longitude"));
                }
                catch(Exception e2) {

                }

            }
        }
        return ri;
    }

    /**
     * Runs on the worker thread and loops over the page arguments; each page is fetched and parsed
     * on its own, so an error on one is logged and the loop goes on with the next. The returned
     * list may be partial or empty after errors, so callers check connection_error to tell an
     * empty feed from a failure.
     */
    @Override
    protected ArrayList<RowItem> doInBackground(String... pages)
    {
        // Progress views may only be changed on the UI thread, hence runOnUiThread from this
        // worker thread.
        if(!skip_progressbar)
        {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    ctx.setProgressBarIndeterminateVisibility(true);
                    ctx.setProgressBarVisibility(true);
                }
            });
        }
        ArrayList<RowItem> newRows = new ArrayList<RowItem>();
        for(String pageNum : pages)
        {
            try
            {
                String baseURI = "http://feeds.example:8082/";
                Log.d(TAG, "FeedFetcher called with viewType==" + viewType);
                String recsFeed ="";
                // The URL is chosen in layers: a default by feedType, then a driver or view-type
                // and feed-type override, then the events block, each later assignment replacing
                // the earlier. For feedType "search" with viewType "Trending", the app URL is
                // replaced by the trending URL and finally by the search URL, whose check comes
                // later.
                if(feedType.equals("item")) {
                    recsFeed = baseURI + "get_item?"+"item_id="+item_id;
                }
                else if(feedType.equals("web")) {
                    // Logged-out users get the chronological feed with a fixed user_id and no
                    // credentials; logged-in users are identified by the uid and authtoken
                    // appended further down.
                    if(!LocalPreferences.getUserLoggedInStatus(ctx.getApplicationContext()))
                        recsFeed = baseURI + "get_recs_chronological?"+"logged_in=false&user_id=30&latitude=0.0&longitude=0.0&page_length=50&page_num=" + pageNum + "&filter=" + feedType;
                    else
                        recsFeed = baseURI + "get_recs_chronological?"+"latitude=0.0&longitude=0.0&page_length=50&page_num=" + pageNum + "&filter=" + feedType;
                }
                else { // app
                    recsFeed = baseURI + "get_app_recs_grouped?"+"latitude=0.0&longitude=0.0&page_length=50&page_num=" + pageNum + "&filter=" + feedType;
                }


                // Driver endpoints apply to every feed type except "events", whose driver handling
                // is in the events block below.
                if((driver != null) && (!feedType.equals("events"))) {
                    Log.d(TAG, "Driver found, processing");
                    if(driver.type.equals("topic")) {
                        // The sort order is the lowercased view type, form-encoded, so "Most
                        // Popular" is sent as "most+popular".
                        String vt = URLEncoder.encode(viewType.toLowerCase(), "ISO-8859-1");
                        Log.d(TAG, "Retrieving feed for topic with sort order "+driver.topic.name+","+driver.topic.id+','+vt);
                        recsFeed = baseURI + "get_collection_items?"+"content_type="+content_type+"&collection_id=" + driver.topic.id + "&sort_order=" + vt + "&get_details=true&page=" + pageNum;
                    }
                    else if(driver.type.equals("keyword")) {
                        Log.d(TAG, "Retrieving feed for keyword "+driver.keyword);
                        recsFeed = baseURI + "expand_keyword_results?"+"content_type="+content_type+"&query=" + URLEncoder.encode(driver.keyword, "UTF-8") + "&get_details=true&page=" + pageNum;
                    }
                    else if(driver.type.equals("collection")) {
                        Log.d(TAG, "Retrieving collection feed "+driver.topic.name+","+driver.topic.id);
                        recsFeed = baseURI + "get_collection_items?"+"content_type="+content_type+"&collection_id=" + driver.topic.id + "&get_details=true&page=" + pageNum;
                    }
                }
                else {
                    // These are independent ifs, so when several match the last one wins; the
                    // feed-type checks come after the view-type checks and take precedence over
                    // them.
                    if(viewType.equals("expand")) {
                        // In this mode the page argument is a date string rather than a page
                        // number.
                        recsFeed = baseURI + "expand_date?"+"filter=" + feedType + "&datestr=" + pageNum;
                    }
                    if(viewType.equals("Recently Viewed")) {
                        recsFeed = baseURI + "get_recently_viewed?"+"page_length=50&page_num=" + pageNum;
                    }
                    if(viewType.equals("Favorites")) {
                        recsFeed = baseURI + "get_favorites?"+"page_length=50&page_num=" + pageNum;
                    }
                    if(viewType.equals("Most Popular")) {
                        recsFeed = baseURI + "get_most_popular?"+"page_length=50&page_num=" + pageNum+"&filter=" + feedType;
                    }
                    if(viewType.equals("Trending")) {
                        recsFeed = baseURI + "get_trending?"+"page_length=50&page_num=" + pageNum+"&filter=" + feedType;
                        Log.w("HTTP", "trending request: " + recsFeed);
                    }
                    if(viewType.equals("Social")) {
                        recsFeed = baseURI + "get_social_new?"+"page_length=50&page_num=" + pageNum+"&filter=" + feedType;
                    }
                    // The featured feeds ignore the page argument, so each page fetches the same
                    // list.
                    if(feedType.equals("featured")) {
                        recsFeed = baseURI + "get_featured_results?lightweight=true";
                    }
                    if(feedType.equals("featured_extended")) {
                        recsFeed = baseURI + "get_extended_featured_results?lightweight=true";
                    }
                    if(feedType.equals("topic")) {
                        recsFeed = baseURI + "get_collection_items?"+"content_type="+content_type+"&collection_id=" + collection_id + "&get_details=true&page=" + pageNum;
                    }
                    if(feedType.equals("search")) {
                        recsFeed = baseURI + "search?"+"content_type="+content_type+"&query="+URLEncoder.encode(query_str, "UTF-8") + "&get_details=true&page=" + pageNum;
                    }
                    if(feedType.equals("domain")) {
                        recsFeed = baseURI + "search_domain?"+"content_type="+content_type+"&query="+URLEncoder.encode(query_str, "UTF-8") + "&get_details=true&page=" + pageNum;
                    }
                    if(feedType.equals("collection")) {
                        // Unlike the "topic" feed, this URL sends neither content_type nor a page.
                        recsFeed = baseURI + "get_collection_items?"+"collection_id=" + collection_id + "&get_details=true";
                    }
                    if(feedType.equals("mlt")) {
                        // The similar-items query is built from the item itself; a null
                        // description is sent as empty and url is always empty.
                        recsFeed = baseURI + "recommend_similar?"+"num_results=50"+"&type=" + mlt_item.type+"&title="+URLEncoder.encode(mlt_item.name, "UTF-8")+"&description="+URLEncoder.encode(mlt_item.description == null ? "" : mlt_item.description, "UTF-8")+"&url="+URLEncoder.encode("", "UTF-8");
                    }
                }

                // For "events" with another view type, the URL chosen above is kept. Here a driver
                // of type topic, keyword or collection narrows the events to that topic name or
                // keyword, and without one the user's general event feed is requested.
                if(feedType.equals("events") && (viewType.equals("Recommended") || viewType.equals("Recommendations"))) {
                    Log.d(TAG, "EVENTS");
                    if(driver!=null) {
                        String viewArg = "recommended";
                        if(viewType.equals("Most Popular"))
                            viewArg = "popular";
                        else if(viewType.equals("Social"))
                            viewArg = "social";
                        else if(viewType.equals("Trending"))
                            viewArg = "trending";

                        if(driver.type.equals("topic")) {
                            // A null topic name is sent as the text "null", since string
                            // concatenation renders it that way.
                            String topic = driver.topic.name == null ? null : URLEncoder.encode(driver.topic.name, "UTF-8");
                            recsFeed = baseURI+"get_events_for_user_topic?topic="+topic+"&viewtype="+viewArg+"&pagenum="+pageNum+"&latitude="+mLastLatitude+"&longitude="+mLastLongitude+"&radius="+mDistance+"&timestr="+URLEncoder.encode(mTimeStr, "UTF-8");
                        }
                        else if(driver.type.equals("keyword")) {
                            recsFeed = baseURI+"get_events_for_user_topic?topic="+URLEncoder.encode(driver.keyword, "UTF-8")+"&viewtype="+viewArg+"&pagenum="+pageNum+"&latitude="+mLastLatitude+"&longitude="+mLastLongitude+"&radius="+mDistance+"&timestr="+URLEncoder.encode(mTimeStr, "UTF-8");
                        }
                        else if(driver.type.equals("collection")) {
                            recsFeed = baseURI+"get_events_for_user_topic?topic="+URLEncoder.encode(driver.topic.name, "UTF-8")+"&viewtype="+viewArg+"&pagenum="+pageNum+"&latitude="+mLastLatitude+"&longitude="+mLastLongitude+"&radius="+mDistance+"&timestr="+URLEncoder.encode(mTimeStr, "UTF-8");
                        }
                    }
                    else {
                        String viewArg = "recommended";
                        if(viewType.equals("Most Popular"))
                            viewArg = "popular";
                        else if(viewType.equals("Social"))
                            viewArg = "social";
                        else if(viewType.equals("Trending"))
                            viewArg = "trending";
                        recsFeed = baseURI+"get_events_for_user?"+"viewtype="+viewArg+"&pagenum="+pageNum+"&latitude="+mLastLatitude+"&longitude="+mLastLongitude+"&radius="+mDistance+"&timestr="+URLEncoder.encode(mTimeStr, "ISO-8859-1");
                        Log.d(TAG, "Making request to "+recsFeed);
                    }
                }

                // Every URL built above already has a query string, so credentials are appended
                // with "&". The token is form-encoded so that "&" or "=" inside it cannot split
                // the query.
                if(LocalPreferences.getUserLoggedInStatus(ctx.getApplicationContext()))
                {
                    int uid = LocalPreferences.getLoggedInUserID(ctx.getApplicationContext());
                    String authtoken = LocalPreferences.getAuthToken(ctx.getApplicationContext());
                    recsFeed += "&uid="+uid+"&authtoken="+URLEncoder.encode(authtoken, "UTF-8");
                }

                // A malformed URL throws here and goes through the catch below like any other
                // failure.
                URL url = new URL(recsFeed);
                // the auth token is masked before logging
                Log.d(TAG, "Calling "+recsFeed.replaceAll("authtoken=[^&]*", "authtoken=<hidden>"));
                String cookie = LocalPreferences.getCookie(ctx.getApplicationContext());

                Log.d(TAG, "Opening connection, setting cookie string");
                URLConnection connection = url.openConnection();

                // The stored session cookie goes with every request; the cast below holds because
                // every URL uses http.
                connection.setRequestProperty("Cookie", cookie);
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int responseCode;
                Log.d(TAG, "Getting response code");
                // getResponseCode performs the request; only 200 is parsed, and any other code is
                // turned into an exception so it takes the same error path as network failures.
                responseCode = httpConnection.getResponseCode();
                if((responseCode == HttpURLConnection.HTTP_OK))
                {
                    Log.d(TAG, "Got HTTP_OK");
                    InputStream in = httpConnection.getInputStream();

                    String json_output = convertStreamToString(in);
                    httpConnection.disconnect();
                    ObjectMapper mapper = new ObjectMapper();

                    // The reply must be a top-level JSON array; Jackson maps its objects to
                    // LinkedHashMap and its small integers to Integer, which the loop below relies
                    // on.
                    List<Object> entries = mapper.readValue(json_output, List.class);
                    if(entries.size() > 0)
                    {
                        for(Object elem : entries)
                        {
                            // Objects become rows and integers record the server's page number;
                            // any other element is ignored, and null rows from unknown types are
                            // dropped.
                            if(elem instanceof LinkedHashMap<?,?>)
                            {
                                @SuppressWarnings("unchecked")	
                                LinkedHashMap<String,Object> map = (LinkedHashMap<String,Object>)elem;
                                RowItem ri = readHashMap(map);
                                if(ri!=null){
                                    newRows.add(ri);
                                }
                            }
                            else if(elem instanceof Integer)
                            {
                                page_received = (Integer) elem;
                            }
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "responseCode: "+responseCode);
                    Log.d(TAG,"alert_displaying: "+FenverexGlobals.alert_displaying);
                    // The connection is released before the exception leaves this block.
                    httpConnection.disconnect();

                    throw(new Exception("FeedFetcher HTTP URL Connection responseCode: " + responseCode));
                }

            }
            catch(Throwable e)
            {
                // Catching Throwable keeps one bad page, including a parse error inside
                // readHashMap, from ending the loop; rows added before the failure stay in
                // newRows.
                e.printStackTrace();
                connection_error = true;
                Log.w(TAG, "throwable error caught: " + e);
                // send exception to crashlytics
                Crashlytics.logException(e);
            }
        }
        return newRows;
    }
    /**
     * Runs on the UI thread after doInBackground; it only hides the progress indicators and does
     * nothing with the rows itself.
     */
    @Override
    protected void onPostExecute(ArrayList<RowItem> newRows)
    {
        Log.d(TAG, "onPostExecute");
        if(!skip_progressbar)
        {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    ctx.setProgressBarIndeterminateVisibility(false);
                    ctx.setProgressBarVisibility(false);
                }
            });
        }
    }
    /**
     * Reads the whole stream as one token, since the \A delimiter matches only at the start of
     * input, decoding with the platform default charset. An empty stream makes next() throw
     * NoSuchElementException, so "" is returned.
     */
    public String convertStreamToString(java.io.InputStream is) {
        String s = "";
        try {
            s = new java.util.Scanner(is).useDelimiter("\\A").next();
        }
        catch(java.util.NoSuchElementException e) {
        }
        return s;
    }
}
