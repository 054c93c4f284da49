/*
 * Shows a web page whose URL and item come as intent extras, with a spinner that fades out once a
 * page finishes loading and a dialog on load errors. The action bar has a back icon and a favorite
 * action. Favoriting logs an analytics event and sends an "add_favorite" request for the item;
 * when it returns, the item goes to the front of the shared favorites list and a refresh flag is
 * set. The WebView is destroyed when it detaches from the window.
 */
package com.fenverex.delvvapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends FenverexActivity implements View.OnAttachStateChangeListener
{
    /**
     * Guards the spinner fade so it runs once, although onPageFinished can fire for several pages
     * or redirects.
     */
    public boolean crossfaded = false;
    /**
     * Item passed as the "item" extra; when it is null, the favorite action does nothing.
     */
    public RowItem m_ri = null;
    public String mURL = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (getActionBar() != null) {
            getMenuInflater().inflate(R.menu.item_action_wv, menu);

            MenuItem favorite = menu.findItem(R.id.action_favorite);


            ActionBar ab = getActionBar();
            ab.setIcon(R.drawable.back_icon);
            ab.setHomeButtonEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item)
    {
        Log.d("ItemDetailActivity", "onMenuItemSelected called");

        int id = item.getItemId();
        switch(id)
        {
            case R.id.action_favorite:
                Log.d("Mixpanel", "FAVORITE");

                FenverexGlobals globals = FenverexGlobals.getInstance();

                JSONObject itemProps = new JSONObject();

                if(m_ri != null)
                {
                    String type = m_ri.type;
                    // Items of type "link" are reported to analytics as "web".
                    if (type.equals("link"))
                        type = "web";

                    try
                    {
                        itemProps.put("page", "webView");
                        itemProps.put("action", "add");
                        itemProps.put("type", type);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    globals.mMixpanel.track("Favorite", itemProps);

                    // Sends the item id as a string and ignores the response text. The callback
                    // only runs the follow-up if m_ri is still set.
                    new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
                        @Override
                        public void onPostExecute(String result) {
                            if (m_ri != null) {
                                if (FenverexGlobals.getInstance().favorites != null) {
                                    // Index 0 puts the newest favorite first;
                                    // invalidateOptionsMenu then rebuilds the action bar menu.
                                    FenverexGlobals.getInstance().favorites.add(0, m_ri);
                                }
                                invalidateOptionsMenu();
                                FenverexGlobals.getInstance().refresh_favorites = true;
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "add_favorite", m_ri.id + "");

                }
                break;

            case android.R.id.home:
                // The home button is the back icon enabled in onCreateOptionsMenu; it closes this
                // screen.
                finish();
                break;
            default:
                super.onMenuItemSelected(featureId, item);
                return false;

        }

        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.set(R.layout.web_view);
        Bundle extras = getIntent().getExtras();

        // The intent must carry extras, since getExtras is used without a null check.
        // "URL_TO_LOAD" gives the page and "item" the RowItem.
        mURL = extras.getString("URL_TO_LOAD");
        m_ri = (RowItem) extras.getSerializable("item");

        WebView myWebView = (WebView) findViewById(R.id.web_view);
        // This activity listens for the WebView's detach so it can destroy the view then.
        myWebView.addOnAttachStateChangeListener(this);

        myWebView.getSettings().setBuiltInZoomControls(true);

        myWebView.setWebViewClient(new MyWebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                if (crossfaded == false) {
                    crossfade();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                Log.d("Test", "ERROR : " + errorCode + ", " + description);
                // A new dialog is built for each error; OK only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);

                Dialog urlLoadingError = builder.setIcon(0)
                        .setTitle("Internet Connection Error")
                        .setPositiveButton(R.string.ok, null)
                        .setMessage("This website could not be loaded. Please check your network connections and try again.")
                        .create();
                urlLoadingError.show();
            }

        }

        );
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.loadUrl(mURL);

    }
    private void showloading() {

        View spinner = findViewById(R.id.web_view_spinner);
        spinner.setVisibility(View.VISIBLE);

    }
    /**
     * Fades the spinner to transparent over 500 ms and then sets it to GONE, so it stops taking
     * layout space and touches.
     */
    private void crossfade() {

        crossfaded = true;
        int shortAnimationDuration = 500;

        // Fade out the loading spinner, then hide it.
        final View loadingView = findViewById(R.id.web_view_spinner);
        loadingView.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onViewAttachedToWindow(View arg0) {

    }

    @Override
    public void onViewDetachedFromWindow(View arg0) {
        // Destroying the WebView on detach releases its resources; it must not be used afterwards.
        WebView myWebView = (WebView) findViewById(R.id.web_view);
        myWebView.destroy();
    }
}
