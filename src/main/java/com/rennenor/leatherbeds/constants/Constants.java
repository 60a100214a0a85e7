/*
 * Holds the app's storage folders, all under one folder on external storage, and the server
 * address.
 */
package com.rennenor.leatherbeds.constants;

import android.os.Environment;

public class Constants {

	/**
	 * Read once when the class loads, so these paths stay fixed for the life of the process.
	 */
	public static final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String PDF_LOCAL_PATH = EXTERNAL_STORAGE_DIRECTORY + "/pdfReader/539e8bcabda6ea2ab87455995661a384/pdf/";
	public static final String SCROLLING_IMAGE_PATH = EXTERNAL_STORAGE_DIRECTORY + "/pdfReader/539e8bcabda6ea2ab87455995661a384/scrolling/";
	public static final String BIG_IMAGE_PATH = EXTERNAL_STORAGE_DIRECTORY + "/pdfReader/539e8bcabda6ea2ab87455995661a384/big/";

	/** The publisher's server: system property leatherbeds.server (read at each call), no trailing slash. */
	public static String getServerUrl() {
		// The default applies whenever the property is unset.
		return System.getProperty("leatherbeds.server", "https://dashboard.publisher.example");
	}
}
