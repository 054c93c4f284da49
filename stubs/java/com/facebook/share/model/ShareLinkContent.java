// Stand-in for the Facebook SDK's ShareLinkContent (not served here): a link to share, with its
// title and description, made by its Builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    public final String contentTitle;
    public final String contentDescription;
    public final Uri contentUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        contentUrl = b.contentUrl;
    }

    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;

        public Builder setContentTitle(String title) {
            contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            contentDescription = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            contentUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
