/*
 * Supplies cover-flow images from an in-memory bitmap list. The list can be replaced whole or set
 * one position at a time, and its size is the item count. Each change notifies observers.
 * createBitmap hands out list entries and records a weak reference to each one by position.
 */
package pl.polidea.coverflow;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class BitmapImageAdapter extends AbstractCoverFlowImageAdapter {
	private static final String TAG = ResourceImageAdapter.class.getSimpleName();
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

	public final synchronized void setBitmaps(Bitmap[] bitmaps) {
		bitmapList.clear();
		for (Bitmap bmp : bitmaps)
			bitmapList.add(bmp);
		this.notifyDataSetChanged();
	}

	public final synchronized void setBitmap(int i, Bitmap b) {
		// Pad the list with nulls so that index i exists
		if (bitmapList.size() < i + 1)
			bitmapList.ensureCapacity(i + 1);
		while (bitmapList.size() < i + 1)
			bitmapList.add(null);
		bitmapList.set(i, b);
		this.notifyDataSetChanged();
	}
	@Override
	public synchronized int getCount() {
		return bitmapList.size();
	}

	@Override
	protected Bitmap createBitmap(int position) {
		Log.v(TAG, "creating item " + position);
		// Padded positions return null, and a position at or past the list size makes
		// ArrayList.get throw.
		Bitmap bitmap = bitmapList.get(position);
		// The weak reference does not keep the bitmap alive. A repeated position replaces its
		// earlier entry.
		bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
		return bitmap;
	}
}
