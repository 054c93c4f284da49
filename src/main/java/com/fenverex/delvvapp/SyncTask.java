/*
 * Runs the shared sync object's doSync on the AsyncTask background thread with the given activity,
 * false and an empty completion Runnable.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.os.AsyncTask;

public class SyncTask extends AsyncTask<Void, Void, Void> {
	Activity context = null;
	
	SyncTask(Activity context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... nothing) {
		FenverexGlobals.getInstance().sync.doSync(context, false, new Runnable() {
			@Override
			public void run() {
			}
	    });
		return null;
	}
}
