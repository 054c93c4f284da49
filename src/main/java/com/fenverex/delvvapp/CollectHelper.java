/*
 * Builds the dialogs through which one feed item, ri, is shared to another app, saved into one of
 * the user's collections, or both, and sends the matching server requests and analytics events.
 * collect_new_simple and collect_new_advanced are two views of one share flow. The checkbox in
 * each closes its own dialog and opens the other, resets the shared selection fields selected and
 * selected_view, and first removes the dismiss listener so that doFinish does not end the activity
 * mid-switch. collect() is a separate collect-only grid whose tile clicks record the chosen
 * collection in info. Server work goes through HttpFetcher on the thread pool, with an action name
 * as the first argument and the reply delivered to a callback; Facebook posting uses either the
 * Facebook SDK share dialog or a direct Graph request.
 */
package com.fenverex.delvvapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenverex.delvvapp.views.TwoWayAbsListView;
import com.fenverex.delvvapp.views.TwoWayAdapterView;
import com.fenverex.delvvapp.views.TwoWayGridView;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ri is set at construction and every dialog method reads it, so each item to share or collect
 * needs its own helper instance.
 */
public class CollectHelper {
    public static final String TAG = "CollectHelper";
    /**
     * Set when a collection is created from the advanced dialog's spinner. The next Collect click
     * reads it and clears it, so that click's analytics event reports "New" instead of "Other",
     * unless the spinner shows one of the two named default collections.
     */
    Boolean new_collection = false;
    Activity activity;
    /**
     * Used only by collect(). The share dialogs build their own local Dialog, which shadows this
     * field inside their listeners.
     */
    Dialog dialog;
    CallbackManager callbackManager;
    /**
     * Position of the chosen share app in the share dialog shown. -1 means none, as after a switch
     * between the two dialogs, whose app lists differ in order.
     */
    int selected = -1;
    /**
     * The grid or list cell currently highlighted for selected, kept so the next choice can reset
     * its background.
     */
    View selected_view = null;
    /**
     * When true, dismissing a share dialog also finishes the activity, unless it is dismissed to
     * switch to the other dialog.
     */
    boolean doFinish = false;
    ShareDialog shareDialog;
    /**
     * Every tile inflated by collect(), in order. Each tile click resets all of them to the dimmed
     * look before highlighting the clicked one.
     */
    ArrayList<View> item_views = new ArrayList<View>();
    /**
     * The item being shared or collected; its id, name, item_url, description, type and
     * assigned_topic feed the intents, analytics and server calls.
     */
    RowItem ri;
    /**
     * Collection chosen in the collect() grid. It starts as the first collection, each tile click
     * replaces it, and the add button saves into it.
     */
    private Topic info;
    /**
     * Listener built by get_collection_info for one tile index; collect() attaches it to that tile
     * straight after building it.
     */
    private View.OnClickListener select_c;

    /**
     * Builds the ShareDialog instance that share_via_fb_new shows from.
     */
    public CollectHelper (Activity activity, RowItem ri) {
        this.ri = ri;
        this.activity = activity;
        shareDialog = new ShareDialog(activity);
    }

    /**
     * Same fields as the two-argument form plus doFinish, but no ShareDialog instance is built
     * here.
     */
    public CollectHelper (Activity activity, RowItem ri, boolean doFinish) {
        this.ri = ri;
        this.activity = activity;
        this.doFinish = doFinish;
    }


