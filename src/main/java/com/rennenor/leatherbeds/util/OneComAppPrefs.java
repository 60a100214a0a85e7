package com.rennenor.leatherbeds.util;

import android.content.Context;
import android.content.SharedPreferences;

public class OneComAppPrefs {

	/**
	 * Volatile so a thread that reads singleInstance outside the lock sees the object only after
	 * init has run.
	 */
	private static volatile OneComAppPrefs singleInstance;
	private static Context context;
	private static SharedPreferences appPrefs;
	
	/**
	 * Private constructor
	 * 
	 */
	private OneComAppPrefs() {

	}
	/**
	 * This method returns the single instance of this class,
	 * creating and initializing it on first use.
	 * 
	 * @return OneComAppPrefs - Instance.
	 */
	public static OneComAppPrefs getSingleInstance() {
		if (singleInstance == null) {

			synchronized (OneComAppPrefs.class) {
				if (singleInstance == null) {
					// setContext must be called first. Without a context the failure is only
					// printed, appPrefs stays null, and init is never retried.
					init();
					singleInstance = new OneComAppPrefs();
				}

			}
		}
		return singleInstance;
	}

	/**
	 * This method is setting the application context.
	 * 
	 * @param context
	 *            - The Application context.
	 */
	public static void setContext(Context context) {
		OneComAppPrefs.context = context;
	}
	
	/**
	 * initializing the application SharedPreferences Instance
	 * 
	 */
	public static void init(){
		try{
			appPrefs = context.getSharedPreferences("OneComAppPrefs",Context.MODE_PRIVATE);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	public SharedPreferences getAppPrefs() {
		return appPrefs;
	}
	
	
}
