/*
 * Plays a YouTube video by wrapping its embed URL in an iframe page loaded into a WebView.
 * onCreate attaches the app's WebViewClient. onStart reads the "url" extra, enables plugins, and
 * builds and loads the page each time the activity starts.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.util.AppWebViewClient;

public class YoutubeViewerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_website);

		final WebView mWebView = (WebView) findViewById(R.id.preview_website_webView);


		mWebView.setWebViewClient(new AppWebViewClient(this));


	}

	@Override
	protected void onStart() {
		super.onStart();

		WebView mWebView = (WebView) findViewById(R.id.preview_website_webView);
		// getExtras is used without a null check, so the activity must be started with a "url"
		// extra.
		String url = getIntent().getExtras().getString("url");
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);    	
		
		String playVideo = "<html><body  style=\"background: black;\"><iframe class=\"youtube-player\" " +
				"width=\"100%25\" height=\"95%25\" type=\"text/html\"" + 
				"  src=\""+ getEmbedYouTubeUrl(url) +"\" frameborder=\"0\"></body></html>";
		// The page is built as a string and passed to loadData as HTML with UTF-8 encoding.
		mWebView.loadData(playVideo, "text/html","utf-8");
		
		Log.i("YoutubeViewerActivity ", "In Started " + url + ", " + playVideo);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/*
	 * This will convert original youtube url like "http://www.youtube.com/watch?v=yujyjxhhcD0 "
	 * to embed youtube url "http://www.youtube.com/embed/yujyjxhhcD0"
	 */
	private String getEmbedYouTubeUrl(String url)
	{
	  // Uses the v query parameter when present, otherwise the last path segment; for example, a
	  // link whose path ends in abc and has no v parameter yields the embed base followed by abc.
	  Uri uri = Uri.parse(url);
	  String videoId = uri.getQueryParameter("v");
	  if (videoId == null) // a short link: http://youtu.be/yujyjxhhcD0
		  videoId = uri.getLastPathSegment();
	  return "http://www.youtube.com/embed/" + videoId;
	}
}
