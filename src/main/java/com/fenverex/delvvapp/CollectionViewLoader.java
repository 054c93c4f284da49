/*
 * Screen listing the user's collections. Tapping a row opens its feed, long-pressing deletes it
 * (except the first two rows), and the action bar's add button opens a dialog that creates one on
 * the server. onCreate binds an adapter directly over globals.user.collections, stores it in
 * globals and may show a one-time tutorial overlay. Create and delete both change that shared list
 * and notify an adapter, while the server request runs through HttpFetcher on the AsyncTask thread
 * pool. A new collection is added only after the server replies with its id; a deleted one is
 * removed before its request is sent, and the reply is only logged.
 */
package com.fenverex.delvvapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;

public class CollectionViewLoader extends FenverexListActivity {
    /**
     * Tag for the log lines written by both server callbacks.
     */
    public final static String TAG = "CollectionViewLoader";
    /**
     * Row and title font; set in onCreate, and reloaded in onCreateOptionsMenu only if still null.
     */
    Typeface font;

    /**
     * Shared app state fetched in onCreate; every list action below reads or changes
     * globals.user.collections.
     */
    FenverexGlobals globals;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an action bar, no back or add button is wired up; the method still returns true,
        // so the menu is shown.
        if (getActionBar() != null) {
            // Replaces the standard title with the custom layout, whose views are looked up next.
            getActionBar().setDisplayOptions(getActionBar().DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.action_bar_collections);
            View back_btn = getActionBar().getCustomView().findViewById(R.id.backButton);
            TextView feed_title = (TextView) getActionBar().getCustomView().findViewById(R.id.feed_title);

            // Covers the menu being built while the font field is still null.
            if (CollectionViewLoader.this.font == null) {
                CollectionViewLoader.this.font = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");
            }

            feed_title.setTypeface(font);

            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }

            });

            // The add button may be absent from the custom layout; then no create dialog can be
            // opened.
            Button add = (Button) getActionBar().getCustomView().findViewById(R.id.activity_list_btn);
            if (add != null) {
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each tap, so its fields start empty every time.
                        final Dialog nc_dialog = new Dialog(CollectionViewLoader.this);
                        nc_dialog.setContentView(R.layout.new_collection);
                        nc_dialog.setTitle("Add New Collection");

                        Button dialogButton = (Button) nc_dialog.findViewById(R.id.nc_add_btn);
                        dialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                EditText nc_name_ctl = (EditText) nc_dialog.findViewById(R.id.nc_name);
                                final EditText nc_description_ctl = (EditText) nc_dialog.findViewById(R.id.nc_description);
                                final Spinner nc_visibility_ctl = (Spinner) nc_dialog.findViewById(R.id.nc_visibility);
                                Switch nc_fb_share_switch = (Switch) nc_dialog.findViewById(R.id.nc_fb_share_switch);
                                Switch nc_twitter_share_switch = (Switch) nc_dialog.findViewById(R.id.nc_twitter_share_switch);

                                // Final because the async callback uses the name both for the new
                                // Topic and for the failure message.
                                final String nc_name = nc_name_ctl.getText().toString();
                                nc_description_ctl.getText().toString();
                                // The spinner's selected text is sent to the server unchanged as
                                // the visibility argument.
                                String nc_visibility = nc_visibility_ctl.getSelectedItem().toString();
                                nc_fb_share_switch.isChecked();
                                nc_twitter_share_switch.isChecked();

                                Toast.makeText(getApplicationContext(),
                                        "Creating new collection: " + nc_name, Toast.LENGTH_SHORT).show();

                                //add to server with callback to add topic at user's end
                                HttpFetcher data_fetcher = new HttpFetcher(CollectionViewLoader.this, new HttpFetcher.FetcherCallback() {
                                    @Override
                                    public void onPostExecute(String result) {
                                        Log.d(TAG, "JSON response: " + result);

                                        // The server reply must be the new collection's id as
                                        // plain digits. Any other text (an error, no connection)
                                        // leaves the list as it was.
                                        if (!result.matches("\\d+")) {
                                            Toast.makeText(getApplicationContext(), "Could not create the collection " + nc_name, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Example: a reply of "42" passes the digit check and
                                        // becomes a Topic named after the typed text with id 42.
                                        Topic t = new Topic();
                                        t.name = nc_name;
                                        t.id = Integer.parseInt(result);
                                        // Appending leaves existing positions unchanged, so the
                                        // two protected rows stay at positions 0 and 1 and the new
                                        // collection shows as the last row.
                                        globals.user.collections.add(t);

                                        // This screen's own adapter (the one stored globally may be
                                        // another screen's by now). It wraps this same list, so
                                        // notifying it redraws the new row.
                                        ((ArrayAdapter) getListView().getAdapter()).notifyDataSetChanged();
                                    }
                                });

                                // THREAD_POOL_EXECUTOR runs this request in parallel with other
                                // AsyncTasks instead of queueing it on the default serial
                                // executor. The array holds the server action first, then the name
                                // and the visibility text.
                                data_fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{"create_collection", nc_name, nc_visibility});

                                // The dialog closes as soon as the request starts; the outcome
                                // only appears later as a toast or a new row.
                                nc_dialog.dismiss();
                            }
                        });
                        nc_dialog.show();
                    }
                });
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loaded before the adapter exists, because every row's getView applies it.
        font = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.otf");
        // From here on onCreate expects globals.user to be set; its collections list goes straight
        // into the adapter, with no empty-list fallback.
        globals = FenverexGlobals.getInstance();


        set(R.layout.topic_activity_list);

        // Populate list with the user's collections.
        final ArrayAdapter adapter = new ArrayAdapter<Topic>(this, R.layout.list_topic,
                globals.user.collections) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(font);
                return v;
            }
        };

        // The adapter is stored globally too; the create callback in onCreateOptionsMenu refreshes
        // this list through its ListView.
        globals.collection_view_adapter = adapter;

        // getListView comes from the superclass and needs the layout set above to have been
        // applied first.
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setAdapter(adapter);


            /* Tutorial tour of fragment */
        if (!LocalPreferences.getShownTour(getApplicationContext(), 3)) {
            ShowcaseView sv = ShowcaseView.insertShowcaseView(listView, this, "Manage your Collections", "When you collect items that Fenverex recommends, you can view and organize them here in the Collections tab. You can mark any Collection you make as Private (visible only to you) or Public (visible to other users on your profile).", null);
            sv.setNoCling();

            Typeface tf1 = Typeface.createFromAsset(getAssets(), "handsean.ttf");
            Typeface tf2 = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
            sv.setTextFonts(tf1, tf2);
            // ARGB values: 0xdd000000 is mostly opaque black behind the overlay, and 0xffffffff is
            // opaque white for both text lines.
            sv.setBackgroundColor(0xdd000000);
            sv.setTextColors(0xffffffff, 0xffffffff);

            LocalPreferences.setShownTour(getApplicationContext(), 3);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Toast.makeText(getApplicationContext(),
                        "Viewing " + ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CollectionViewLoader.this, FeedViewActivity.class);
                // The row position equals the list index because the adapter wraps this list with
                // no header rows.
                int collection_id = globals.user.collections.get(position).id;
                String collection_name = globals.user.collections.get(position).name;
                intent.putExtra("feed", "collection");
                intent.putExtra("collection_id", collection_id);
                intent.putExtra("collection_name", collection_name);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, final View view, final int position, long arg3) {
                // Positions 0 and 1 are the two folders named in the message and only get an
                // information dialog. Example: long-pressing the third row (position 2) reaches
                // the delete confirmation.
                if (position < 2) {
                    new AlertDialog.Builder(CollectionViewLoader.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Fenverex Collection")
                            .setMessage("Your Shared Items and My Bookmarks folders cannot be deleted.")
                            .setPositiveButton("OK", null).show();
                } else {
                    new AlertDialog.Builder(CollectionViewLoader.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Delete Collection?")
                            .setMessage("Are you sure you want to delete this collection?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(getApplicationContext(),
                                            "Removing collection: " + ((TextView) view).getText(),
                                            Toast.LENGTH_SHORT).show();
                                    // The id is read before the removal; afterwards the same
                                    // position would point at the next collection.
                                    final int collection_id = globals.user.collections.get(position).id;
                                    globals.user.collections.remove(position);
                                    // The row disappears at once, before the server has answered.
                                    adapter.notifyDataSetChanged();

                                    HttpFetcher data_fetcher = new HttpFetcher(CollectionViewLoader.this, new HttpFetcher.FetcherCallback() {
                                        @Override
                                        public void onPostExecute(String result) {
                                            Log.d(TAG, "JSON response: " + result);
                                        }
                                    });

                                    data_fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new String[]{"delete_collection", "" + collection_id});


                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });
    }

}
