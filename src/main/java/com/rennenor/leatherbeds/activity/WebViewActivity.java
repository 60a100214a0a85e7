/*
 * Shows an advertisement's target page in a WebView and reports the click to the server. onCreate
 * reads the "url" and "id" extras, then initUI sets up the view and starts sendUrl, which posts
 * the id with the stored guid in the background when a guid exists. Pausing clears the viewer's
 * ad-displayed flag and sets its full-ad flag, so a later resume shows a full-screen ad; back
 * returns to CustomPDFViewerActivity.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.util.FullScreenDialog;
import com.rennenor.leatherbeds.util.OneComAppPrefs;
import com.rennenor.leatherbeds.util.PdfServerRequest;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class WebViewActivity extends Activity {
	
	/**
	 * advertisementId comes from the "id" extra; guid is filled in by sendUrl from preferences.
	 */
	String guid,advertisementId;
	private WebView webView;
	private OneComAppPrefs appPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web);
		appPrefs = OneComAppPrefs.getSingleInstance();
		Intent i = getIntent();
		String url = i.getStringExtra("url");
		advertisementId = i.getStringExtra("id");
		initUI();
		Log.d("WebViewActivity", "URL to open when advertisement"+advertisementId+" is clicked is:"+url);
		CustomPDFViewerActivity.LOG.debug("WebViewActivity....URL to open when advertisement"+advertisementId+" is clicked is:"+url);

		webView.loadUrl(url);
		webView.setVisibility(View.VISIBLE);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());

	}
	
	
	private void initUI() {
		
		
		webView = (WebView) findViewById(R.id.view);
		// Give the web view focus on touch so it receives the touch gestures.
		webView.requestFocus(View.FOCUS_DOWN); 
		// Returning false lets the WebView still handle the touch itself; the listener only
		// restores focus on down and up events.
		webView.setOnTouchListener(new View.OnTouchListener() { 
		    @Override 
		    public boolean onTouch(View v, MotionEvent event) { 
		        switch (event.getAction()) 
		        { 
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP: 
		                if (!v.hasFocus()) { 
		                    v.requestFocus(); 
		                } 
		                break; 
		        } 
		        return false; 
		    } 
		});
		// Started from initUI, so the click is reported each time the activity is created.
		new sendUrl().execute();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CustomPDFViewerActivity.isAddDisplayed = false;
		CustomPDFViewerActivity.isFullAdd = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (CustomPDFViewerActivity.isFullAdd) {
			FullScreenDialog
					.displayFullScreenAdvertisement(WebViewActivity.this);
		}
	}
	
	/**
	 * Brings CustomPDFViewerActivity to the front, clearing the activities above it, and resets
	 * the full-screen flag before the default back handling finishes this screen.
	 */
	@Override
	public void onBackPressed(){
		
		Intent i = new Intent();
	    i.setClass(WebViewActivity.this, CustomPDFViewerActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    FullScreenDialog.isFullScreen = false;
	    CustomPDFViewerActivity.LOG.debug("\nWebViewActivity...Exit form webview Activity");

	    startActivity(i);
		super.onBackPressed();
	}
	
	public class sendUrl extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... ads) {
			// The "ERROR" default marks a missing guid, in which case no server call is made;
			// network failures are only printed.
			if (appPrefs != null) {
				guid = appPrefs.getAppPrefs().getString("guid", "ERROR");
			}

			try {
				if (guid != null && !guid.equals("ERROR")){
					PdfServerRequest.serverCall(advertisementId, guid);
				} 

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	
}
