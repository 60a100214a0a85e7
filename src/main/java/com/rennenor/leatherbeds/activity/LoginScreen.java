/*
 * Lets the user sign in with a username and password against the server. onClick trims both
 * fields, reads a stored guid, checks that both fields are non-empty and that the network is up,
 * then starts AuthenticUser. AuthenticUser shows a progress dialog, calls the server off the main
 * thread, and on the main thread either reports an error or marks the login in shared preferences
 * and finishes with result code 1. The uname, pass and guid fields are written in onClick before
 * the task starts and read by the task, and the authenticating dialog is shared across the task's
 * three phases.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.util.OneComAppPrefs;
import com.rennenor.leatherbeds.util.PdfServerRequest;
import com.rennenor.leatherbeds.util.ResponseParser;

public class LoginScreen extends Activity implements View.OnClickListener {
	
	public static final String CONNECTION_ERROR_MESSAGE = "Error occured while connecting to server. \nPlease try again.";
	public static final String CONNECTION_ERROR_TITLE = "Connection error";
    public static final String MSG_OK_TEXT = "OK";
	
	private Button login, back;
	private EditText userName, password;
	/**
	 * Captured on each login click and read later by AuthenticUser.doInBackground, so they must be
	 * set before execute() is called.
	 */
	private String uname, pass;
	/**
	 * Created in onPreExecute and dismissed once the task ends.
	 */
	private ProgressDialog authenticating;
	private String guid;
	private OneComAppPrefs appPrefs;
	public static final String SERVER_ERROR_TITLE = "Server error";
	public static final String SERVER_ERROR_MESSAGE = "Fault error at server.";
	private boolean isTablet;
	/**
	 * Screen size in pixels, filled in onCreate and used by initUI to size the input fields.
	 */
	int width, height;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginscreen);
		// Read before initUI runs, because initUI picks the field width from it.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		appPrefs = OneComAppPrefs.getSingleInstance();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		
		CustomPDFViewerActivity.LOG.debug("\nEntered in login screen");
		initUI();
	}

	private void initUI() {
		login = (Button) findViewById(R.id.btn_login);
		login.setOnClickListener(this);
		
		back = (Button) findViewById(R.id.btn_cancel);
		back.setOnClickListener(this);
		
		userName = (EditText) findViewById(R.id.edit_username);
		password = (EditText) findViewById(R.id.edit_password);
		
		// Tablets get half the screen width and phones get 80 percent; a 1080 px wide phone gives
		// 864 px fields, a 1600 px tablet gives 800 px.
		if(isTablet){
			userName.getLayoutParams().width = (int)(width*0.50);
			password.getLayoutParams().width = (int)(width*0.50);
		}else{
			userName.getLayoutParams().width = (int)(width*0.80);
			password.getLayoutParams().width = (int)(width*0.80);
		}
	}

	@Override
	public void onClick(View v) {
		
		if(v == login){
			Log.d("In Login", "");
			// Trimming means input made only of spaces counts as empty and fails the length check
			// below.
			uname = userName.getText().toString().trim();
			pass = password.getText().toString().trim();
			// Falls back to an empty string when no "guid" key has been stored.
			guid = appPrefs.getAppPrefs().getString("guid", "");
			
			if(uname.length() > 0 && pass.length() > 0){
				
				if(((AppDelegate)getApplication()).isNetworkAvailable(getApplicationContext())){
					CustomPDFViewerActivity.LOG.debug("\nAfter entering username and password webservice call is made to server to authenticateuser");
					// The shared static flag is set both here and on the back button, before this
					// screen goes away.
					CustomPDFViewerActivity.isAddDisplayed = true;
					new AuthenticUser().execute();
					}else{
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Network connection not available.")
							       .setTitle(CONNECTION_ERROR_TITLE)
							       .setCancelable(false)
							       .setPositiveButton("OK",
							           new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.dismiss();
							           }
							        });
						AlertDialog alert = builder.create();
						alert.show();
					}
				}else{
					Toast.makeText(this, "Please provide valid credentials.", Toast.LENGTH_LONG).show();
				}
			
		}else if(v == back){
			
			CustomPDFViewerActivity.isAddDisplayed = true;
			finish();
			
		}
	}
	
	/**
	 * Builds the alert without showing it; onPostExecute calls show() when the server answers
	 * "invalid".
	 */
	private AlertDialog displayErrorAlert() {
		
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Invalid Credentials").setMessage("Please provide correct username and password.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                    }

           });
        return builder.create();
      
      
    }
	/**
	 * The response field carries the server reply from doInBackground to onPostExecute; it stays
	 * null when the request throws.
	 */
	private class AuthenticUser extends AsyncTask<Void, Integer, Void>{
		
		String response;
		
		@Override
		protected void onPreExecute() {
			
			authenticating = new ProgressDialog(LoginScreen.this);
			authenticating.requestWindowFeature(Window.FEATURE_NO_TITLE);
			authenticating.setMessage("Authenticating......");
			authenticating.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			try {
				// If this throws, response is not assigned and onPostExecute shows the connection
				// error dialog.
				response = PdfServerRequest.authenticateUser(uname, pass, guid);
			}
			catch (Exception e) {

				if(authenticating!=null) {
					authenticating.dismiss();
				}
				
				e.printStackTrace();
				CustomPDFViewerActivity.LOG.debug(e.getMessage());
				CustomPDFViewerActivity.LOG.debug("Exception occured while getting the response of authenticateUser in Login Screen ");
				
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			if(authenticating != null){
				authenticating.dismiss();
			}
			
			// Four outcomes: null gives a connection error, "invalid" gives the credentials alert,
			// a parsed true logs in, and a parsed false gives a server error.
			if(response != null){
				if(response.equals("invalid")){
					displayErrorAlert().show();
				}else{
					
					boolean resp = ResponseParser.parseAuthenticateUserResponse(response);
					
					if(resp){
						// Result code 1 tells the calling activity that login succeeded.
						LoginScreen.this.setResult(1);
						((AppDelegate)getApplication()).setRefresh(true);
						
						SharedPreferences pref = getSharedPreferences("com.rennenor.leatherbeds", Context.MODE_PRIVATE);
						// commit() writes synchronously, so isLogin is stored before finish()
						// closes the screen.
						pref.edit().putInt("isLogin", 1).commit();
						finish();
						
					}else{
						new AlertDialog.Builder(LoginScreen.this).setTitle(SERVER_ERROR_TITLE).setMessage(SERVER_ERROR_MESSAGE)
								.setPositiveButton(MSG_OK_TEXT, null).show();
					}
				}
			}else{
				new AlertDialog.Builder(LoginScreen.this).setTitle(CONNECTION_ERROR_TITLE).setMessage(CONNECTION_ERROR_MESSAGE)
						.setPositiveButton(MSG_OK_TEXT, null).show();
			}
		}

		
		
		
	}
}
