/*
 * Adapter for a list of apps that can receive a share, where each entry is a ResolveInfo whose
 * application label and icon fill a row. The constructor inflates and fills every row up front,
 * and getView hands back the stored row for a position.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShareIntentListAdapter extends ArrayAdapter {
	Activity context;
	ArrayList<String> labels = new ArrayList<String>();
	ArrayList<Drawable> drawables = new ArrayList<Drawable>();
	Object[] items;
	boolean[] arrows;
	int layoutId;
	/**
	 * One prebuilt row per item, in the same order as objects, so index pos of rows matches item
	 * pos.
	 */
	ArrayList<View> rows = new ArrayList<View>();
	
	public ShareIntentListAdapter(Activity context,
			int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.layoutId = textViewResourceId;
		for (Object o : objects) {
			ResolveInfo resinf = (ResolveInfo)o;
			String label = resinf.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString(); 
			Drawable drawable = resinf.activityInfo.applicationInfo.loadIcon(context.getPackageManager());
			labels.add(label);
			drawables.add(drawable);
			
			View row = context.getLayoutInflater().inflate(layoutId, null);
			TextView labeltv = (TextView)row.findViewById(R.id.sharetext1);
			labeltv.setText(label);
	        ImageView image = (ImageView)row.findViewById(R.id.sharelogo);
	        image.setImageDrawable(drawable);
	        rows.add(row);
		}
	}
	
	/**
	 * convertView is ignored, and the same View instance is returned each time a position is
	 * requested, so rows keep their content without rebinding.
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {
		return rows.get(pos);
	}
}
