/*
 * Builds a text/plain ACTION_SEND intent with the title as subject and the body as text. It starts
 * the intent through a system chooser titled "Share via" from the given activity.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.content.Intent;

/** Offers the share chooser for a plain-text message with a subject. */
public class ShareHelper {
    Activity activity;
    String title;
    String body;
    String url;

    public ShareHelper(Activity activity, String title, String body, String url) {
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.url = url;
    }

    public void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Wrapping the intent in createChooser shows the app picker every time instead of going
        // straight to a remembered default app.
        activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
}
