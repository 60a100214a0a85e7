package com.artifex.mupdf;

import android.graphics.RectF;

/** A link on a page: its area and the annotation's URI (address, style and colour, see MuPDFActivity). */
public class LinkInfo extends RectF {
	public String pageUrl;

	public LinkInfo(float l, float t, float r, float b, String pageUrl) {
		super(l, t, r, b);
		this.pageUrl = pageUrl;
	}

	public boolean isUrl() {
		return pageUrl != null && pageUrl.startsWith("http");
	}
}
