package com.fenverex.delvvapp;

import android.content.Context;
import android.widget.ImageView;

/**
 * A gallery image that carries the name DraggableImageGallery reports when it is dropped.
 */
public class DraggableImageView extends ImageView {
	String name;

	public DraggableImageView(String name, Context context) {
		super(context);
		this.name = name;
	}
}
