/*
 * Provides recent search suggestions, saving queries only, and logs each lookup before letting the
 * base provider answer it.
 */
package com.fenverex.delvvapp;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ContentSuggestionProvider extends SearchRecentSuggestionsProvider {
	  public final static String TAG = "ContentSuggestionProvider";
	  /**
	   * The authority is the fully qualified class name, so the provider's manifest entry and any
	   * code that saves suggestions must use this same string.
	   */
	  public final static String AUTHORITY = ContentSuggestionProvider.class.getName();
	  public final static int MODE = DATABASE_MODE_QUERIES;
	    
	    public ContentSuggestionProvider() {
	        Log.d(TAG, "Initializing ContentSuggestionProvider");
	        setupSuggestions(AUTHORITY, MODE);
	    }
	    
	    @Override
	    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	    	Log.d(TAG, "Received content suggestion query for " + selectionArgs[0]);
	        return super.query(uri, projection, selection, selectionArgs, sortOrder);
	    }	
}
