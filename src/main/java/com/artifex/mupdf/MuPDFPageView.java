package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * The page view the viewer shows, answered from MuPDFCore. In double page mode the page number PageView holds
 * is a spread (spread n holds pages 2n-1 and 2n, spread 0 page 0 alone); otherwise it is the page.
 * A page number of -1 means the page held.
 */
public class MuPDFPageView extends PageView {
	private final boolean doublePage;

	public MuPDFPageView(Context c, MuPDFCore core, Point parentSize, boolean doublePage) {
		super(c, parentSize);
		this.doublePage = doublePage;
		setCore(core);
	}

	@Override
	protected LinkInfo[] getLinkInfo(int pageNumber) {
		return getCore().getPageLinks(pageNumber < 0 ? mPageNumber : pageNumber);
	}

	@Override
	protected int getTotalPageCount() {
		return getCore().countPages();
	}

	// With true PageView asks whether two pages show side by side. With false it asks for a variant
	// (first and last page sized to fit, a spread's left page drawn alone) that this viewer doesn't use.
	@Override
	protected boolean isInLandscapeMode(boolean toDoublePageMode) {
		return toDoublePageMode && doublePage;
	}

	// The shown page's links in page units, which PageView.scaleValue takes to view pixels
	@Override
	public LinkInfo[] getUrlLinkInfo() {
		return getLinkInfo(-1);
	}

	@Override
	protected void drawPage(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight, int pageNumber) {
		if (bm != null)
			getCore().drawPage(bm, pageNumber < 0 ? mPageNumber : pageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
	}

	// Always the page's own size, which the link areas are scaled to
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	// PageView places the html links' web views when laid out, after drawing has collected them
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (htmlLinks != null && !htmlLinks.isEmpty() && !isReloaded)
			requestLayout();
	}
}
