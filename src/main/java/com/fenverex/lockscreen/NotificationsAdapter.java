/*
 * Renders each NotificationItem as a card in a RecyclerView. For each row it inflates the
 * lockscreen notification layout, sets the row image, and inflates one of the item's RemoteViews
 * into the card contents. The inflated views are then restyled: translucent white backgrounds,
 * dark grey text at any depth, and a blue lighting filter on icons. Each bound row carries its
 * item as the view tag.
 */
package com.fenverex.lockscreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenverex.delvvapp.R;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

	// Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView mTextView;
		public ImageView mImageView;
		public LinearLayout mCardContents;
		public ViewHolder(View v) {
			super(v);
			mTextView = (TextView)v.findViewById(R.id.card_text);
			mImageView = (ImageView)v.findViewById(R.id.card_image);
			mCardContents = (LinearLayout)v.findViewById(R.id.card_contents);
		}
	}
	
	// Provide a suitable constructor (depends on the kind of dataset)
	public NotificationsAdapter(ArrayList<NotificationItem> myDataset, Context context) {
		// The list is held by reference, so changes to it need a RecyclerView notify call to show.
		mDataset = myDataset;
		mContext = context;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.lockscreen_notification_layout, parent, false /*attachToRoot*/);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	/**
	 * Walks the tree depth first and gives every TextView at any depth the colour 0xff333333;
	 * depth only appears in the log.
	 */
	public void setTextColorRecursive(ViewGroup vg, int depth) {
		for (int i=0; i < vg.getChildCount(); i++) {
	        View v = vg.getChildAt(i);
	        if (v instanceof TextView) {
	        	TextView tv = (TextView)v;
	        	Log.d("NotificationsAdapter", "Found text view at depth " + depth + ": " + tv.getText());
	        	// Opaque dark grey, which stays legible on the 0x77ffffff backgrounds.
	        	tv.setTextColor(0xff333333);
	        } else if (v instanceof ViewGroup) {
        		setTextColorRecursive((ViewGroup)v, depth+1);
	        }
		}
	}
	
	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		NotificationItem ri = mDataset.get(position);
		// Opacity is restored on every bind because a recycled row keeps its previous alpha.
		holder.itemView.setAlpha(1f);
		if (ri.bm != null) {
			holder.mImageView.setImageBitmap(ri.bm.getImage());
		} else {
			// The fallback keeps a recycled row from showing the previous item's picture.
			holder.mImageView.setImageResource(R.drawable.ic_launcher_new);	// the layout's own, not a recycled row's picture
		}

		// Only positions 0 and 1 use brv; other rows, or items without brv, use rv. An item with
		// neither keeps the recycled card's earlier contents.
		if (ri.brv != null && position < 2) {
			// apply inflates a fresh view tree on each bind, taking mCardContents as parent for
			// layout parameters.
			View view = ri.brv.apply(mContext, holder.mCardContents);
			// Alpha 0x77 is 119/255, about 47% opaque white.
			view.setBackgroundColor(0x77ffffff);
			
			// Assumes the inflated root is a ViewGroup; only its direct children get the
			// background and icon handling.
			ViewGroup vg = (ViewGroup)view;
			for (int i=0; i < vg.getChildCount(); i++) {
		        View v = vg.getChildAt(i);
		        v.setBackgroundColor(0x77ffffff);
		        if (v instanceof ImageView) {
		        	Log.d("NotificationsAdapter", "Found image view");
		        	ImageView iv = (ImageView)v;
		        	Drawable myIcon = iv.getDrawable();
		        	// Only icons with transparency are tinted. LightingColorFilter(BLUE, BLACK)
		        	// multiplies red and green by 0 and keeps blue, so each pixel keeps only its
		        	// blue channel.
		        	if (myIcon != null && myIcon.getOpacity() != PixelFormat.OPAQUE) {
		        		ColorFilter filter = new LightingColorFilter( Color.BLUE, Color.BLACK);
		        		myIcon.setColorFilter(filter);
		        		iv.setImageDrawable(myIcon);
		        	}
		        } else if (v instanceof TextView) {
		        	TextView tv = (TextView)v;
		        	Log.d("NotificationsAdapter", "Found text view: " + tv.getText());
		        	tv.setTextColor(0xff333333);
		        } else if (v instanceof ViewGroup) {
	        		setTextColorRecursive((ViewGroup)v, 0);
		        }
			}
			
			// Old views are removed first so a recycled card does not stack several notifications.
			holder.mCardContents.removeAllViews();
			holder.mCardContents.addView(view);
		} else if (ri.rv != null) {
			View view = ri.rv.apply(mContext, holder.mCardContents);
			view.setBackgroundColor(0x77ffffff);
			
			ViewGroup vg = (ViewGroup)view;
			for (int i=0; i < vg.getChildCount(); i++) {
		        View v = vg.getChildAt(i);
		        v.setBackgroundColor(0x77ffffff);
		        if (v instanceof ImageView) {
		        	Log.d("NotificationsAdapter", "Found image view");
		        	ImageView iv = (ImageView)v;
		        	Drawable myIcon = iv.getDrawable();
		        	if (myIcon != null) {
		        		// Adding BLUE pushes every pixel's blue channel to 255 after red and green
		        		// are zeroed, so any icon turns solid blue while keeping its alpha.
		        		ColorFilter filter = new LightingColorFilter( Color.BLUE, Color.BLUE);
		        		myIcon.setColorFilter(filter);
		        		iv.setImageDrawable(myIcon);
		        	}
		        } else if (v instanceof TextView) {
		        	TextView tv = (TextView)v;
		        	Log.d("NotificationsAdapter", "Found text view: " + tv.getText());
		        	tv.setTextColor(0xff333333);
		        } else if (v instanceof ViewGroup) {
	        		setTextColorRecursive((ViewGroup)v, 0);
		        }
			}
			
			holder.mCardContents.removeAllViews();
			holder.mCardContents.addView(view);
		}
		// Lets code that holds only the row view get back to its item.
		holder.itemView.setTag(ri);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}
	
	private Context mContext;
	private ArrayList<NotificationItem> mDataset;
	
}
