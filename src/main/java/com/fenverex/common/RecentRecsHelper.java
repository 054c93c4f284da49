/*
 * Binds the shared row-item schema to the file recentrecs.db and its recent_recs table.
 */
package com.fenverex.common;

import android.content.Context;

public class RecentRecsHelper extends RowItemOpenHelper {
	
	public static String DATABASE_NAME = "recentrecs.db";

	public static String TABLE_NAME = "recent_recs";
	
	public RecentRecsHelper(Context context) {
		// The 0 passed here is discarded, and the base class always uses its own version.
		super(context, DATABASE_NAME, null, 0);
	}
	
	@Override
	String getTableName() {
		return TABLE_NAME;
	}
}
