package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.util.AppWebViewClient;
import com.rennenor.leatherbeds.util.FullScreenDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shows the bundled instructions page in a WebView and exposes sendLogs to the page's script as
 * AndroidFunction.
 */
public class InstructionsScreen extends Activity {
	
	// Flag to know if send log mail is initiated from Instruction screen 
	private boolean isEmail = false;
	private boolean isDelete = false;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_info);
		
		WebView infoWebView = (WebView) findViewById(R.id.webView1);
		// The interface is registered before any page loads, because the script looks up
		// AndroidFunction by that name. Only methods annotated @JavascriptInterface are callable
		// from the page.
		infoWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");
		WebSettings webSettings = infoWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		isEmail = false;
		infoWebView.setWebViewClient(new AppWebViewClient(this));
		
		//Track App Flow
		CustomPDFViewerActivity.LOG.debug("\nEntered in instruction screen");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		WebView infoWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = infoWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		infoWebView.setBackgroundColor(Color.TRANSPARENT);
		
		// Instructions are bundled in the app assets
		
		infoWebView.loadUrl("file:///android_asset/Instructions.html");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {		
		// super.onBackPressed already finishes this activity. The viewer is then restarted with
		// CLEAR_TOP, which removes the activities above an existing viewer instance. Note that
		// "flag" is sent as the string "true", not a boolean.
		super.onBackPressed();
		// Back button click
		Intent intent = new Intent();
		intent.putExtra("flag", "true");
		intent.setClass(InstructionsScreen.this, CustomPDFViewerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		CustomPDFViewerActivity.LOG.debug("\nExit from instruction screen");
		
		startActivity(intent);
		finish();
	}
			
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Every pause sets isFullAdd back to true, so the next resume shows the full-screen ad
		// again unless isEmail is set.
		CustomPDFViewerActivity.isAddDisplayed = false;
		CustomPDFViewerActivity.isFullAdd = true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/* Check if full screen ad is to be shown for the current session */
		if (CustomPDFViewerActivity.isFullAdd && !isEmail && 
				((AppDelegate) getApplication()).isNetworkAvailable(getApplicationContext())) {
			FullScreenDialog.displayFullScreenAdvertisement(InstructionsScreen.this);
		}
		
		// Cleared after the check, so only the first resume after sending logs skips the ad.
		isEmail = false;
	}
	
	/*
     * JavaScript Interface. Web code can access methods in here
     * (as long as they have the @JavascriptInterface annotation)
     */
	public class MyJavaScriptInterface {
		
		Context mContext;
		
		/** Instantiate the interface and set the context */
		MyJavaScriptInterface(Context c) {
			mContext = c;
		}
		
		/** Zip the log file and send it by e-mail */
		@JavascriptInterface
		public void sendLogs() {
			// Called from the page script, not from Android UI code. This runs on a thread owned
			// by the WebView.
			try {

				CustomPDFViewerActivity.LOG.debug("In SendLogs");

				final String extStorage = Environment
						.getExternalStorageDirectory().toString();

				/* compression step */
				// Mounted Application folder path
				File oldZip = new File(extStorage + "/pdfreader/"+"539e8bcabda6ea2ab87455995661a384"+"/Logs.zip");

				// Any previous zip is removed before a new one is written. The delete result is
				// only logged.
				if (oldZip.exists()) {
					isDelete = oldZip.delete();
				}
				CustomPDFViewerActivity.LOG.debug("Send Logs Zip Deleted"
						+ isDelete);
				// Create byte buffer
				byte[] buffer = new byte[1024];
				// The log, the zip and its file close whether zipping succeeds or fails
				try (FileOutputStream fout = new FileOutputStream(extStorage
							+ "/pdfreader/"+"539e8bcabda6ea2ab87455995661a384"+"/Logs.zip");
						ZipOutputStream zout = new ZipOutputStream(fout);
						FileInputStream fin = new FileInputStream(extStorage
							+ "/pdfreader/"+"539e8bcabda6ea2ab87455995661a384"+"/Logs.log")) {

					// Create object of ZipEntry from list store any number of
					// files here passing single file as of now
					ZipEntry ze = new ZipEntry("Logs.log");

					// Add ZipEntry to ZipOutputStream
					zout.putNextEntry(ze);

					// The loop stops at end of file, when read returns -1.
					int length;
					// Read the file by using read() method in while loop
					while ((length = fin.read(buffer)) > 0) {
						// Write file to zip file by using write() method of
						// ZipOutputStream
						zout.write(buffer, 0, length);
					}

					// Close the current ZipEntry
					zout.closeEntry();

					CustomPDFViewerActivity.LOG
							.debug("New zip Attachment created...");
				} catch (IOException e) {
					e.printStackTrace();
					return; // no mail without the logs
				}
				
				String zipName = "Logs.zip";
				// URLEncoder leaves "Logs.zip" unchanged, so this path names the same file written
				// above.
				String encodedZipName = URLEncoder.encode(zipName, "UTF-8");
				String fileNames = Environment.getExternalStorageDirectory()
						+ "/pdfreader/539e8bcabda6ea2ab87455995661a384/"+encodedZipName
								.trim().toString();
				Uri path = Uri.parse("file://" + fileNames);
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				
				/* Fill it with Data */
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@mailhost.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs Attachment");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				
				/* Attach mine log txt file */
				emailIntent.putExtra(Intent.EXTRA_STREAM, path);
				
				// Set before the chooser opens, so that returning from the mail app does not
				// trigger the full-screen ad in onResume.
				isEmail = true;
				
				/* Send it off to the Activity-Chooser */
				mContext.startActivity(Intent.createChooser(emailIntent,
						"Send mail..."));
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
    }
	
}
