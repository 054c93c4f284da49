/*
 * Shows five category images in a draggable gallery next to a drop target; dropping an item sets
 * the target to that item's image, and tapping an item only toasts its position. The parallel
 * arrays mNames and mImageIds in ImageAdapter link a dropped name to its drawable.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

public class QuizActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz_activity);
		DraggableImageGallery ig = (DraggableImageGallery)findViewById(R.id.imageGallery);
		final ImageAdapter adapter = new ImageAdapter(this);
		ig.setAdapter(adapter);
		

		ig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View imageView, int position, long id) {
				Toast.makeText(QuizActivity.this, "" + position,
						Toast.LENGTH_SHORT).show();
			}
		});
		
		final ImageView iv = (ImageView)findViewById(R.id.dropTarget);
		// The dropped payload is cast to String and matched against mNames, and the drawable at
		// the same index is shown: "events" at index 2 gives events_sq. A name with no match
		// leaves the target unchanged.
		ig.registerDropTarget(iv, new OnItemDropListener(){
			public void onItemDrop(Object obj)
		    {
				for(int i=0; i < adapter.mNames.length; i++)
				{
					String name = adapter.mNames[i];
					if( ((String)obj).equals(name) )
						iv.setImageResource(adapter.mImageIds[i]);
						
				}
		    }
		});
	}
	/**
	 * Builds a new DraggableImageView for each position without reusing convertView, tagging each
	 * view with its name so a drop can be resolved back to an image.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// The first attribute of the Gallery1 styleable gives the item background; 0 when it
			// is unset.
			TypedArray attr = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		public int getCount() {
			return mImageIds.length;
		}

		/**
		 * The item is its position, the same value getItemId returns.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DraggableImageView itemView = new DraggableImageView(mNames[position], mContext);
			itemView.setImageResource(mImageIds[position]);
			itemView.setLayoutParams(new Gallery.LayoutParams(400, 400));
			itemView.setScaleType(ImageView.ScaleType.FIT_XY);
			itemView.setBackgroundResource(mGalleryItemBackground);

			return itemView;
		}

		/**
		 * mImageIds and mNames are parallel, in the same order; getCount uses mImageIds, so mNames
		 * must be at least as long.
		 */
		public Integer[] mImageIds = {
				R.drawable.web_sq,
				R.drawable.games_sq,
				R.drawable.events_sq,
				R.drawable.places_sq,
				R.drawable.apps_sq
		};
		
		public String[] mNames = {
			"web",
			"games",
			"events",
			"places",
			"apps"
		};
	}
}
