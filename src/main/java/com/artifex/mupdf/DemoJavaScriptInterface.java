package com.artifex.mupdf;

import android.webkit.WebView;

/** The "demo" object that PageView gives the html links' pages; their scripts call nothing on it. */
public class DemoJavaScriptInterface {

	public DemoJavaScriptInterface(WebView webView) {
	}
}
