package com.fenverex.delvvapp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the links a page follows inside the WebView instead of handing them to a browser. */
public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
