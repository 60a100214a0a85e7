/*
 * Lets the user buy or restore a subscription through the billing helper held by the application
 * object, then reports that purchase to the server. onCreate calls initUI, which decides which
 * plan rows appear and reads any owned purchase into isMonthly and isYearly, then labels the plan
 * buttons with prices from the application's cached inventory. A click either starts a purchase
 * flow, whose result comes back through onActivityResult to mPurchaseFinishedListener, or picks an
 * owned purchase to restore. Both paths set subscriptionPurchase and isRestore before running
 * updateSubscription in the background, which sends them with the stored guid, flags the
 * application for refresh and closes the screen.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.billing.IabHelper;
import com.rennenor.leatherbeds.billing.IabResult;
import com.rennenor.leatherbeds.billing.Inventory;
import com.rennenor.leatherbeds.billing.Purchase;
import com.rennenor.leatherbeds.billing.SkuDetails;
import com.rennenor.leatherbeds.util.OneComAppPrefs;
import com.rennenor.leatherbeds.util.PdfServerRequest;
import com.rennenor.leatherbeds.util.ResponseParser;

import java.util.ArrayList;

public class SubscriptionScreen extends Activity implements OnClickListener{
	
	// Does the user have an active monthly or yearly subscription?
	Boolean isMonthly = false;
	Boolean isYearly = false;
	/**
	 * Request code passed with each purchase flow; onActivityResult forwards every result to the
	 * helper, which decides whether it belongs to billing.
	 */
	static final int RC_REQUEST =10001;
	/**
	 * Purchase to be sent to the server; set by the purchase listener or by the restore branch of
	 * onClick, and read by updateSubscription, so it must be set before that task runs.
	 */
	Purchase subscriptionPurchase;
	private String TAG = "SubscriptionScreen";
	IabHelper mHelper;
	
	/**
	 * Re-read from the app preferences at the start of each click and sent with the purchase; it
	 * falls back to an empty string when none is stored.
	 */
	private String guid;
	int width;
	int height;
	
	private Button btnMonthly, btnYearly, btnRestore, btnLogin;
	/**
	 * Tells the server call whether this is a restore (true) or a new purchase (false); it is set
	 * just before each updateSubscription run.
	 */
	private boolean isRestore;
	/**
	 * Progress dialog created in the task's onPreExecute and dismissed once the task ends.
	 */
	private ProgressDialog authenticating;
	private OneComAppPrefs appPrefs;
	
	
	public static final String SERVER_ERROR_MESSAGE = "Fault error at server.";
	public static final String SERVER_ERROR_TITLE = "Server error";
	public static final String MSG_OK_TEXT = "OK";	
	public static final String CONNECTION_ERROR_TITLE = "Connection error";
	public static final String CONNECTION_ERROR_MESSAGE = "Error occured while connecting to server. \nPlease try again.";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.subscribe);
		appPrefs = OneComAppPrefs.getSingleInstance();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		
		// initUI must run before the price lookup below because it assigns btnMonthly and
		// btnYearly; a plan whose row stays hidden keeps a null button and is skipped.
		initUI();

		// The helper owned by the application object is used rather than a new one; onClick and
		// onActivityResult use it without a null check.
		mHelper = ((AppDelegate)getApplication()).getmHelper();
		
		ArrayList<String> moreSkus = new ArrayList<String>();
		Inventory inventory = ((AppDelegate)getApplication()).getInventory();
		SkuDetails sku = null;
		
		// Each visible plan button shows the price from the cached SKU details; when no details
		// are found, the button keeps its layout text.
		if (btnMonthly != null) {
			moreSkus.add("");
			sku = inventory.getSkuDetails("");
			if (sku != null)
				btnMonthly.setText(sku.getPrice());
		}
		if (btnYearly != null) {
			moreSkus.add("");
			sku = inventory.getSkuDetails("");
			if (sku != null)
				btnYearly.setText(sku.getPrice());
		}
		
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Only logs the outcome; a failed query is reported to the user through complain.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            CustomPDFViewerActivity.LOG.debug("\n SuscriptionScreen....Query inventory finished.");

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Query inventory was successful.");

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	    = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result or a payload that does not verify is reported and stops here; otherwise
        // the purchase is kept and, when the network is up, sent to the server as a new purchase.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            subscriptionPurchase = purchase;
            
            
            // isRestore is cleared so the server call treats this as a fresh purchase rather than
            // a restore.
            if(((AppDelegate)getApplication()).isNetworkAvailable(getApplicationContext())){
    			isRestore = false;
    			new updateSubscription().execute();
        }else{
        	 // Without a network the purchase stays in subscriptionPurchase but is not sent; the
        	 // dialog only informs the user.
        	 AlertDialog.Builder builder2 = new AlertDialog.Builder(SubscriptionScreen.this);
             builder2.setMessage("Network connection not available.")
             	        .setTitle(CONNECTION_ERROR_TITLE)
             	        .setCancelable(false)
             	        .setPositiveButton(MSG_OK_TEXT,
             	                new DialogInterface.OnClickListener() {
             	                    public void onClick(DialogInterface dialog, int id) {
             	                        dialog.dismiss();
             	                    }
             	                });
             	AlertDialog alert2 = builder2.create();
             	alert2.show();
        	
        }
            
            // Logged on both branches, including when no network was available and nothing was
            // sent.
            Log.d(TAG, "Purchase successful.");
            CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Purchase successful.");

            
        }
    };
    
	/**
	 * Logs the message at error level to both logs, then shows it to the user with an "Error: "
	 * prefix.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		CustomPDFViewerActivity.LOG.error("\nSubscriptionScreen**** TrivialDrive Error: " + message);

		alert("Error: " + message);
	}

	/**
	 * Shows a dialog whose single OK button just closes it, and logs the message to both logs.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Showing alert dialog: " + message);

		bld.create().show();
	}
    /** Verifies the developer payload of a purchase; currently every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
    	return true;
    }
	
	/**
	 * Wires the login and restore buttons and hides the login row once the stored isLogin flag is
	 * 1. Each plan row is shown only when its condition holds; a shown row gets its price button
	 * wired, and its plan is marked owned if the purchased inventory holds a purchase whose
	 * payload verifies.
	 */
	private void initUI() {
		
		btnLogin = (Button) findViewById(R.id.loginBtn);
		btnLogin.setOnClickListener(this);
		btnRestore = (Button) findViewById(R.id.restoreBtn);
		btnRestore.setOnClickListener(this);

		LinearLayout yearlySubscript = (LinearLayout) findViewById(R.id.yearlySubscription);
		LinearLayout monthlySubscript = (LinearLayout) findViewById(R.id.monthlySubscription);
		LinearLayout printLogin = (LinearLayout) findViewById(R.id.printLogin);

		int isLogin = 0;
		
		// Login state comes from the app's private shared preferences, not from the OneComAppPrefs
		// singleton this class uses for the guid.
		SharedPreferences prefs = getSharedPreferences("com.rennenor.leatherbeds", Context.MODE_PRIVATE);
		isLogin = prefs.getInt("isLogin", 0);	
			 
		if(isLogin == 1){
			printLogin.setVisibility(View.GONE);
		}
		
		if (!"".equals("")) {
			yearlySubscript.setVisibility(View.VISIBLE);
			btnYearly = (Button) findViewById(R.id.yearlySubscriptionPrice);
			btnYearly.setOnClickListener(this);
			Purchase premiumPurchase = ((AppDelegate) getApplication())
					.getPurchasedInventory().getPurchase("");
			if(premiumPurchase != null){
				isYearly = verifyDeveloperPayload(premiumPurchase);
			}
		} else {
			yearlySubscript.setVisibility(View.GONE);
		}
		if (!"".equals("")) {
			monthlySubscript.setVisibility(View.VISIBLE);
			btnMonthly = (Button) findViewById(R.id.monthlySubscriptionPrice);
			btnMonthly.setOnClickListener(this);
			Purchase premiumPurchase = ((AppDelegate) getApplication())
					.getPurchasedInventory().getPurchase("");
			if(premiumPurchase != null){
				isMonthly = verifyDeveloperPayload(premiumPurchase);
			}
		} else {
			monthlySubscript.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Builds a one-button credentials error dialog and returns it without showing it, leaving
	 * display to the caller.
	 */
	private AlertDialog displayErrorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Invalid Credentials");
        builder.setMessage("Please provide correct username and password.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

	/**
	 * Every click first needs subscription support from the helper. A plan button starts a
	 * purchase flow only when neither plan is owned, and monthly is checked first: with isMonthly
	 * true, both buttons show the monthly message. Restore picks an owned purchase, and the login
	 * button opens LoginScreen.
	 */
	@Override
	public void onClick(View v) {

		// An empty developer payload goes with every purchase flow.
		String payload = "";

		if (!mHelper.subscriptionsSupported()) {
			complain("Subscriptions not supported on your device yet. Sorry!");
			return;
		}
		
		guid = appPrefs.getAppPrefs().getString("guid", "");
		
		if (v == btnYearly) {
			if (isMonthly) {
				alert("You're currently subscribed to Monthly Subscription!");
			} else {
				if (isYearly) {
					alert("You're currently subscribed to Yearly Subscription!");
				} else {
					mHelper.launchPurchaseFlow(this, "", IabHelper.ITEM_TYPE_SUBS,
							RC_REQUEST, mPurchaseFinishedListener, payload);
				}
			}
		} else if (v == btnMonthly) {
			if (isMonthly) {
				alert("You're currently subscribed to Monthly Subscription!");
			} else {
				if (isYearly) {
					alert("You're currently subscribed to Yearly Subscription!");
				} else {
					mHelper.launchPurchaseFlow(this, "", IabHelper.ITEM_TYPE_SUBS,
							RC_REQUEST, mPurchaseFinishedListener, payload);
				}
			}
		} else if (v == btnRestore) {
			
			Purchase yearlySubscription = null;
			Purchase monthlySubscription = null;

			if(!"".equals("") && ((AppDelegate)getApplication()).getPurchasedInventory() != null){
				yearlySubscription = ((AppDelegate)getApplication()).getPurchasedInventory().getPurchase("");
			}
			
			if(!"".equals("") && ((AppDelegate)getApplication()).getPurchasedInventory() != null) {
				monthlySubscription = ((AppDelegate)getApplication()).getPurchasedInventory().getPurchase("");
			}
			
			if(yearlySubscription != null){
				subscriptionPurchase = yearlySubscription;
				Log.d("SubscriptionScreen yearly", yearlySubscription.toString());
				CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen yearly"+yearlySubscription.toString());

			}
			
			// Checked after the yearly one, so when both exist the monthly purchase overwrites
			// subscriptionPurchase and is the one restored.
			if(monthlySubscription != null){
				subscriptionPurchase = monthlySubscription;
				Log.d("SubscriptionScreen monthly", monthlySubscription.toString());
				CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen monthly", monthlySubscription.toString());

			}
			
			// With nothing to restore the user is told, and no server call is made.
			if (yearlySubscription == null && monthlySubscription == null) {
				complain("No subscription linked to your account!");
			} else {
				// isRestore is set so the server call treats the purchase as a restore.
				if(((AppDelegate)getApplication()).isNetworkAvailable(getApplicationContext())){
					isRestore = true;
					new updateSubscription().execute();
		}else{
		 	 AlertDialog.Builder builder2 = new AlertDialog.Builder(SubscriptionScreen.this);
		     builder2.setMessage("Network connection not available.")
		     	        .setTitle(CONNECTION_ERROR_TITLE)
		     	        .setCancelable(false)
		     	        .setPositiveButton(MSG_OK_TEXT,
		     	                new DialogInterface.OnClickListener() {
		     	                    public void onClick(DialogInterface dialog, int id) {
		     	                        dialog.dismiss();
		     	                    }
		     	                });
		     	AlertDialog alert2 = builder2.create();
		     	alert2.show();
		}
			}
			
		} else if (v == btnLogin) {
			Intent i = new Intent();
			i.setClassName(this, LoginScreen.class.getName());
			startActivityForResult(i, 0);
			// The screen closes right after starting LoginScreen rather than waiting for it.
			finish();
			
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		Intent i = new Intent();
		i.putExtra("flag","true");
	    i.setClass(SubscriptionScreen.this, CustomPDFViewerActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }

	}

	/**
	 * Background task that posts subscriptionPurchase to the server. It reads the activity's guid,
	 * isRestore and subscriptionPurchase fields, so these must be set before execute is called.
	 */
	private class updateSubscription extends AsyncTask<Void, Integer, Void> {
		
		String response;

		@Override
		protected void onPreExecute() {
			authenticating = new ProgressDialog(SubscriptionScreen.this);
			authenticating.requestWindowFeature(Window.FEATURE_NO_TITLE);
			authenticating.setMessage("Please wait while we process your request..");
			authenticating.show();
		}

		@Override
		protected Void doInBackground(Void... ps) {
			
			try {
				Log.d("SubscriptionScreen", "isRestoreValue is"+isRestore);
				CustomPDFViewerActivity.LOG.debug("SubscriptionScreen.....isRestoreValue is"+isRestore);

				// Sends the purchase's string form with the guid and the restore flag; any
				// exception is logged, and the task still returns normally.
				PdfServerRequest.updateSubscription(subscriptionPurchase.toString(), guid, isRestore);
			} catch (Exception e) {
				if(authenticating != null){
	    			 authenticating.dismiss();
	        	}
				e.printStackTrace();
				CustomPDFViewerActivity.LOG.error("\nSubscriptionScreen....Exception Occured while updateSubscription" + e.getMessage());

			}
			return null;
		}

		

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			
			// Dismissed here on the UI thread whether or not the request failed.
			if(authenticating != null){
    			 authenticating.dismiss();
        	}
			
			if (response != null) {
				if (response.equals("invalid")) {
					displayErrorAlert();
				} else if (ResponseParser.parseAuthenticateUserResponse(response)) {
					setResult(1);
					finish();
				}
			}
			
			// Whatever the outcome, the application is flagged for refresh and the screen
			// finishes.
			Log.d("SubscriptionScreen", "Response is = "+response);
			((AppDelegate)getApplication()).setRefresh(true);
			finish();
		}
	}

}
