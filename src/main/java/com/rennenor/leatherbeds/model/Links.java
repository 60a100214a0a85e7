package com.rennenor.leatherbeds.model;

import android.webkit.WebView;

/** One of PageView's web views for html links, with the link's url and the local page it shows. */
public class Links {
	private WebView webview;
	private String url;
	private String path;

	public WebView getWebview() {
		return webview;
	}

	public void setWebview(WebView webview) {
		this.webview = webview;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
