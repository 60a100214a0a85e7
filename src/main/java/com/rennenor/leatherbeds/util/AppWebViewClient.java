package com.rennenor.leatherbeds.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages in the web view; a mailto: link starts a mail.
 */
public class AppWebViewClient extends WebViewClient {

	private Context context;

	public AppWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("mailto:")) {
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		} else {
			view.loadUrl(url);
		}
		return true;
	}
}
