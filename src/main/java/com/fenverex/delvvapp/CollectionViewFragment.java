/*
 * Shows the signed-in user's collections as a list in a custom font and opens a feed screen for
 * the tapped one. onCreateView builds an adapter over the global user's collection list, or over
 * an empty list when there is no user or no list, then returns the default list view.
 * onListItemClick reads that same global list by position, so rows and list entries share one
 * order.
 */
package com.fenverex.delvvapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CollectionViewFragment extends ListFragment {


    /**
     * The arguments Bundle is empty; nothing in this class reads it back.
     */
    public static CollectionViewFragment newInstance() {
        CollectionViewFragment f = new CollectionViewFragment();
        Bundle b = new Bundle();
        Log.d("CollectionViewFragment", "newInstance called");
        f.setArguments(b);
        return f;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FenverexGlobals globals = FenverexGlobals.getInstance();
        // ArrayAdapter given only a layout id needs that layout's root to be a TextView, so the
        // tapped row view can be cast to read its label.
        Toast.makeText(getActivity().getApplicationContext(),
                "Viewing " + ((TextView) v).getText(), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getActivity(), FeedViewActivity.class);
        // The position indexes globals.user.collections directly, since the adapter wraps that
        // list. When onCreateView fell back to the empty list there are no rows, so no tap reaches
        // here.
        final int collection_id = globals.user.collections.get(position).id;
        final String collection_name = globals.user.collections.get(position).name;
        // The feed type "collection", the id and the name are the extras FeedViewActivity
        // receives.
        intent.putExtra("feed", "collection");
        intent.putExtra("collection_id", collection_id);
        intent.putExtra("collection_name", collection_name);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded once per view creation and captured by the adapter below, so every row reuses
        // this one Typeface.
        final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf");

        // Populate list with the user's collections, if any.
        FenverexGlobals globals = FenverexGlobals.getInstance();
        ArrayList<Topic> collections = new ArrayList<Topic>();
        if (globals.user != null && globals.user.collections != null) {
            collections = globals.user.collections;
        }

        // The adapter wraps the list object itself, so later changes to the user's collections
        // show once the adapter is notified.
        final ArrayAdapter<Topic> adapter = new ArrayAdapter<Topic>(getActivity(), R.layout.list_topic,
                collections) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(font);
                return v;
            }
        };

        setListAdapter(adapter);

        Log.d("CollectionViewFragment", "adapter set");
        // ListFragment keeps the adapter set above and attaches it once the list in this default
        // view exists.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
