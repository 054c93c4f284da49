/*
 * Extends RowItem with a notification's two RemoteViews, a PendingIntent, its id, tag, package
 * name and key.
 */
package com.fenverex.lockscreen;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.fenverex.delvvapp.RowItem;

public class NotificationItem extends RowItem {
	
	private static final long serialVersionUID = -7339562984280121525L;
	
	RemoteViews rv, brv;
	PendingIntent ci;
	int nid;
	String tag;
	String package_name;
	
	String key;
}
