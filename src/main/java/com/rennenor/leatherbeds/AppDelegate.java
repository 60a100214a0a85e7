/*
 * Application-wide store for state that several screens share: the in-app billing helper, two
 * inventories (purchases and online store purchases), a registration id, orientation, popup, load
 * and refresh flags. Screens set and read these through plain getters and setters, and nothing
 * here fills them in beyond field defaults, so each value is null or its default until some caller
 * sets it. It also offers a network check that asks the system connectivity service whether an
 * active connection exists.
 */
package com.rennenor.leatherbeds;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.billing.IabHelper;
import com.rennenor.leatherbeds.billing.Inventory;

public class AppDelegate extends Application {
	
	private static final String TAG = "AppDelegate";
	
	// Purchases Inventory
	Inventory inventory;
	
	// Billing helper class access
	IabHelper mHelper;
	
	// Online Store Purchased Inventory
	Inventory purchasedInventory;
	
	private String registrationId="";
	private boolean isLandscape;
	
	private boolean isClosedPopup = false;
	
	/**
	 * Boxed Boolean, so setAppLoaded(null) is accepted, and a caller that unboxes the value from
	 * IsAppLoaded would then throw.
	 */
	private Boolean isAppLoaded = false;
	
	Boolean isRefresh = false;
	
	/**
	 * @return the purchasedInventory
	 */
	public Inventory getPurchasedInventory() {
		return purchasedInventory;
	}
	/**
	 * @param purchasedInventory the purchasedInventory to set
	 */
	public void setPurchasedInventory(Inventory purchasedInventory) {
		this.purchasedInventory = purchasedInventory;
	}
	/**
	 * @return the isRefresh
	 */
	public Boolean isRefresh() {
		return isRefresh;
	}
	/**
	 * @param isRefresh the isRefresh to set
	 */
	public void setRefresh(Boolean isRefresh) {
		this.isRefresh = isRefresh;
	}
	/**
	 * @return the inventory
	 */
	public Inventory getInventory() {
		return inventory;
	}
	/**
	 * @param inventory the inventory to set
	 */
	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}
	/**
	 * @return the mHelper
	 */
	public IabHelper getmHelper() {
		return mHelper;
	}
	/**
	 * @param mHelper the mHelper to set
	 */
	public void setmHelper(IabHelper mHelper) {
		this.mHelper = mHelper;
	}
	
	public String getRegistrationId() {
		return registrationId;
	}
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
	
	public boolean isNetworkAvailable(Context ctx) {
		boolean conn = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try{
			// getActiveNetworkInfo is null when there is no active network, so the null test comes
			// first; the result is true only when a network exists and reports connected.
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
				conn = true;
			}
		}catch(Exception ex){
			// Any exception is only logged, and conn stays false, so callers treat a failed check
			// as offline.
			CustomPDFViewerActivity.LOG.error("\nAppDelegateException while checking network connection : "+ex);
		}	
		return conn;
	}
	public boolean isLandscape() {
		return isLandscape;
	}
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}
	
	public void setClosedPopup(boolean isClosedPopup) {
		this.isClosedPopup = isClosedPopup;
	}
	
	public boolean isClosedPopup() {
		return this.isClosedPopup;
	}
	
	public Boolean IsAppLoaded() {
		return isAppLoaded;
	}
	public void setAppLoaded(Boolean isAppLoaded) {
		this.isAppLoaded = isAppLoaded;
	}
	
	
}
