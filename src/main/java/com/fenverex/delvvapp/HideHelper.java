/*
 * Hides one feed entry from a staggered grid and asks the user why, through a dialog. The caller
 * passes the activity, the grid, the adapter, the shared row list and the entry's index. hide
 * decides whether rows leave the list at once or only when a dialog button is pressed, and
 * remove_from_view and add_to_view edit that same list and refresh the grid after each change. A
 * group entry is taken out together with the rows under it, which are kept in removed so the undo
 * button can put them back. Choices that ask for lasting change are reported through HttpFetcher
 * on the thread-pool executor.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selretro.library.views.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

public class HideHelper {
	int selected = -1;
	View selected_view = null;
	/**
	 * Index of ri in mRows when the helper was built; both removal and re-insertion use it, so the
	 * list must not shift between hide and undo.
	 */
	int position = -1;
	RowItem ri = null;
	Activity activity = null;
	ArrayList<RowItem> mRows = null;
	FenverexStaggeredAdapter adapter = null;
	StaggeredGridView gridView = null;
	/**
	 * Filled by remove_from_view from the highest index down, which is the order add_to_view needs
	 * to rebuild the block at the same position.
	 */
	ArrayList<RowItem> removed = new ArrayList<RowItem>();        // used for removing groups
	
	public HideHelper(Activity a, StaggeredGridView sgv, RowItem ri, ArrayList<RowItem> mRows, FenverexStaggeredAdapter adapter, int position) {
		
		this.ri = ri;
		this.activity = a;
		this.position = position;
		this.mRows = mRows;
		this.adapter = adapter;
		this.gridView = sgv;
		
	}
	
	/**
	 * Reverses remove_from_view: a group puts back every saved row, anything else puts back ri
	 * alone, each at the stored position.
	 */
	public void add_to_view() {
		
		// this method adds the ri to mRows
		
		if (ri.type.equals("group")) {
			// add the removed items back into position x
			for(RowItem r : removed) { 
				// Each row goes in at the same index, pushing the earlier ones down; with removed
				// holding [r6, r5, r4], the inserts give r6, then r5 r6, then r4 r5 r6, which is
				// the original order.
				mRows.add(position, r);
				adapter.notifyDataSetChanged();
				gridView.clearState();
				// Layout records are rebuilt from two rows before the insert, clamped to 0 so an
				// insert at index 0 or 1 gives no negative position.
				gridView.invalidateLayoutRecordsAfterPosition(Math.max(0, position - 2));
				gridView.invalidate();
			}
			
		} else {
			
			mRows.add(position, ri);
			adapter.notifyDataSetChanged();
			gridView.clearState();
			gridView.invalidateLayoutRecordsAfterPosition(Math.max(0, position - 2));
			gridView.invalidate();
			
		}
		
	}
	
	public void remove_from_view() {

		// this method removes the ri from mRows
		
		if (ri.type.equals("group")) {
			
			// if a group, go downwards and remove until you hit the next group
			
			int maxpos = mRows.size();
			Log.d("HideHelper","maxpos: " + maxpos);
			int nextpos = maxpos;
			
			// Every later row is scanned but only the first group found is kept, so nextpos ends
			// this group's block; if no group follows, the block runs to the end of the list.
			// Example: group at 4, next group at 7, so rows 4 to 6 go.
			for(int i = position + 1; i < maxpos; i++) {
				RowItem nri = mRows.get(i);
				
				if (nri.type.equals("group") && nextpos == maxpos) {
					nextpos = i;
				}
				
			}
			
			Log.d("HideHelper","Deleting everything from " + position + " to " + nextpos);
			
			// Deletes from the bottom of the block up to the group header itself, so each removal
			// leaves the indexes still to be deleted unchanged.
			int i = nextpos - 1;
			while (i >= position) {
				removed.add(mRows.get(i));
				mRows.remove(i);
				adapter.notifyDataSetChanged();
				int firstpos = gridView.getFirstPosition();
				// Grid children exist only for visible rows, so the list index becomes a child
				// index by subtracting the first visible position.
				int target_index = i - firstpos;
				View target_view = gridView.getChildAt(target_index);
				Log.d("HideHelper","Deleting item " + i + "/index " + target_index + " from SGV");
				gridView.clearState();
				gridView.removeView(target_view);
				// Records from the row before the deleted one onward are dropped so the grid
				// measures again the rows that moved up.
				gridView.invalidateLayoutRecordsAfterPosition(i - 1);
				gridView.invalidate();
				
				i--;
			}
			
		} else {
		
			// A single item removes only its own row, with the same grid refresh as one step of
			// the group loop.
			mRows.remove(position);
			adapter.notifyDataSetChanged();
	
			gridView.clearState();
	
			int target_index = position - gridView.getFirstPosition(); 
			View target_view = gridView.getChildAt(target_index);
			
			Log.d("HideHelper","Deleting item " + position + "/index " + target_index + " from SGV");
			
			gridView.removeView(target_view);
			
			gridView.invalidateLayoutRecordsAfterPosition(position - 1);
			
			
			gridView.invalidate();
			
		}
		
	}	
	
	/**
	 * Puts the separator before every item except the first, so ["a", "b"] with "," gives "a,b";
	 * an empty list gives an empty string.
	 */
	public static String join(List<String> list, String conjunction)
	{
	   StringBuilder sb = new StringBuilder();
	   boolean first = true;
	   for (String item : list)
	   {
	      if (first)
	         first = false;
	      else
	         sb.append(conjunction);
	      sb.append(item);
	   }
	   return sb.toString();
	}
	
	/**
	 * Opens the dialog without removing anything first; rows leave the grid only when a removing
	 * button is pressed.
	 */
	public void hide() {
		hide(false);
		
	}
	
	/**
	 * With remove_immediate true, rows are removed and a toast shown before the dialog opens, and
	 * oops puts them back; with false, oops only closes the dialog and each other button does the
	 * removal itself.
	 */
	public void hide(final boolean remove_immediate) {
		
		try {
		
			if (remove_immediate == true) {
				
				if (ri.type.equals("group")) {
					Log.d("HideHelper", "Deleting group: " + ri.name + " from feed");
					Toast toast = Toast.makeText(activity.getApplicationContext(), "Removing group " + ri.name + " from feed", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				} else {
					Log.d("HideHelper", "Removing item: " + ri.name + " from feed");
					Toast toast = Toast.makeText(activity.getApplicationContext(), "Removing item " + ri.name + " from feed", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
				
				
				remove_from_view();
				
			}
			
			final Dialog dialog = new Dialog(activity);
			if (ri.type.equals("group")) {
				dialog.setContentView(R.layout.hide_group);
				dialog.setTitle("Help Us Improve!");
				
				Button oops = (Button) dialog.findViewById(R.id.hi_btn_oops);
				oops.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	// Re-inserts only when rows were taken out before the dialog opened;
				    	// otherwise nothing was removed.
				    	if (remove_immediate) {
				    		add_to_view();
				    	}
				        dialog.dismiss();
				    }
				});  
				
				Button permanently = (Button) dialog.findViewById(R.id.hi_btn_permanently);
				permanently.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	if (remove_immediate == false) {
							Log.d("HideHelper", "Deleting group: " + ri.name + " from feed");
							Toast toast = Toast.makeText(activity.getApplicationContext(), "Removing group " + ri.name + " from feed", Toast.LENGTH_SHORT);
							toast.show();
				    		remove_from_view();
				    	}
				    	
				    	// the keyword or url this group was shown for
				    	final String keyword = ri.reason_extra_string;
				        if (keyword != null) {
				        	FenverexGlobals globals = FenverexGlobals.getInstance();
				        	// A value found in the user's saved keywords is removed locally before
				        	// the server call; any other value is sent as a URL.
				        	int fp = globals.user.keywords.indexOf(keyword);
				        	if (fp >= 0) {
				        		
				        		// it's a keyword, modify the keyword list
				        		globals.user.keywords.remove(fp);
				        		// The keyword view adapter is refreshed only when one has been
				        		// set.
				        		if (globals.keyword_view_adapter != null) {
				        			globals.keyword_view_adapter.notifyDataSetChanged();
				        		}
				        		// send to server
				                new HttpFetcher(activity, new HttpFetcher.FetcherCallback() { @Override public void onPostExecute(String result) {} }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "remove_user_keyword", keyword);
				        		
				        	} else {
				        		// These requests pass callbacks that ignore the server response.
				        		new HttpFetcher(activity, new HttpFetcher.FetcherCallback() { @Override public void onPostExecute(String result) {} }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "remove_user_url", keyword);				
				        	}
				        	
				        }
				    	
				    	
				        dialog.dismiss();
				    }
				}); 
				
				Button thisonly = (Button) dialog.findViewById(R.id.hi_btn_justthistime);
				thisonly.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	if (remove_immediate == false) {
							Log.d("HideHelper", "Deleting group: " + ri.name + " from feed");
							Toast toast = Toast.makeText(activity.getApplicationContext(), "Removing group " + ri.name + " from feed", Toast.LENGTH_SHORT);
							toast.show();
				    		remove_from_view();
				    	}
				        dialog.dismiss();
				    }
				}); 
			} else {
				dialog.setContentView(R.layout.hide_item_simple);
				dialog.setTitle("Help Us Improve!");
				
				final EditText et = (EditText) dialog.findViewById(R.id.hi_keywords);

				// get up to 3 of the keywords
				String joinedResult = "";
				if (ri.keywords != null) {
					
					List<String> keywords = ri.keywords;
					// Keeps at most the first three keywords, so [a, b, c, d] prefills the box
					// with "a,b,c".
					if (keywords.size() > 3) {
						keywords = keywords.subList(0, 3);
					}
					
					joinedResult = join(keywords, ",");
					Log.d("HideHelper", "Keywords: " + joinedResult);
					et.setText(joinedResult);
				}
				
				Button doless = (Button) dialog.findViewById(R.id.hi_btn_lesslikethis);
				doless.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	if (remove_immediate == false) {
							Log.d("HideHelper", "Deleting item: " + ri.name + " from feed");
							Toast toast = Toast.makeText(activity.getApplicationContext(), "Removing item " + ri.name + " from feed", Toast.LENGTH_SHORT);
							toast.show();
				    		remove_from_view();
				    	}
				    	
				    	// Sends whatever the user left in the box, which may differ from the
				    	// prefilled text or be empty.
				    	String keywords = et.getText().toString();
				    	String topic_id = null;
				    	
				    	if (ri.assigned_topic != null) {
				    		// topic_id stays null when the item has no assigned topic and is
				    		// passed to the request that way.
				    		topic_id = "" + ri.assigned_topic.id;
				    	}
				    	
				    	new HttpFetcher(activity, new HttpFetcher.FetcherCallback() { @Override public void onPostExecute(String result) {
				            Log.d("HideHelper","JSON response: " + result);
							
				    	} }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "hide_item", "" + ri.id, topic_id, keywords);

				        dialog.dismiss();
				    }
				}); 
				
				Button thisonly = (Button) dialog.findViewById(R.id.hi_btn_justthisitem);
				thisonly.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	if (remove_immediate == false) {
							Log.d("HideHelper", "Deleting item: " + ri.name + " from feed");
							Toast toast = Toast.makeText(activity.getApplicationContext(), "Removing item " + ri.name + " from feed", Toast.LENGTH_SHORT);
							toast.show();
				    		remove_from_view();
				    	}
				        
						// Same hide_item request but with empty topic and keywords, so only this
						// item is named.
						new HttpFetcher(activity, new HttpFetcher.FetcherCallback() { @Override public void onPostExecute(String result) {
				            Log.d("HideHelper","JSON response: " + result);
							
				    	} }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "hide_item", "" + ri.id, "", "");
						
				        dialog.dismiss();
				    }
				}); 
				
				Button oops = (Button) dialog.findViewById(R.id.hi_btn_oops);
				oops.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	
				    	if (remove_immediate) {
				    		add_to_view();
				    	}
				        dialog.dismiss();
				    }
				});  
				
			}
			
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Width is the screen width less 75 pixels and the height cap the screen height less
			// 200; a 1080x1920 display gives 1005 wide and at most 1720 tall.
			int width = display.getWidth() - 75;
			int height = display.getHeight() - 200;

			dialog.show();
			
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.horizontalMargin = 0;
			lp.verticalMargin = 0;
			
			lp.width = width;
			// Android's WRAP_CONTENT and MATCH_PARENT are negative, so min keeps either flag
			// unchanged and the cap only applies to an explicit pixel height.
			lp.height = Math.min(height, lp.height);
			dialog.getWindow().setAttributes(lp);
			
		
			// The listener does nothing; every button closes the dialog through its own dismiss
			// call.
			dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
	
				}
				
			});
			
			
		} catch (Exception e) {
			// Any exception while building, sizing or showing the dialog is caught here and only
			// its stack trace printed.
			e.printStackTrace();
		}
		
	}

}
