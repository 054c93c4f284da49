/*
 * Turns text shared from another app through an ACTION_SEND intent into a new link item.
 * handleSendText runs an HttpFetcher with create_item and the text, and its callback builds a
 * RowItem from the reply and passes it to a CollectHelper through a Runnable given to
 * FenverexGlobals.initialize.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class ShareActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.d("ShareActivity", "onCreate called");
        
        // Intents with another action or without a MIME type are ignored, and only text/plain goes
        // further; other types are just logged.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
        	Log.d("ShareActivity", "action_send detected");
            if ("text/plain".equals(type)) {
            	Log.d("ShareActivity", "type==text/plain");
                handleSendText(intent); // Handle text being sent
            } else {
            	Log.d("ShareActivity", "type: " + type);
            }
        }
	}
	
	void handleSendText(Intent intent) {
	    final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    if (sharedText != null) {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        HttpFetcher fetcher = new HttpFetcher(ShareActivity.this, 
	        new HttpFetcher.FetcherCallback() {
	            @Override
	            public void onPostExecute(String resultStr) {
	            	// The server reply becomes the new item's id, and the shared text becomes its
	            	// URL, before the item is collected. A shared link comes with no title.
	            	Log.d("ShareActivity", "JSON response: " + resultStr);
	            	RowItem ri = new RowItem();
	            	ri.id = resultStr;
	            	ri.type = "link";
	            	ri.name = "";
	            	ri.item_url = sharedText;
	            	final CollectHelper ch = new CollectHelper(ShareActivity.this, ri, true);
	            	// collect_new is not called here but wrapped in a Runnable that is handed to
	            	// initialize along with this activity.
	            	FenverexGlobals.getInstance().initialize(ShareActivity.this, new Runnable() {
	            		public void run() { ch.collect_new(); }
	            	});
	            }
	        });
	        // The thread pool executor lets this fetch run in parallel with other AsyncTasks
	        // instead of queuing behind them on the serial default.
	        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	        	new String[] {"create_item", sharedText});
	    }
	}
}