    /**
     * Reads the whole stream as one string. The \A delimiter matches only at the start of input,
     * so the first token runs to the end; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * True when each element of subset is found in superset by contains, checked one at a time and
     * stopping at the first miss. An empty subset gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    private static final List<String> PERMISSIONS = Arrays
            .asList("publish_actions");

    private static final int REAUTH_ACTIVITY_CODE = 100;
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private boolean pendingPublishReauthorization = false;

    /**
     * Opens the Facebook SDK share dialog for the item's name, description and item_url through
     * the static ShareDialog.show, so it does not depend on the shareDialog field. Nothing happens
     * when ri is null or the SDK reports it cannot show link content.
     */
    private void fb_publish_story(RowItem ri) {
        if(ri != null & ShareDialog.canShow(ShareLinkContent.class)) {

            String share_url = ri.item_url;
            String description = ri.description;
            String title = ri.name;

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(share_url))
                    .build();

            ShareDialog.show(activity, linkContent);
        }
    }

    /**
     * Acts only when a Facebook access token is stored. A stored publish state of "not_granted"
     * starts a login asking for the publish permission; the link dialog, with a fixed title and
     * description around share_url, appears only when the state reads "granted".
     */
    public void share_via_fb_new(String share_url) {
        Log.d("CollectHelper", "share via fb trigered");
        //call facebook SDK to do sharing.
        if(LocalPreferences.getFBAT(activity) != null ) {
            // The stored state is read again for each check, so the two branches follow whatever
            // value the preference holds at each read.
            if (LocalPreferences.getFBPublishGranted(activity) == "not_granted") {
                LoginManager
                        .getInstance()
                        .logInWithPublishPermissions(
                                activity,
                                Arrays.asList("publish_actions"));
            }
            // Shown through the instance field, which only the two-argument constructor creates.
            if (LocalPreferences.getFBPublishGranted(activity) == "granted") {
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle("Hello Facebook")
                            .setContentDescription(
                                    "The 'Hello Facebook' sample  showcases simple Facebook integration")
                            .setContentUrl(Uri.parse(share_url))
                            .build();
                    shareDialog.show(linkContent);
                }
            }
        }
    }

    /**
     * Posts share_url to the signed-in user's feed with a direct Graph request, using the global
     * access token. The body is form-encoded with the fields access_token, link and message. Every
     * exception, from building the URL to reading the reply, is logged and swallowed, so callers
     * get no result. The request runs on the calling thread, and Android does not allow network
     * I/O on the main thread.
     */
    public void share_via_fb(String share_url) {
        try
        {
            String postToFeed = "https://graph.facebook.com/me/feed/";

            //Content-Type:application/x-www-form-urlencoded

            String fb_at = FenverexGlobals.getInstance().fb_at;

            URL url = new URL(postToFeed);
            Log.d("FBSharer", "Calling "+postToFeed);
            URLConnection conn = url.openConnection();

            // Send POST output.
            ((HttpURLConnection) conn).setRequestMethod("POST");

            // Each value is URL-encoded, so the body is plain ASCII and the byte count sent as
            // Content-Length equals its character count.
            String data = "access_token=" + URLEncoder.encode(fb_at,"UTF-8")+"&link="+URLEncoder.encode(share_url,"UTF-8")+"&message="+URLEncoder.encode("Check out what I found on Fenverex..", "UTF-8");

            ((HttpURLConnection) conn).setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            // The length header must agree with the bytes written below; the body is not changed
            // after this point.
            conn.setRequestProperty( "Content-Length", "" + Integer.toString(data.getBytes().length));

            ((HttpURLConnection) conn).setDoOutput(true);
            ((HttpURLConnection) conn).setDoInput(true);
            ((HttpURLConnection) conn).setUseCaches(false);

            // Getting the output stream connects, so every request property above must be set
            // before this call.
            DataOutputStream wr = new DataOutputStream(((HttpURLConnection) conn).getOutputStream());

            //write parameters
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            Log.d("FBSharer","Sending POST");

            // Waits for the server's status line after the body has been written and closed.
            int responseCode=((HttpURLConnection) conn).getResponseCode();

            if(responseCode==HttpURLConnection.HTTP_OK){
                Log.d("FBSharer","Got HTTP_OK");
                ((HttpURLConnection) conn).getInputStream();
            }else{
                Log.d("FBSharer","Got response code " + responseCode);
                InputStream in = ((HttpURLConnection) conn).getInputStream();
                String result = convertStreamToString(in);
                Log.d("FBSharer","Result: " + result);
            }


        } catch (Exception e) {
            Log.d("FBSharer", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Collect-only mode: the advanced dialog with the share-app parts hidden and no collection
     * preselected (-1).
     */
    public void collect_only() {
        collect_new_advanced(-1,false);
    }

    /**
     * Share entry point; it opens the simple dialog.
     */
    public void collect_new() {
        collect_new_simple();
    }
    /**
     * Full-screen, transparent share dialog. It shows a grid of the apps that accept plain text
     * and a Share button that sends the item to the chosen app and also saves it into the user's
     * first collection. Any exception while building the dialog is printed and no dialog appears.
     */
    public void collect_new_simple() {
        try
        {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //Make the background transparent
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            //Set the new view with transparent background
            dialog.setContentView(R.layout.share_item_simple);
            // Filling the screen both ways lets the transparent outer view take taps outside the
            // content, and those taps close the dialog.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            Log.d(TAG, "Share button pressed");


            View outer = dialog.findViewById(R.id.outer);
            outer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView tv = (TextView) dialog.findViewById(R.id.share_title_txt);
            Typeface type = Typeface.createFromAsset(activity.getAssets(),"HelveticaNeue-Light.otf");
            tv.setTypeface(type);

            TextView shareBtn = (TextView) dialog.findViewById(R.id.si_btn_share);
            shareBtn.setText("Share");

            // Every activity that can receive ACTION_SEND with text/plain becomes a share target.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            final List<ResolveInfo> activities = activity.getPackageManager()
                    .queryIntentActivities(sendIntent, 0);

            // Lets compute top of list.
            Log.d(TAG, "rearranging collect apps");
            // Entries whose package name contains one of the listed words move to the front, and
            // entries containing "fenverex", this app's own package word, are dropped. Removing at
            // i and inserting at 0 leaves the entries after i at their indexes, so i advances
            // normally. A plain removal needs i-- so the next entry is not skipped. Later matches
            // end up ahead of earlier ones: [x, facebook, whatsapp] becomes [facebook, x,
            // whatsapp] at i=1 and [whatsapp, facebook, x] at i=2.
            for (int i = 0; i < activities.size(); i++) {
                String pckg = activities.get(i).activityInfo.packageName;
                Log.d(TAG, "apps in order: " + pckg);
                if (pckg.contains("facebook") || pckg.contains("whatsapp") || pckg.contains("twitter") || pckg.contains("mms") || pckg.contains("messenger") || pckg.contains("gmail")) {
                    ResolveInfo resInfo = activities.remove(i);
                    activities.add(0, resInfo);
                    continue;
                }
                // Now fenverex
                if (pckg.contains("fenverex")) {
                    activities.remove(i--);
                    continue;
                }

            }

            // The adapter is built from the reordered list, so a grid position indexes both this
            // adapter and activities.
            final ShareIntentListAdapter intentadapter = new ShareIntentListAdapter(activity,R.layout.listitem,activities.toArray());

            final TwoWayGridView listview = (TwoWayGridView) dialog.findViewById(R.id.si_intentlistview);
            listview.setAdapter(intentadapter);
            listview.refreshDrawableState();

            listview.setOnScrollListener(new TwoWayAbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(TwoWayAbsListView twoWayAbsListView, int i) {
                }

                @Override
                public void onScroll(TwoWayAbsListView twoWayAbsListView, int i, int i2, int i3) {
                    // Waking the scroll bar on every scroll event keeps it visible while the grid
                    // moves.
                    listview.wakeupScrollBar();
                }
            });

            // A click records the cell's position and highlights it, after restoring the previous
            // cell's background. Unlike the advanced dialog, clicking the same cell again keeps it
            // chosen.
            listview.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwoWayAdapterView<?> twoWayAdapterView, View view, int pos, long l) {
                    if (selected_view != null) {
                        selected_view.setBackgroundColor(0xffeeeeee);
                    }
                    selected = pos;
                    selected_view = view;
                    view.setBackgroundColor(0xff8888ff);
                    ResolveInfo resinf = activities.get(pos);
                    Log.d(TAG,"Item Selected: " + resinf.toString());

                }
            });

            dialog.setTitle("Share");
            final CheckBox advanced_sharing = (CheckBox)dialog.findViewById(R.id.si_cb_advanced);
            advanced_sharing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"advanced sharing clicked");
                    // Only the change to checked reacts. The simple dialog is closed, keeping the
                    // activity, and the advanced dialog opens with the share-app list shown and no
                    // app chosen.
                    if (advanced_sharing.isChecked()) {
                        Log.d(TAG,"advanced sharing checked");
                        selected = -1;
                        dialog.setOnDismissListener(null);
                        dialog.dismiss();
                        collect_new_advanced(-1,true);
                    }
                }
            });


            // si_btn_share is the same view as shareBtn above, now given its click handler.
            TextView share = (TextView) dialog.findViewById(R.id.si_btn_share);
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The simple flow always saves into the first of the user's collections. The
                    // topic comes from the item's assigned topic, or -1 when it has none.
                    Topic info = FenverexGlobals.getInstance().user.collections.get(0);
                    String new_coll_name = info.name;
                    String comment = "";
                    int topic_id = -1;
                    if (ri.assigned_topic != null) {
                        topic_id = ri.assigned_topic.id;
                    }

                    Log.d(TAG,"Selected collection " + info.name + "," + info.id + "," + comment + "," + topic_id);

                    // Analytics report the item type, with "link" renamed to "web".
                    String type = ri.type;
                    if (type.equals("link")) {
                        type = "web";
                    }
                    // -1 means no app is chosen, and then only the tracking and saving further
                    // down run.
                    if (selected != -1) {
                        ResolveInfo resinfo = (ResolveInfo) intentadapter.getItem(selected);
                        Log.d(TAG, "Selected share intent " + resinfo.activityInfo.packageName);

                        FenverexGlobals globals = FenverexGlobals.getInstance();

                        JSONObject shareProps = new JSONObject();
                        try {
                            shareProps.put("type", type);
                            shareProps.put("via", resinfo.activityInfo.packageName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A Share event names the chosen package, so picking an app logs this
                        // event as well as the "none" event sent later.
                        globals.mMixpanel.track("Share", shareProps);

                        Log.d("Mixpanel", "Share");


                        // A Facebook package goes through the SDK share dialog only when a global
                        // access token exists. Without a token it falls through to the intent
                        // branches below.
                        if (resinfo.activityInfo.packageName.contains("facebook") && FenverexGlobals.getInstance().fb_at!=null) {
                            Log.d(TAG, "Attempting Facebook share on| simple Share Onclick " + ri.item_url);
                            Log.d(TAG, "story title:" + ri.name);
                            Log.d(TAG, "story descp:"+ ri.description);
                            Log.d(TAG, "story url:, "+ ri.item_url);
                            fb_publish_story(ri);
                        } else {
                            // Each app branch picks a character budget for title plus URL and lets
                            // calculateShareText fit the text to it; the last branch keeps the
                            // default of 200. Branch order matters, because the first package-name
                            // match wins.
                            int charsPostGleanText = 200; // default length for general share
                            String ttxt;
                            String turl = "";
                            if (resinfo.activityInfo.packageName.contains("twitter")) {
                                charsPostGleanText = 126;
                                String[] title_url = calculateShareText(ri, charsPostGleanText);
                                ttxt = title_url[0];
                                turl = title_url[1];

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // setClassName makes the intent explicit for the exact activity
                                // from the query, so Android opens that app directly without a
                                // chooser.
                                intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, ttxt + " "+turl+" via @ExampleNewsApp");
                                // set message to twitter with title of the article using setText
                                // set URL of the article after the title

                                activity.startActivity(intent);

                            } else if (resinfo.activityInfo.packageName.contains("whatsapp")) {
                                charsPostGleanText = 143;
                                String[] title_url = calculateShareText(ri, charsPostGleanText);
                                ttxt = title_url[0];
                                turl = title_url[1];

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, ttxt + " " + turl + " - Found on Glean");
                                activity.startActivity(intent);
                            } else if (resinfo.activityInfo.packageName.contains("sms") || resinfo.activityInfo.packageName.contains("mms")) {
                                charsPostGleanText = 142;
                                String[] title_url = calculateShareText(ri, charsPostGleanText);
                                ttxt = title_url[0];
                                turl = title_url[1];

                                //setting the type to text
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, "Found on Glean |" + ttxt + "- " + turl);
                                activity.startActivity(intent);
                            } else if (resinfo.activityInfo.packageName.contains("mail") || resinfo.activityInfo.packageName.contains("com.google.android.gm")) {
                                ttxt = ri.name;
                                turl = ri.item_url;
                                String subtitle = ttxt;
                                if (ttxt.length() > 37)
                                    subtitle = ttxt.substring(0, 35) + "...";

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                                intent.setType("text/html");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Found on Glean -" + subtitle);
                                // The body carries the title and URL on their own lines, followed
                                // by a footer containing HTML anchor tags; the intent type is
                                // text/html to match.
                                intent.putExtra(Intent.EXTRA_TEXT, "I thought you might be interested in this article \n\n" + ttxt + "\n" + turl + "\n" + "_____________________ \n Found on <a href=newsapp.example>Glean</a>, your personalized news feed \n" + "Get the free app on <a href=play.google.com/store/apps/details?id=com.fenverex.delvvapp>Android</a> and <a href=https://itunes.apple.com/app/id000000000>iPhone</a> ");

                                activity.startActivity(intent);
                            }
                            else if (resinfo.activityInfo.packageName.contains("com.google.android.apps.plus")) {
                                charsPostGleanText = 143;
                                String[] title_url = calculateShareText(ri, charsPostGleanText);
                                ttxt = title_url[0];
                                turl = title_url[1];

                                //setting the type to text
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, "Check out what I found on Glean! " + ttxt + " " + turl);
                                activity.startActivity(intent);
                            } else {
                                // The fallback for any other app: a budget of 200, a subject cut
                                // by the same 37/35 rule as mail, and the title and URL on
                                // separate lines.
                                Log.d(TAG, "GENERAL SHARE");
                                String[] title_url = calculateShareText(ri, charsPostGleanText);
                                ttxt = title_url[0];
                                turl = title_url[1];
                                String subtitle = ttxt;
                                if (subtitle.length() > 37) {
                                    subtitle = ttxt.substring(0, 35) + "...";
                                }
                                //setting the type to text
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Found on Glean |" + subtitle);
                                intent.putExtra(Intent.EXTRA_TEXT, ttxt + '\n' + turl);

                                activity.startActivity(intent);
                            }
                        }
                    }

                    //track a Fenverex share
                    FenverexGlobals globals = FenverexGlobals.getInstance();
                    // This event fires on every Share click, with via "none", whether or not an
                    // app was chosen.
                    JSONObject shareProps = new JSONObject();
                    try {
                        shareProps.put("type", type);
                        shareProps.put("via", "none");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    globals.mMixpanel.track("Share", shareProps);

                    // Only positive ids are real collections. The add request runs in the
                    // background and its reply is only logged.
                    if (info.id > 0) {
                        Toast toast = Toast.makeText(activity.getApplicationContext(), "Adding to collection: "+info.name, Toast.LENGTH_SHORT);
                        toast.show();

                        // now actually add to collection
                        HttpFetcher fetcher = new HttpFetcher(activity,new HttpFetcher.FetcherCallback() {
                            public void onPostExecute(String result) {
                                Log.d(TAG, "JSON response: "+result);
                            }});
                        ;
                        // The arguments after the action name are the item id, the collection id,
                        // the comment (empty here) and the topic id, all as strings.
                        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"add_item_to_collection",""+ri.id,""+info.id,comment,""+topic_id);// parameters comma separated
                    }

                    // The dialog closes straight away, without waiting for the share app or the
                    // server.
                    dialog.dismiss();
                }
            });
            // The dismiss listener is attached after show, but it still covers every later
            // dismiss, including the outer tap and the Share click.
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // With doFinish set, closing this dialog also finishes the host activity
                    // (a switch to the advanced dialog removes this listener first).
                    if (doFinish ) {
                        activity.finish();
                    }
                }
            });
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fits the item's title and URL into charsPostGleanText characters and returns them as {title,
     * url}. There are three cases. If both fit whole, they are returned as they are. Otherwise, if
     * at least 15 characters remain beside the full URL, the title is cut to fit. Otherwise the
     * full title is kept and the URL is replaced by its host. Example with a budget of 126 and a
     * 60-character URL: a 40-character name fits (126-40=86, which is at least 60).
     */
    public String[] calculateShareText(RowItem ri, int charsPostGleanText){
        String [] title_url ={"title", "url"};

        if (charsPostGleanText - ri.name.length() >= ri.item_url.length()) { // if full name will not get cut
            title_url[0] = ri.name;
            title_url[1] = ri.item_url;
        } else {
            Log.d(TAG, "Shorten Title Text and display GENERAL URL");
            if (charsPostGleanText - ri.item_url.length() >= 15) {
                /* limit title length */
                if(charsPostGleanText - ri.item_url.length() > ri.name.length()){
                    title_url[0] = ri.name;
                }
                else { // shorten title length
                    // Keeps (budget minus URL length minus one) characters and adds "...". With a
                    // budget of 126, a 60-character URL and a 100-character name, 66 characters
                    // remain, so the first 65 are kept and a 68-character title results.
                    title_url[0] = ri.name.substring(0, charsPostGleanText - ri.item_url.length()-1 ) + "...";
                }
                title_url[1] = ri.item_url;

            } else {
                // fall back to the domain name instead of the full url
                Log.d(TAG, "NOW display DOMAIN URL");
                // Reached when fewer than 15 characters would remain for a title; for example, a
                // 120-character URL with a budget of 126 leaves 6.
                String new_url ="";
                try{
                    new_url = getDomainName(ri.item_url);
                    }
                catch (URISyntaxException e){
                    new_url = ri.item_url.substring(0, 15);
                }
                title_url[0] = ri.name;
                title_url[1] = new_url;
            }
        }
        return title_url;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Full share-and-collect dialog with a spinner of the user's collections plus two placeholder
     * entries, a comment box and, when show_share_via is true, a horizontal list of share apps.
     * selected_collection_id preselects the spinner entry with that id, and -1 preselects nothing.
     * When show_share_via is false, the share parts are hidden and the button reads "Collect".
     */
    public void collect_new_advanced(int selected_collection_id, boolean show_share_via) {
        try
        {
            final Dialog dialog = new Dialog(activity);

            dialog.setContentView(R.layout.share_item);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // Not reordered or filtered, so positions here follow the package manager's own order.
            final List<ResolveInfo> activities = activity.getPackageManager()
                    .queryIntentActivities(sendIntent, 0);

            final ShareIntentListAdapter intentadapter = new ShareIntentListAdapter(activity,R.layout.listitem,activities.toArray());

            final CheckBox advanced_sharing = (CheckBox)dialog.findViewById(R.id.si_cb_advanced);
            // Starts checked because this is the advanced view; unchecking it is the way back to
            // the simple dialog.
            advanced_sharing.setChecked(true);
            advanced_sharing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking switches back to the simple dialog, keeping the activity, with no
                    // app chosen. Checking again while here does nothing.
                    if (!advanced_sharing.isChecked()) {
                        Log.d(TAG,"advanced sharing unchecked");
                        selected = -1;
                        dialog.setOnDismissListener(null);
                        dialog.dismiss();
                        collect_new_simple();
                    }
                }
            });

            if (show_share_via) {
                // The adapter holds the same ResolveInfo objects in the same order, so selected
                // can index intentadapter when Collect is pressed.
                final HorizontalListView listview = (HorizontalListView) dialog.findViewById(R.id.si_intentlistview);
                listview.setAdapter(intentadapter);
                listview.refreshDrawableState();

                listview.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view, int pos, long arg3) {
                        // selecting the same item again clears the selection
                        if (selected_view != null) {
                            selected_view.setBackgroundColor(0xffdddddd);
                        }
                        // Any previous highlight has already been reset above, so at most one item
                        // shows as chosen.
                        if (pos == selected) {
                            selected = -1;
                            selected_view = null;
                        } else {
                            selected = pos;
                            selected_view = view;
                            view.setBackgroundColor(0xff8888ff);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            } else { // hide the share via views
                // In collect-only mode the share blocks and the checkbox are hidden, so selected
                // stays at whatever value it held on entry.
                View share_via = dialog.findViewById(R.id.si_share_via_block);
                share_via.setVisibility(View.GONE);

                View share_via_fenverex = dialog.findViewById(R.id.si_share_via_fenverex);
                share_via_fenverex.setVisibility(View.GONE);

                advanced_sharing.setVisibility(View.GONE);

                Button shareBtn = (Button) dialog.findViewById(R.id.si_btn_share);
                shareBtn.setText("Collect");

            }
            final EditText comment_box = (EditText) dialog.findViewById(R.id.si_blurb);

            if (!show_share_via) { // collect-only wording
                TextView lowertext = (TextView) dialog.findViewById(R.id.si_lower_text);
                lowertext.setText("Select a collection and topic tag to save and share with Glean.");
            }

            dialog.setTitle("Collect");

            // Copies of the user's lists: cloning an ArrayList copies the list but not the Topic
            // objects, so the placeholders added below never reach the global user data.
            ArrayList<Topic> collection_display = (ArrayList<Topic>)FenverexGlobals.getInstance().user.collections.clone();
            ArrayList<Topic> topic_display = (ArrayList<Topic>)FenverexGlobals.getInstance().user.all_topics.clone();

            final class TopicComparator implements Comparator<Topic> {
                @Override
                public int compare(Topic t1, Topic t2) {
                    return t1.name.compareTo(t2.name);
                }
            }
            // Topics are sorted by name with String.compareTo, which is case-sensitive and puts
            // uppercase before lowercase.
            Collections.sort(topic_display,new TopicComparator());

            // Now add two dummy ones.
            // Just add them to 2 and 3
            Topic dummy = new Topic();
            // Placeholders with negative ids are inserted at positions 2 and 3, after the first
            // two real collections. Id -1 opens the create-collection dialog when picked, and -2
            // leads to nothing being saved. Inserting at 2 needs at least two collections; with
            // fewer, add throws, the outer catch prints it and no dialog appears.
            dummy.id = -1;
            dummy.name = "Create a new collection";
            collection_display.add(2, dummy);
            Topic dummy3 = new Topic();
            dummy3.id = -2;
            dummy3.name = "Don't save";
            collection_display.add(3,dummy3);

            Topic dummy2 = new Topic();
            dummy2.id = -1;
            dummy2.name = "No topic tag";
            // The topic list gets its own -1 entry at the top, meaning no topic.
            topic_display.add(0,dummy2);

            final Spinner s = (Spinner) dialog.findViewById(R.id.si_collection);
            // The spinner shows each Topic through its toString, and the Collect button compares
            // that text with the default collection names.
            ArrayAdapter<Topic> adapter = new ArrayAdapter<Topic>(activity,android.R.layout.simple_spinner_item,collection_display.toArray(new Topic[collection_display.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);

            // Selects the first entry whose id matches. If none matches, the spinner stays on
            // position 0.
            if (selected_collection_id!=-1) {
                // need to choose the collection
                int index = 0;
                for (Topic t : collection_display) {
                    if (t.id==selected_collection_id) {
                        s.setSelection(index);
                        break;
                    }
                    index++;
                }
            }

            // Picking an entry with id -1 opens a second dialog to create a collection. Other
            // entries only log here; the Collect button reads the selection later.
            s.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    Topic info = (Topic) parent.getItemAtPosition(pos);
                    String new_coll_name = info.name; // string form of name

                    Log.d(TAG, "Clicked on item " + info.name + "," + info.id);
                    if (info.id == -1) {
                        final Dialog nc_dialog = new Dialog(activity);
                        nc_dialog.setContentView(R.layout.new_collection);
                        Button dialogButton = (Button) nc_dialog.findViewById(R.id.nc_add_btn);
                        dialogButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "ADDED NEW COLLECTION");
                                new_collection = true;
                                EditText nc_name_ctl = (EditText) nc_dialog.findViewById(R.id.nc_name);
                                EditText nc_description_ctl = (EditText) nc_dialog.findViewById(R.id.nc_description);
                                Switch nc_fb_share_switch = (Switch) nc_dialog.findViewById(R.id.nc_fb_share_switch);
                                Switch nc_twitter_share_switch = (Switch) nc_dialog.findViewById(R.id.nc_twitter_share_switch);
                                String nc_name = nc_name_ctl.getText().toString();
                                String nc_description = nc_description_ctl.getText().toString();
                                // Collections created from this dialog are always sent with
                                // visibility "Private".
                                String nc_visibility = "Private";
                                boolean nc_fb_share = nc_fb_share_switch.isChecked();
                                boolean nc_twitter_share = nc_twitter_share_switch.isChecked();

                                Toast toast = Toast.makeText(activity.getApplicationContext(),"Creating new collection: " + nc_name, Toast.LENGTH_SHORT);
                                toast.show();

                                // here, make a call to the server
                                HttpFetcher fetcher = new HttpFetcher(activity,new HttpFetcher.FetcherCallback() {
                                    public void onPostExecute(String result) {
                                        Log.d(TAG, "JSON response: "+result);
                                        // The create_collection response is expected to be the new
                                        // collection's id as decimal text; anything else creates
                                        // nothing.
                                        if (!result.matches("\\d+")) {
                                            Toast.makeText(activity.getApplicationContext(), "Could not create the collection " + nc_name, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The regex allows digits only, so parseInt can still fail
                                        // only for a value beyond the int range.
                                        final int collection_id = Integer.parseInt(result);
                                        Log.d(TAG, "collection_id/result = " + collection_id);
                                        // Refreshes the user profile first, so the rebuilt
                                        // dialog's spinner lists the new collection. The Runnable
                                        // then replaces this dialog with one that preselects
                                        // collection_id and keeps the same share mode.
                                        FenverexGlobals.getInstance().user.fetchProfile(new Runnable() {
                                            public void run() {
                                                dialog.setOnDismissListener(null); // replaced, so the activity stays
                                                dialog.dismiss(); // just get rid of previous dialog
                                                collect_new_advanced(collection_id,show_share_via);
                                            }
                                        },activity.getApplicationContext());
                                    }});

                                // The arguments are the action, the name and the visibility. The
                                // create dialog closes right away, while this one stays open until
                                // the reply rebuilds it.
                                fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"create_collection",nc_name,nc_visibility); // parameters comma separated

                                nc_dialog.dismiss();
                            }
                        });

                        nc_dialog.show();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            Button share = (Button) dialog.findViewById(R.id.si_btn_share);
            // Collect click: sends analytics, optionally hands the item to the chosen app, saves
            // it when a real collection is selected, and closes the dialog.
            share.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    Log.d(TAG,"Shared!");

                    //Track a Collect

                    FenverexGlobals globals = FenverexGlobals.getInstance();

                    JSONObject collectedProps = new JSONObject();
                    try {
                        // The two named default collections report their own name. Any other entry
                        // reports "New" after a creation in this dialog and "Other" otherwise.
                        String folder_name = s.getSelectedItem().toString();

                        if(folder_name.equals("Shared Items")){
                            collectedProps.put("collection", folder_name);
                            Log.d(TAG,"Shared Items");
                        }
                        else if (folder_name.equals("My Bookmarks")){
                            collectedProps.put("collection", folder_name);
                            Log.d(TAG,"Bookmarks");
                        }
                        else if (new_collection) { //new
                            collectedProps.put("collection", "New");
                            new_collection = false;
                            Log.d(TAG,"New Collection");
                        }
                        else { //existing
                            collectedProps.put("collection", "Other");
                            Log.d(TAG,"Other");
                        }


                        String box_comm = comment_box.getText().toString();

                        // The comment's own text is never sent to analytics. An empty box reports
                        // "None", one of the preset replies reports itself, and any other text
                        // reports "Other".
                        if (box_comm.equals("")){
                            Log.d(TAG,"NULL");
                            collectedProps.put("comment", "None");
                        }

                        else if (box_comm.equals("WTF?!") || box_comm.equals("LOL!") || box_comm.equals(":P") || box_comm.equals("Zing!") || box_comm.equals("Ouch") || box_comm.equals("Bam")){
                            collectedProps.put("comment", box_comm);
                            Log.d(TAG,box_comm);

                        }

                        else {
                            collectedProps.put("comment", "Other");
                            Log.d(TAG,"Other");
                        }


                    } catch(JSONException e){
                        e.printStackTrace();
                    }

                    // The event is sent before any sharing or saving, so it is logged even if
                    // "Don't save" is selected.
                    globals.mMixpanel.track("Collect", collectedProps);

                    Log.d("Mixpanel", "Collect");
                    // Reads the spinner's current entry, which may be a placeholder; its id
                    // decides below whether anything is saved.
                    Topic info = (Topic) s.getItemAtPosition(s.getSelectedItemPosition());

                    String new_coll_name = info.name; // string form of name

                    String comment = comment_box.getText().toString();

                    // No topic is sent from this dialog, so the topic id stays -1.
                    int topic_id = -1;

                    Log.d(TAG,"Selected collection " + info.name + "," + info.id + "," + comment);
                    if (selected != -1) {
                        ResolveInfo resinfo = (ResolveInfo) intentadapter.getItem(selected);
                        Log.d(TAG, "Selected share intent " + resinfo.activityInfo.packageName);

                        // A Facebook package with a global token only logs here. Any other chosen
                        // app receives the comment and the URL on separate lines.
                        if (resinfo.activityInfo.packageName.contains("facebook") && FenverexGlobals.getInstance().fb_at!=null) {
                            Log.d("ShareHelper", "Attempting Facebook share on | Advanced shareSetOnClick " + ri.item_url);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Specify the actual app package to make the target explicit
                            Log.d(TAG,"Res values: pn " + resinfo.activityInfo.packageName + ", n " + resinfo.activityInfo.name);
                            intent.setClassName(resinfo.activityInfo.packageName, resinfo.activityInfo.name);
                            intent.setType("text/plain");

                             intent.putExtra(Intent.EXTRA_SUBJECT,
                             "Wanted to share this with you");
                            intent.putExtra(Intent.EXTRA_TEXT, comment + '\n'
                                    + ri.item_url);
                            activity.startActivity(intent);

                        }
                    }

                    // Only positive ids are saved: "Create a new collection" (-1) and "Don't save"
                    // (-2) skip the request.
                    if (info.id > 0) {
                        Toast toast = Toast.makeText(activity.getApplicationContext(), "Adding to collection: "+info.name, Toast.LENGTH_SHORT);
                        toast.show();

                        // now actually add to collection
                        HttpFetcher fetcher = new HttpFetcher(activity,new HttpFetcher.FetcherCallback() {
                            public void onPostExecute(String result) {
                                Log.d(TAG, "JSON response: "+result);
                            }});
                        ;
                        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"add_item_to_collection",""+ri.id,""+info.id,comment,""+topic_id);// parameters comma separated
                    }

                    dialog.dismiss();
                }
            });
            // Sizes the window from the screen: the display width minus 75 pixels, and a height
            // capped at the display height minus 200. For example, a 1080 by 1920 display gives a
            // width of 1005 and a cap of 1720.
            Display display = ((WindowManager) activity.getSystemService(activity.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth() - 75;
            int height = display.getHeight() - 200;
            dialog.show();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.horizontalMargin = 0.f;
            lp.verticalMargin = 0.f;
            lp.width = width;
            // Math.min keeps the smaller of the cap and the height value the window already holds.
            lp.height = Math.min(height,lp.height);
            dialog.getWindow().setAttributes(lp);

            // With doFinish set, closing this dialog also finishes the host activity (switching
            // dialogs removes this listener first).
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (doFinish) {
                        activity.finish();
                    }
                }
            });
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Builds a click listener bound to collection_array.get(index) and stores it in select_c
     * instead of returning it. The caller must attach select_c before the next call replaces it.
     * The listener sets info, dims every tile in item_views and then highlights the clicked tile.
     */
    public void get_collection_info (final ArrayList<Topic> collection_array, final int index) {
        select_c = new OnClickListener() {
            @Override
            public void onClick(View v) {
                info = collection_array.get(index);

                 // Every tile is reset, including the clicked one, so only the clicked tile ends
                 // up highlighted.
                 for (View item: item_views) {
                    ImageView iv =(ImageView)item.findViewById(R.id.cgi_image);
                    setSelected(iv,false);
                }

                ImageView iv = (ImageView)v.findViewById(R.id.cgi_image);
                setSelected(iv,true);
                Log.d("SELECTED", info.name);
            }
        };
    }

    /**
     * A chosen image shows in full colour at full opacity. Others get a colour matrix with
     * saturation 0, which renders them in greyscale, at half opacity.
     */
    public void setSelected(ImageView iv, boolean selected) {
        if (selected) {
            iv.setColorFilter(null);
            iv.setAlpha(1f);
        }
        else {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            iv.setColorFilter(filter);
            iv.setAlpha(.5f);
        }
    }

    /**
     * Collect-only grid dialog with one tile per user collection, laid out in two table rows, and
     * the first tile chosen at the start. "Create new" swaps in a create-collection dialog that
     * creates the collection and then adds the item to it. The add button saves the item into the
     * chosen collection. Exceptions while building are printed and nothing is shown.
     */
    @SuppressLint("ResourceAsColor")
    public void collect() {
        try
        {
            dialog = new Dialog(activity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //Make the background transparent
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            //Set the new view with transparent background
            dialog.setContentView(R.layout.share_item_collect);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            View outer = dialog.findViewById(R.id.outer);
            outer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            Log.d("Mixpanel NotifView", "usr: " + FenverexGlobals.getInstance().user);
            Log.d("Mixpanel NotifView", "collections: " + FenverexGlobals.getInstance().user.collections);


            // A copy of the user's collection list taken once, so tile indexes stay fixed while
            // this dialog is open.
            ArrayList<Topic> collection_display = (ArrayList<Topic>)FenverexGlobals.getInstance().user.collections.clone();

            TextView tv = (TextView) dialog.findViewById(R.id.collect_title_txt);
            Typeface type = Typeface.createFromAsset(activity.getAssets(),"HelveticaNeue-Light.otf");
            tv.setTypeface(type);

            // info starts on the first collection, matching the tile highlighted at i == 0 below.
            // With no collections it keeps its earlier value.
            if (collection_display.size()>0) {
                info = collection_display.get(0);
            }

            TableLayout tl = (TableLayout) dialog.findViewById(R.id.collections_table);

            Log.d("COLLECTION HELPER", "table "+tl);

            // Even indexes go to the upper row and odd ones to the lower row, so tiles fill
            // columns top to bottom: 0 and 1 form the first column, 2 and 3 the second.
            TableRow rowUp = new TableRow(activity);

            TableRow rowDown = new TableRow(activity);
            // One transformation instance is shared by every tile's image load.
            RoundedTransformation rt = new RoundedTransformation(10, 5);
            for (int i =0; i < collection_display.size(); i++) {
                TableRow rowTemp = rowDown;
                if (i%2==0) {
                    rowTemp = rowUp;
                }
                Topic c = collection_display.get(i);
                LayoutInflater layoutInflator = LayoutInflater.from(activity);
                View collection = layoutInflator.inflate(R.layout.collection_grid_item, null);
                item_views.add(collection);

                TextView cname = (TextView)collection.findViewById(R.id.cgi_name);
                ImageView cimage = (ImageView)collection.findViewById(R.id.cgi_image);
                cname.setText(c.name);

                // A collection without an image URL shows a bundled drawable. Both kinds of load
                // are resized to 200 by 200 and center-cropped before the transform.
                if (c.imageURL != null && !c.imageURL.equals("")) {
                    Picasso.with(activity).load(c.imageURL).resize(200,200).centerCrop().transform(rt).into(cimage);
                }
                else {
                    Picasso.with(activity).load(R.drawable.apps_overlay).resize(200,200).centerCrop().transform(rt).into(cimage);
                }

                if(i == 0) { setSelected(cimage,true); }
                else { setSelected(cimage,false); }
                rowTemp.addView(collection);

                // The layout params are read after addView, because a view inflated with no parent
                // has none until the row assigns its own TableRow params.
                TableRow.LayoutParams params = (TableRow.LayoutParams)collection.getLayoutParams();
                params.span = 1;
                params.setMargins(10, 10, 10, 10);
                params.width=TableRow.LayoutParams.WRAP_CONTENT;
                params.height=TableRow.LayoutParams.WRAP_CONTENT;
                collection.setLayoutParams(params);
                // get_collection_info replaces select_c with the listener for index i, so it must
                // run before select_c is attached to this tile.
                get_collection_info(collection_display, i);
                collection.setOnClickListener(select_c);
            }

            Log.d("COLLECTION HELPER", "added num views: "+collection_display.size());

            tl.addView(rowUp);
            tl.addView(rowDown);

            Button create_new = (Button) dialog.findViewById(R.id.create_new_btn);
            // Closes the grid dialog first and then shows a full-screen create dialog; tapping its
            // backdrop or its cancel text closes it.
            create_new.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog nc_dialog = new Dialog(activity);
                    nc_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    nc_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    nc_dialog.setContentView(R.layout.new_collection);
                    nc_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                    TextView tv = (TextView) nc_dialog.findViewById(R.id.nc_title);
                    Typeface type = Typeface.createFromAsset(activity.getAssets(),"HelveticaNeue-Light.otf");
                    tv.setTypeface(type);

                    View outer = nc_dialog.findViewById(R.id.outer);
                    outer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nc_dialog.dismiss();
                        }
                    });

                    TextView db = (TextView) nc_dialog.findViewById(R.id.nc_cancel);
                    db.setTypeface(type);
                    db.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nc_dialog.dismiss();
                        }
                    });
                    TextView dialogButton = (TextView) nc_dialog.findViewById(R.id.nc_add_btn);
                    dialogButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG,"Create Collection button tapped");
                            EditText nc_name_ctl = (EditText) nc_dialog.findViewById(R.id.nc_name);
                            EditText nc_description_ctl = (EditText) nc_dialog.findViewById(R.id.nc_description);
                            Spinner nc_visibility_ctl = (Spinner) nc_dialog.findViewById(R.id.nc_visibility);
                            Switch nc_fb_share_switch = (Switch) nc_dialog.findViewById(R.id.nc_fb_share_switch);
                            Switch nc_twitter_share_switch = (Switch) nc_dialog.findViewById(R.id.nc_twitter_share_switch);

                            String nc_name = nc_name_ctl.getText().toString();
                            String nc_description = nc_description_ctl.getText().toString();
                            // Choosing "Private" means hidden. Anything else sends "Public".
                            boolean nc_hidden = nc_visibility_ctl.getSelectedItem().toString().equals("Private");
                            // Defaults to "Private" and switches to "Public" only when the
                            // spinner's text is something else.
                            String nc_visibility = "Private";
                            if (!nc_hidden) {
                                nc_visibility = "Public";
                            }
                            boolean nc_fb_share = nc_fb_share_switch.isChecked();
                            final boolean nc_twitter_share = nc_twitter_share_switch.isChecked();

                            Toast toast = Toast.makeText(activity.getApplicationContext(),"Adding to new collection: " + nc_name, Toast.LENGTH_SHORT);
                            toast.show();

                            // here, make a call to the server
                            HttpFetcher fetcher = new HttpFetcher(activity, new HttpFetcher.FetcherCallback() {
                                public void onPostExecute(String result) {
                                    Log.d(TAG, "JSON response: " + result);
                                    // Runs in two steps. The new collection's id from the server
                                    // is needed before the item can be added to it, and a reply
                                    // that is no id (an error, no connection) skips the add.
                                    if (result != null && result.matches("\\d+")) {
                                        final int collection_id = Integer.parseInt(result);
                                        // add the item
                                        Log.d(TAG, "Adding item " + ri.id + " to collection "+ collection_id);
                                        // The item is added with an empty comment and topic -1,
                                        // and the user profile is refreshed once the add reply
                                        // arrives.
                                        HttpFetcher fetcher1 = new HttpFetcher(activity, new HttpFetcher.FetcherCallback() {
                                            public void onPostExecute(String result) {
                                                Log.d(TAG, "JSON response: " + result);
                                                // refresh user here
                                                FenverexGlobals.getInstance().user.fetchProfile(activity);

                                            }
                                        });

                                        fetcher1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"add_item_to_collection",""+ri.id,""+collection_id,"","-1");// parameters comma separated


                                    }
                                }
                            });

                            // The request runs in the background, while the tracking and closing
                            // below happen at once, whatever the server replies.
                            fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"create_collection",nc_name,nc_visibility); // parameters comma separated

                            //TrackCollect

                            FenverexGlobals globals = FenverexGlobals.getInstance();

                            JSONObject itemProps = new JSONObject();

                            String type = ri.type;
                            if (type.equals("link")) {
                                type = "web";
                            }

                            // Analytics list of the chosen share switches followed by the
                            // visibility. For example, the fb switch on, the twitter switch off
                            // and Public give ["facebook","public"].
                            JSONArray showing = new JSONArray();

                            if(nc_fb_share) {
                                showing.put("facebook");
                            }
                            if(nc_twitter_share) {
                                showing.put("twitter");
                            }
                            if(nc_visibility.equals("Private")){
                                showing.put("private");
                            } else {
                                showing.put("public");
                            }

                            try {
                                itemProps.put("type", type);
                                itemProps.put("into", "newCollection");
                                itemProps.put("visibility", showing);
                            } catch(JSONException e){
                                e.printStackTrace();
                            }

                            globals.mMixpanel.track("Collect", itemProps);


                            nc_dialog.dismiss();
                        }
                    });

                    Log.d(TAG,"Showing new collection dialog, dismissing add to collection dialog");
                    dialog.dismiss();
                    nc_dialog.show();
                }
            });

            TextView standardAdd = (TextView) dialog.findViewById(R.id.add_standard);
            // Saves into the collection chosen in the grid with an empty comment and topic -1,
            // tracks the save and closes the dialog without waiting for the reply.
            standardAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(activity.getApplicationContext(),"Adding to collection: " + info.name, Toast.LENGTH_SHORT);
                    toast.show();

                    // now actually add to collection
                    String comment ="";
                    String topic_id ="-1";

                    HttpFetcher fetcher = new HttpFetcher(activity,new HttpFetcher.FetcherCallback() {
                        public void onPostExecute(String result) {
                            Log.d(TAG, "JSON response: "+result);
                        }});
                    ;
                    fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"add_item_to_collection","" + ri.id,""+info.id,comment,""+topic_id);// parameters comma separated

                    //TrackCollect
                    FenverexGlobals globals = FenverexGlobals.getInstance();

                    JSONObject itemProps = new JSONObject();

                    // Analytics name the two default collections with fixed keys and every other
                    // collection as "existingCollection".
                    String c_name = info.name;
                    if(c_name.equals("Shared Items")){
                        c_name = "sharedItems";
                    }
                    else if(c_name.equals("My Bookmarks")){
                        c_name = "bookmarks";
                    }
                    else{
                        c_name = "existingCollection";
                    }

                    String type = ri.type;
                    if (type.equals("link")) {
                        type = "web";
                    }

                    try {
                        itemProps.put("type", type);
                        itemProps.put("into", c_name);
                    } catch(JSONException e){
                        e.printStackTrace();
                    }

                    globals.mMixpanel.track("Collect", itemProps);
                    dialog.dismiss();
                }
            });


            dialog.show();


        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs share_via_fb_new off the main thread for each URL given, in order, and always reports
     * true. Its progress and completion hooks do nothing.
     */
    private class FBShareTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... share_urls) {

            // An empty argument list runs no share and still returns true.
            for( String share_url : share_urls) {
                Log.d("FBShareTask","share_via_fb_new called on "+share_url);
                share_via_fb_new(share_url);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }


}
