/*
 * Runs one GET per execute call off the main thread and gives the body, or CONNECTIONERROR, to the
 * FetcherCallback on the main thread. doInBackground looks the action up in PARAMS, pairs each
 * later param with the name at the same index, and URL-encodes the values. For backend actions it
 * also adds the logged-in user's uid and authtoken and sends the stored cookie. Bodies of error
 * statuses are returned just like successes, so callers see the server's error text rather than
 * CONNECTIONERROR.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Sends one GET to the backend and hands the response body to the callback on the main thread.
 * params[0] is an action (the request goes to server_base + action) or an absolute URL; the later
 * params fill, in order, the query parameters PARAMS names for it. A request that cannot reach the
 * server gives CONNECTIONERROR.
 */
public class HttpFetcher extends AsyncTask<String, Void, String> {
    public static final String TAG = "HttpFetcher";
    public static final String CONNECTIONERROR = "CONNECTIONERROR";

    /** Action (or absolute URL) → the names of the query parameters its later params fill. */
    public static final HashMap<String, String[]> PARAMS = new HashMap<String, String[]>();
    static {
        // Array order is the order callers pass values in; for example, execute("login", "a", "b")
        // builds email=a&password=b.
        PARAMS.put("register", new String[] {"email", "password", "first_name", "last_name", "birthday"});
        PARAMS.put("login", new String[] {"email", "password"});
        PARAMS.put("set_gcm_regid", new String[] {"regid"});
        PARAMS.put("track_push_opened", new String[] {"tracker_id"});
        // An empty array means the action takes no values beyond the session ones.
        PARAMS.put("get_suggested_keywords", new String[] {});
        PARAMS.put("keyword_autocomplete", new String[] {"query"});
        PARAMS.put("recent_searches", new String[] {});
        PARAMS.put("add_user_keyword", new String[] {"keyword"});
        PARAMS.put("remove_user_keyword", new String[] {"keyword"});
        PARAMS.put("update_user_keyword", new String[] {"keyword", "new_keyword"});
        PARAMS.put("remove_user_url", new String[] {"url"});
        PARAMS.put("hide_item", new String[] {"item_id", "topic_id", "keywords"});
        PARAMS.put("add_favorite", new String[] {"item_id"});
        PARAMS.put("remove_favorite", new String[] {"item_id"});
        PARAMS.put("create_item", new String[] {"text"});
        PARAMS.put("add_user_to_collection", new String[] {"collection_id"});
        PARAMS.put("delete_collection", new String[] {"collection_id"});
        PARAMS.put("create_collection", new String[] {"name", "visibility"});
        PARAMS.put("add_item_to_collection", new String[] {"item_id", "collection_id", "comment", "topic_id"});
        // An absolute URL is looked up the same way, under its own key.
        PARAMS.put("https://maps.googleapis.com/maps/api/place/details/json", new String[] {"reference"});
    }

    public interface FetcherCallback {
        void onPostExecute(String result);
    }

    Context ctx;
    FetcherCallback callback;

    public HttpFetcher(Context ctx, FetcherCallback callback) {
        this.ctx = ctx;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        String action = params[0];
        String[] names = PARAMS.get(action);
        // An unknown action, or more values than names, throws; fewer values than names just sends
        // fewer parameters. The exception is not an IOException, so the catch below does not turn
        // it into CONNECTIONERROR.
        if (names == null || names.length < params.length - 1)
            throw new IllegalArgumentException("HttpFetcher: no parameter names for " + action);
        // an absolute URL is a third party's: it gets neither our session nor our credentials
        boolean absolute = action.startsWith("http");
        Context app = ctx.getApplicationContext();
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 1; i < params.length; i++) {
                // A null value is sent as an empty parameter, for example email=.
                String value = params[i] == null ? "" : params[i];
                query.append('&').append(names[i - 1]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            // Session parameters are added only for backend actions, and only while the user is
            // logged in.
            if (!absolute && LocalPreferences.getUserLoggedInStatus(app)) {
                query.append("&uid=").append(LocalPreferences.getLoggedInUserID(app));
                query.append("&authtoken=").append(URLEncoder.encode(LocalPreferences.getAuthToken(app), "UTF-8"));
            }
            // substring(1) drops the leading &; with no parameters, no ? is added and the URL is
            // the bare action.
            String url = (absolute ? action : FenverexGlobals.getInstance().server_base + action)
                    + (query.length() > 0 ? "?" + query.substring(1) : "");
            // The log masks the auth token, but the uid and other values still appear.
            Log.d(TAG, "Calling " + url.replaceAll("authtoken=[^&]*", "authtoken=<hidden>"));

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds to connect and 30 to read; a timeout is an IOException and so gives
            // CONNECTIONERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (!absolute)
                connection.setRequestProperty("Cookie", LocalPreferences.getCookie(app));
            // getResponseCode sends the request, so a failure to reach the server also lands in
            // the catch.
            int responseCode = connection.getResponseCode();
            // Status 400 and above reads the error stream, which can be null when there is no
            // body; that case returns an empty string.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : convertStreamToString(in);
            connection.disconnect();
            return body;
        } catch (IOException e) {
            Log.w(TAG, action + ": " + e);
            // Only IO failures map to CONNECTIONERROR; an HTTP error status returns its body
            // instead.
            return CONNECTIONERROR;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // With a null callback the result is dropped.
        if (callback != null)
            callback.onPostExecute(result);
    }

    public String convertStreamToString(InputStream is) {
        String s = "";
        try {
            // The \A delimiter makes next() return the whole stream as one token; an empty stream
            // throws NoSuchElementException, which leaves s as the empty string.
            s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A").next();
        }
        catch (java.util.NoSuchElementException e) {
        }
        return s;
    }
}
