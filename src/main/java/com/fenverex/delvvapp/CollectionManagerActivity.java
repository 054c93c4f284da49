/*
 * Shows the user's collections by placing a CollectionViewFragment in collection_container. It
 * replaces the action bar with a custom one that has a back button and an add button. The add
 * button opens a dialog; its confirm button reads the form and starts an HttpFetcher
 * "create_collection" request with the name and the selected visibility. The callback accepts only
 * an all-digit reply as the new id. It then adds a Topic to the shared globals.user.collections
 * and refreshes the fragment's list adapter so the new entry appears.
 */
package com.fenverex.delvvapp;

import android.app.ActionBar;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class CollectionManagerActivity extends FenverexFragmentActivity {

	public static final String TAG = "CollectionViewLoader";
	Typeface font;
	// Globals
	FenverexGlobals globals;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared singleton is fetched first because the create callback later adds to its
		// user.collections.
		globals = FenverexGlobals.getInstance();

		set(R.layout.collection_list_new);

		// The fragment is added once here; the create callback later finds it again by the
		// collection_container id.
		CollectionViewFragment f = CollectionViewFragment.newInstance();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.add(R.id.collection_container, f);
		fragmentTransaction.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (getActionBar() != null) {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar_collections);
			View back_btn = getActionBar().getCustomView().findViewById(
					R.id.backButton);
			TextView feed_title = (TextView) getActionBar().getCustomView()
					.findViewById(R.id.feed_title);
			// The font is loaded from assets only on the first call and then kept in the field for
			// later menu rebuilds.
			if (font == null) {
				font = Typeface.createFromAsset(getAssets(),
						"HelveticaNeue-Light.otf");
			}
			feed_title.setTypeface(font);

			back_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			Button add = (Button) getActionBar().getCustomView().findViewById(
					R.id.activity_list_btn);

			// The add button is wired only if the custom layout contains it.
			if (add != null) {
				add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// declaring final so that you
						// could access inside onCLick
						// method
						final Dialog nc_dialog = new Dialog(
								CollectionManagerActivity.this);
						nc_dialog.setContentView(R.layout.new_collection);
						nc_dialog.setTitle("Add New Collection");

						Button dialogButton = (Button) nc_dialog
								.findViewById(R.id.nc_add_btn);
						dialogButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								EditText nc_name_ctl = (EditText) nc_dialog
										.findViewById(R.id.nc_name);

								EditText nc_description_ctl = (EditText) nc_dialog
										.findViewById(R.id.nc_description);

								Spinner nc_visibility_ctl = (Spinner) nc_dialog
										.findViewById(R.id.nc_visibility);

								Switch nc_fb_share_switch = (Switch) nc_dialog
										.findViewById(R.id.nc_fb_share_switch);

								Switch nc_twitter_share_switch = (Switch) nc_dialog
										.findViewById(R.id.nc_twitter_share_switch);

								final String nc_name = nc_name_ctl.getText()
										.toString();
								final String nc_description = nc_description_ctl
										.getText().toString();
								String nc_visibility = nc_visibility_ctl
										.getSelectedItem().toString();
								Boolean nc_fb_share = nc_fb_share_switch
										.isChecked();

								Boolean nc_twitter_share = nc_twitter_share_switch
										.isChecked();

								Toast.makeText(
										getApplicationContext(),
										"Creating new collection: " + nc_name,
										Toast.LENGTH_SHORT).show();
								// Running on THREAD_POOL_EXECUTOR lets this request run in
								// parallel with other AsyncTasks rather than wait on the default
								// serial executor.
								new HttpFetcher(
										CollectionManagerActivity.this,
										new HttpFetcher.FetcherCallback() {

											@Override
											public void onPostExecute(
													String result) {
												Log.d(TAG, "JSON response: "
														+ result);
												// The whole reply must be digits: "42" is accepted,
												// while "-1", "error" or "" shows the failure toast
												// and adds nothing. A digit string beyond int range
												// would make parseInt throw.
												if (!result.matches("\\d+")) {
													Toast.makeText(getApplicationContext(), "Could not create the collection " + nc_name, Toast.LENGTH_SHORT).show();
													return;
												}
												Topic t = new Topic();
												t.name = nc_name;
												t.id = Integer.parseInt(result);
												// After the topic is added, the fragment in
												// collection_container is cast to
												// CollectionViewFragment and its list adapter to
												// BaseAdapter, and notifyDataSetChanged makes the
												// list show the new topic.
												globals.user.collections
														.add(t);
												((BaseAdapter) ((CollectionViewFragment) getSupportFragmentManager()
														.findFragmentById(R.id.collection_container)).getListAdapter())
														.notifyDataSetChanged();

											}
										})
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												"create_collection", nc_name,
												nc_visibility);
								// The dialog closes as soon as the request starts; the callback
								// still has nc_name because it was captured as a final local.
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
}
