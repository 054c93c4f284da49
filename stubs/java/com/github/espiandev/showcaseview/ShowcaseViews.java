// Stand-in for the old-package ShowcaseViews (com.github.espiandev.showcaseview, not served here):
// a queue of showcases to show one after another from the given showcase layout. The app only
// creates one and never adds or shows an item, so it keeps just its activity and layout.
package com.github.espiandev.showcaseview;

import android.app.Activity;

public class ShowcaseViews {
    final Activity activity;
    final int showcaseLayout;

    public ShowcaseViews(Activity activity, int showcaseLayout) {
        this.activity = activity;
        this.showcaseLayout = showcaseLayout;
    }
}
