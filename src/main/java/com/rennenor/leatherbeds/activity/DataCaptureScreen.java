/*
 * Asks the user for first name, last name and email, and sizes the three fields to the screen
 * width. Submit checks that all three are filled, then starts a background task that posts them
 * with the stored guid and closes the screen at once without waiting for the result. No thanks
 * just closes the screen. onCreate reads the tablet flag and screen width before calling initUI,
 * because initUI uses both values to set the field widths.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.util.OneComAppPrefs;
import com.rennenor.leatherbeds.util.PdfServerRequest;

public class DataCaptureScreen extends Activity implements View.OnClickListener {
	
	// Data Capture screen UI elements 
	private EditText firstName, lastName, email;
	private Button submit, noThanks;
	
	private boolean isTablet;
	private int width;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.datacapturescreen);
		
		// Must be set before initUI runs, or every device would get the phone width.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		
		CustomPDFViewerActivity.LOG.info("In Data Capture Screen");
		
		// Initialize UI Ellements
		initUI();
		
		
	}
	
	/*
	 * Method to Initialize UI elements of Data Capture Screen 
	 */
	private void initUI() {

		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		email = (EditText) findViewById(R.id.emailid);

		// For setting width of edit text according to screen size either 50% or
		// 80% of screen width
		if (isTablet) {
			// On a 1200 px wide tablet each field gets 600 px; on a phone of the same width it
			// would get 960 px.
			firstName.getLayoutParams().width = (int) (0.5 * width);
			lastName.getLayoutParams().width = (int) (0.5 * width);
			email.getLayoutParams().width = (int) (0.5 * width);
		} else {
			firstName.getLayoutParams().width = (int) (0.8 * width);
			lastName.getLayoutParams().width = (int) (0.8 * width);
			email.getLayoutParams().width = (int) (0.8 * width);
		}

		submit = (Button) findViewById(R.id.btn_submit);
		submit.setOnClickListener(this);

		noThanks = (Button) findViewById(R.id.btn_nothanks);
		noThanks.setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		// Compared by reference against the button objects stored in initUI.
		if (v == submit) {
			String fName = firstName.getText().toString().trim();
			String lName = lastName.getText().toString().trim();
			String emailId = email.getText().toString().trim();
			
			// The values are trimmed first, so a field holding only spaces counts as empty; the
			// user gets a toast and the screen stays open.
			if(fName.length() <= 0 || lName.length() <= 0 || emailId.length() <= 0) {
				Toast.makeText(this, "All fields are mandatory", Toast.LENGTH_LONG).show();
			} else {
				new SendDetails().execute(fName, lName, emailId);
				// The activity finishes right after starting the task, and the static task holds
				// no reference to it, so sending goes on after the screen is gone.
				finish();
			}
		} else if (v == noThanks) {

			finish();
		}
	}
	
	/* Sends the captured details to the publisher's server */
	private static class SendDetails extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... details) {
			try {
				// Falls back to an empty string when no guid has been stored.
				String guid = OneComAppPrefs.getSingleInstance().getAppPrefs().getString("guid", "");
				PdfServerRequest.sendUserDetails(details[0], details[1], details[2], guid);
			} catch (Exception e) {
				// Errors are only logged; the screen has already closed, so the user is not told
				// that sending failed.
				CustomPDFViewerActivity.LOG.error("DataCaptureScreen....Exception while sending the details", e);
			}
			return null;
		}
	}
}
