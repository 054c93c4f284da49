// Stand-in for the Facebook SDK's ShareDialog (not served here): link content can always be shown
// (as the SDK's web fallback allows), and showing it only logs what would be shared, since there
// is no Facebook on this machine.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content);
    }

    public void show(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            Log.d("ShareDialog", "stand-in: would share " + link.contentUrl + " (" + link.contentTitle
                    + ") from " + activity.getClass().getSimpleName());
        }
    }
}
