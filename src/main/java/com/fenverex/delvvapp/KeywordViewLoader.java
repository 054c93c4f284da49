/*
 * Lists the signed-in user's saved keyphrases from the shared globals and lets the user open,
 * edit, add or delete them. A tap opens a search feed for that phrase. A long tap or the add
 * button opens an edit dialog, whose OK, Delete and Cancel buttons change the shared keyword list
 * and ask HttpFetcher to mirror the change on the server. The adapter is backed directly by that
 * list, so list edits followed by notifyDataSetChanged are what keep the rows in step.
 */
package com.fenverex.delvvapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

/**
 * Activity screen built entirely in onCreate; all behaviour lives in the listeners it installs
 * there.
 */
public class KeywordViewLoader extends FenverexListActivity {

	/**
	 * Singleton holding the current user, whose keywords list is the single source of truth for
	 * rows and server requests.
	 */
	FenverexGlobals globals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globals = FenverexGlobals.getInstance();

		// Set the layout.
		set(R.layout.keyword_activity_list);
		
		// Loaded from the app's assets folder; the file must exist there or createFromAsset
		// throws.
		Typeface type = Typeface.createFromAsset(getAssets(),"helveticaneue.ttf");
		
		TextView tv = (TextView)findViewById(R.id.keyword_list_heading);
		tv.setTypeface(type);
		tv.setTextSize(24.0f);
		tv.setText("Your Keywords");

