/*
 * Binds the shared row-item schema to the file favorites.db and its favorites table.
 */
package com.fenverex.common;

import android.content.Context;

public class FavoritesHelper extends RowItemOpenHelper {
	
	public static String DATABASE_NAME = "favorites.db";

	public static String TABLE_NAME = "favorites";
	
	public FavoritesHelper(Context context) {
		// The 0 passed here is discarded, and the base class always uses its own version.
		super(context, DATABASE_NAME, null, 0);
	}
	
	@Override
	String getTableName() {
		return TABLE_NAME;
	}
}
