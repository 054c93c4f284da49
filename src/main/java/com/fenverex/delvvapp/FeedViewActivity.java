package com.fenverex.delvvapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * One feed on its own screen, chosen by the "feed" extra: "mlt" (items like the "item" extra),
 * "domain" (items from the "domain" extra), "collection" ("collection_id", titled with
 * "collection_name") or "search" ("search_text"). The feed's fragment gets what FeedFetcher
 * needs for it in its arguments: collection_id, mlt_item and query_str.
 */
public class FeedViewActivity extends FenverexFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set(R.layout.feed_view_activity);

        Intent intent = getIntent();
        String feedType = intent.getStringExtra("feed");
        RowItem item = (RowItem) intent.getSerializableExtra("item");
        String query = null;
        String title = null;
        if ("mlt".equals(feedType) && item != null) {
            title = "More like " + item.name;
        } else if ("domain".equals(feedType)) {
            query = intent.getStringExtra("domain");
            title = query;
        } else if ("collection".equals(feedType)) {
            title = intent.getStringExtra("collection_name");
        } else if ("search".equals(feedType)) {
            query = intent.getStringExtra("search_text");
            title = query;
        }
        if (title != null)
            setTitle(title);

        // The fragment manager brings the fragment back by itself after a restart.
        if (savedInstanceState == null) {
            NewFeedViewFragment f = NewFeedViewFragment.newInstance(feedType, "Recommendations", null);
            Bundle args = f.getArguments();
            args.putInt("collection_id", intent.getIntExtra("collection_id", -1));
            args.putSerializable("mlt_item", item);
            args.putString("query_str", query);
            getSupportFragmentManager().beginTransaction().add(R.id.feed_view_container, f).commit();
        }
    }
}
