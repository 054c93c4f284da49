/*
 * Lets a Bitmap, which is not Serializable, travel through Java serialization. writeObject
 * replaces the transient field with PNG bytes, and readObject decodes those bytes back into a
 * bitmap.
 */
package com.fenverex.delvvapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * RowItem's image; the bitmap travels with the item as PNG bytes.
 */
public class SerializableImage implements Serializable {
	private static final long serialVersionUID = 1L;
	private transient Bitmap image;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		byte[] bytes = null;
		if (image != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect and the bytes hold the
			// full image.
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bytes = stream.toByteArray();
		}
		// A null array is written for a missing image, and readObject then leaves the image null.
		out.writeObject(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] bytes = (byte[]) in.readObject();
		if (bytes != null) image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
