/*
 * Shows a bundled HTML page in a WebView whose client is an AppWebViewClient. Pressing back sends
 * the user to CustomPDFViewerActivity, clearing the activities above it. onPause and onResume work
 * through static flags on CustomPDFViewerActivity: pausing sets isFullAdd, so a later resume shows
 * the full-screen advertisement when the network is available.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.util.AppWebViewClient;
import com.rennenor.leatherbeds.util.FullScreenDialog;

public class MoreInfo extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_info);
		WebView infoWebView = (WebView) findViewById(R.id.webView1);
		infoWebView.setWebViewClient(new AppWebViewClient(MoreInfo.this));
		CustomPDFViewerActivity.LOG.debug("In Moreinfo screen");
	}

	
	/**
	 * The page is loaded in onStart, so it is reloaded each time the activity becomes visible
	 * again.
	 */
	protected void onStart(){
		super.onStart();
		WebView infoWebView = (WebView) findViewById(R.id.webView1);
		infoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		infoWebView.setBackgroundColor(Color.TRANSPARENT);
		infoWebView.loadUrl("file:///android_asset/MoreInfo.html");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        // The extra "flag" with value "true" goes to the viewer activity along with CLEAR_TOP.
        intent.putExtra("flag","true");
        intent.setClass(this, CustomPDFViewerActivity.class);
        // CLEAR_TOP brings an existing viewer instance to the front and removes the activities
        // above it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CustomPDFViewerActivity.LOG.debug("Exit form more info screen");
        startActivity(intent);
        finish(); 
    }
	
	public void onConfigurationChanged(Configuration newConfig) {
	 
       super.onConfigurationChanged(newConfig);
  }
	
	protected void onPause() {
		super.onPause();
		// Setting isFullAdd here is what makes the check in onResume pass when the user returns.
		CustomPDFViewerActivity.isAddDisplayed = false;
		CustomPDFViewerActivity.isFullAdd = true;
	
	}
	
	protected void onResume() {
		super.onResume();
		
		// Both the flag and network availability are required; on the very first resume the result
		// depends on whatever value isFullAdd already holds.
		if(CustomPDFViewerActivity.isFullAdd && ((AppDelegate)getApplication()).isNetworkAvailable(getApplicationContext())){
			FullScreenDialog.displayFullScreenAdvertisement(MoreInfo.this);
		}
	}
	
		

}
