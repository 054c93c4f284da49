/*
 * Turns bitmaps made by subclasses into image views: getItem asks createBitmap for the position,
 * and getView puts the result in a reused or new ImageView.
 */
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Base of the cover flow adapters: subclasses make the bitmap for each position, this shows it.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

	public AbstractCoverFlowImageAdapter() {
		super();
	}

	protected abstract Bitmap createBitmap(int position);

	@Override
	public Bitmap getItem(int position) {
		// Not cached: each call, including each getView, makes the bitmap again.
		return createBitmap(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convertView that is not an ImageView is ignored, and a new one is made.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
		imageView.setImageBitmap(getItem(position));
		return imageView;
	}
}
