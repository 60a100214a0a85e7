/*
 * An ImageView that reports itself opaque, letting Android skip drawing views behind it.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.widget.ImageView;

public class OpaqueImageView extends ImageView {

	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
