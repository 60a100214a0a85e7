package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/** A high-quality patch being drawn: bitmaps for the left and right page, the view size and the area. */
public class PatchInfo {
	public Bitmap bm;
	public Bitmap bm1;
	public Point patchViewSize;
	public Rect patchArea;

	public PatchInfo(Bitmap bm, Bitmap bm1, Point patchViewSize, Rect patchArea) {
		this.bm = bm;
		this.bm1 = bm1;
		this.patchViewSize = patchViewSize;
		this.patchArea = patchArea;
	}
}