		// ArrayAdapter keeps a reference to the given list instead of copying it, so adapter.add
		// and direct edits to globals.user.keywords act on the same data.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_keyword,
				globals.user.keywords);

		// Published through the singleton so the delete handlers, and any other holder of the
		// globals, can refresh this list after changing the keywords.
		globals.keyword_view_adapter = adapter;
		
		ListView listView = this.getListView();

        // The animation wrapper delegates row data to the plain adapter, which is why code below
        // refreshes the inner adapter rather than this one.
        SwingRightInAnimationAdapter animationAdapter = new SwingRightInAnimationAdapter(adapter);

        // The wrapper needs the list view to know when rows scroll into view and should animate.
        animationAdapter.setAbsListView(listView);

        listView.setAdapter(animationAdapter);
		
		// Show the instruction page.
		if (!LocalPreferences.getShownTour(getApplicationContext(), 8)) {
			// Tour number 8 is marked as shown as soon as the overlay is built, so it appears only
			// on the first visit to this screen.
			ShowcaseView sv = ShowcaseView.insertShowcaseView(listView, this, "Managing your Keywords",
					"Adding keywords and keyphrases helps Fenverex suggest more narrowly personalized recommendations to your feeds. Use this page to add, remove or edit keywords from your interest profile.", null);
			Typeface tf1 = Typeface.createFromAsset(getAssets(),
					"handsean.ttf");
			Typeface tf2 = Typeface.createFromAsset(getAssets(),
					"helveticaneue.ttf");
			sv.setTextFonts(tf1, tf2);
			sv.setBackgroundColor(0xDD000000);
			sv.setTextColors(0xFFFFFFFF, 0xFFFFFFFF);
			sv.setNoCling();
			LocalPreferences.setShownTour(getApplicationContext(), 8);
		}

		// Tapping a row opens the search feed for that row's phrase.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// Tell user which keyphrase is being searched.
				Toast.makeText(getApplicationContext(),
						"Showing Fenverex results for " + ((TextView)view).getText(),
						Toast.LENGTH_SHORT).show();

				// Open the search feed for this keyphrase.
				Intent intent = new Intent(
						KeywordViewLoader.this, FeedViewActivity.class);
				
				// Reads the phrase from the backing list by index, so the search uses the stored
				// string rather than the row view's text.
				String keyphrase = globals.user.keywords.get(position);

				intent.putExtra("feed", "search");

				intent.putExtra("search_text",
						keyphrase);
				startActivity(intent);
			}
		});
		
		// A long tap opens the edit dialog prefilled with the chosen phrase.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				
				Toast.makeText(getApplicationContext(),
						"Viewing " + ((TextView)view).getText(),
						Toast.LENGTH_SHORT).show();
				
				String keyword = globals.user.keywords.get(position);
				
				// The dialog listeners run later, so they capture these final copies and read the
				// list again at that index when pressed.
				final int fp = position;
				final View fv = view;
				
				final int pos = position;
				// Setup dialog for editing keyword.
				LayoutInflater li = LayoutInflater.from(KeywordViewLoader.this);
				View promptsView = li.inflate(R.layout.edit_keyword, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(KeywordViewLoader.this);
				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView.findViewById(R.id.edit_keyword_input);
				userInput.setText(keyword);
				
				// set dialog message
				alertDialogBuilder
						.setCancelable(false)
						.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							
								(new AlertDialog.Builder(KeywordViewLoader.this))
								.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Remove Keyword?")
								.setMessage("Are you sure you want to remove this keyword or keyphrase from your profile?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Read before removal so the server request can name the
										// phrase being dropped.
										String keyword = globals.user.keywords.get(fp);
										
										// Tell user which keyphrase is removed.
										Toast.makeText(getApplicationContext(),
												"Removing keyphrase: " + ((TextView)fv).getText(),
												Toast.LENGTH_SHORT).show();
										
										// Removes by index, shifting every later phrase down one
										// position.
										globals.user.keywords.remove(fp);
										
										// Update the list.
										globals.keyword_view_adapter.notifyDataSetChanged();
										
										// Update the keyword search on the server.
										new HttpFetcher(KeywordViewLoader.this, new HttpFetcher.FetcherCallback(){

											// The empty callback ignores the server reply; the
											// local list has already changed whatever the
											// request's outcome.
											@Override
											public void onPostExecute(String output) { }
											
										}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { "remove_user_keyword", keyword });
										
									}
								}).setNegativeButton("No", null).show();
							}
						}).setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// get user input and update list
								
								String keyword = globals.user.keywords.get(pos);
								String newkeyword = userInput.getText().toString();
								
								// The placeholder text marks a row that the add button created and
								// that is not yet saved, so it is sent as an add. Any other old
								// text is sent as an update carrying both the old and new phrase.
								if (keyword.equals("New keyphrase"))
								{
									new HttpFetcher(KeywordViewLoader.this, new HttpFetcher.FetcherCallback(){

										@Override
										public void onPostExecute(String output) { }
										
									}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "add_user_keyword", newkeyword });
								}
								else
								{
									new HttpFetcher(KeywordViewLoader.this, new HttpFetcher.FetcherCallback(){

										@Override
										public void onPostExecute(String output) { }
										
									}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "update_user_keyword", keyword, newkeyword });
								}
								
								// Overwritten only after the request above has captured the old
								// phrase for the update call.
								globals.user.keywords.set(pos,
										newkeyword);
								
								// Refreshes through the captured inner adapter, which shares the
								// same backing list.
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Cancel only closes the dialog; the list and server are
										// untouched on this path.
										dialog.cancel();
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
				
				
				// Returning true consumes the long tap, so the normal tap handler does not also
				// open a search feed.
				return true;
			}
		});

		// The add button appends a placeholder row and immediately opens the same edit dialog for
		// it.
		Button add = (Button) findViewById(R.id.activity_list_btn);
		add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Appends "New keyphrase" to the shared list itself, so with 3 phrases saved the
            	// list grows to 4.
            	adapter.add("New keyphrase");
            	
            	// Index of the row just appended: with 4 rows, count 4 minus 1 gives position 3.
            	int position = adapter.getCount()-1;
            	// Reads back the placeholder text, which later decides that OK sends an add
            	// request.
            	String keyword = globals.user.keywords.get(position);
				
				final int fp = position;
				// Here the captured view is the add button, not a row, so the delete toast below
				// shows the stored phrase instead.
				final View fv = v;
				
				final int pos = position;
				// Setup dialog for editing keyword.
				LayoutInflater li = LayoutInflater.from(KeywordViewLoader.this);
				View promptsView = li.inflate(R.layout.edit_keyword, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(KeywordViewLoader.this);
				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView.findViewById(R.id.edit_keyword_input);
				userInput.setText(keyword);
				
				// set dialog message
				alertDialogBuilder
						.setCancelable(false)
						.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							
								(new AlertDialog.Builder(KeywordViewLoader.this))
								.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Remove Keyword?")
								.setMessage("Are you sure you want to remove this keyword or keyphrase from your profile?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Read before removal so the server request can carry the
										// phrase text.
										String keyword = globals.user.keywords.get(fp);
										
										// Tell user which keyphrase is removed.
										Toast.makeText(getApplicationContext(),
												"Removing keyphrase: " + keyword,
												Toast.LENGTH_SHORT).show();
										
										// Deleting the placeholder removes the row appended by the
										// add button.
										globals.user.keywords.remove(fp);
										
										// Update the list.
										globals.keyword_view_adapter.notifyDataSetChanged();
										
										// Update the keyword search on the server.
										new HttpFetcher(KeywordViewLoader.this, new HttpFetcher.FetcherCallback(){

											@Override
											public void onPostExecute(String output) { }
											
										}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { "remove_user_keyword", keyword });
										
									}
								}).setNegativeButton("No", null).show();
							}
						}).setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// get user input and update list
								
								String keyword = globals.user.keywords.get(pos);
								// Whatever the user typed replaces the placeholder, including an
								// empty string.
								String newkeyword = userInput.getText().toString();
								
								// For a fresh placeholder the old text is still "New keyphrase",
								// so this path sends add_user_keyword with only the new phrase.
								if (keyword.equals("New keyphrase"))
								{
									new HttpFetcher(KeywordViewLoader.this, new HttpFetcher.FetcherCallback(){

										@Override
										public void onPostExecute(String output) { }
										
									}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "add_user_keyword", newkeyword });
								}
								else
								{
									new HttpFetcher(KeywordViewLoader.this, new HttpFetcher.FetcherCallback(){

										@Override
										public void onPostExecute(String output) { }
										
									}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "update_user_keyword", keyword, newkeyword });
								}
								
								// Replaces the placeholder in place, so the new phrase stays at
								// the end of the list.
								globals.user.keywords.set(pos,
										newkeyword);
								
								// Redraws the list so the placeholder row shows the typed phrase.
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Closes the dialog first; the lines below then undo the
										// placeholder append.
										dialog.cancel();
										// The placeholder row added for this dialog goes again.
										globals.user.keywords.remove(pos);
										adapter.notifyDataSetChanged();
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
            }
        });
	}
}
