/*
 * Feeds a StaggeredGridView from an array of strings, mixing full-width text rows with image
 * cells. getTypeForPosition picks a kind for each position, getView inflates or reuses a row of
 * that kind through a ViewHolder kept in the view's tag, and ImageLoader fills each image cell
 * from the item string.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenverex.delvvapp.loader.ImageLoader;
import com.fenverex.delvvapp.views.ScaleImageView;
import com.selretro.library.views.StaggeredGridView;

public class StaggeredAdapter extends ArrayAdapter<String> {
	private ImageLoader mLoader;
	public StaggeredAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
		mLoader = new ImageLoader(context);
	}
	
	/**
	 * The pattern repeats every eight positions: 0 gives type 0 (text), 1 gives type 1 and 2
	 * through 7 give type 2, so position 9 is type 1 and 13 is type 2.
	 */
	public int getTypeForPosition(final int position) {
	        if (position % 8 == 0) {
	            return 0;
	        } else if (position % 8 == 1) {
	            return 1;
	        }

	        return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int posType = getTypeForPosition(position);
		 
	    // initialize the view holder
	 
	    boolean replaceView = false;
	    if ( convertView != null ) {
	        ViewHolder oldHolder = (ViewHolder) convertView.getTag();
	        // A recycled view built for another kind has the wrong children, so it is replaced
	        // with a fresh inflation.
	        if ( posType != oldHolder.posType ) {
	            replaceView = true;
	        }
	    }
	    ViewHolder viewHolder;
	    if ( convertView == null || replaceView ) {
	    	LayoutInflater layoutInflator = LayoutInflater.from(getContext());
	        if ( posType == 0 ) {
	        	convertView = layoutInflator.inflate(com.fenverex.delvvapp.R.layout.row_staggered_demo2, null);
	        	viewHolder = new ViewHolder();
	        	viewHolder.textView = (TextView) convertView.findViewById(com.fenverex.delvvapp.R.id.textrow1);
	            viewHolder.imageView = null;
	            viewHolder.posType = posType;
	        	convertView.setTag(viewHolder);
	        } else {
	        	convertView = layoutInflator.inflate(com.fenverex.delvvapp.R.layout.row_staggered_demo, null);
	        	viewHolder = new ViewHolder();
	            viewHolder.imageView = (ScaleImageView) convertView.findViewById(com.fenverex.delvvapp.R.id.imageView1);
	            viewHolder.textView = null;
	            viewHolder.posType = posType;
	            convertView.setTag(viewHolder);
	        }
	        
	    }
	    // Types 0 and 1 span both columns, while type 2 cells keep whatever layout params they
	    // already have.
	    if ( posType == 0 || posType == 1 ) {
	        StaggeredGridView.LayoutParams layoutParams = new StaggeredGridView.LayoutParams(StaggeredGridView.LayoutParams.WRAP_CONTENT);
	        layoutParams.span = 2;
	        convertView.setLayoutParams(layoutParams);
	    }
	    //Get viewHolder back to get the view children
	    viewHolder = (ViewHolder) convertView.getTag();
	 
	    if ( posType > 0 ) {
	    	// The image layout's second child is taken as its caption TextView, and the item
	    	// string goes to the loader as the image source.
	    	TextView textChild = (TextView) ((ViewGroup)convertView).getChildAt(1);
	        textChild.setText("Photo " + position);
	 
	        mLoader.DisplayImage(getItem(position), null, null, viewHolder.imageView, null);
	    } else {
	        viewHolder.textView.setText("Because you like " + position);
	    }
		return convertView;
	}
	static class ViewHolder {
	    ScaleImageView imageView;
	    TextView textView;
	    int posType;
	}
}
