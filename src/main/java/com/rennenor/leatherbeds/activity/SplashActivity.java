/*
 * Shows a splash layout, runs a first-launch cleanup, then after a five-second delay makes sure a
 * serialized AES key file exists and opens CustomPDFViewerActivity. The cleanup uses a preferences
 * flag so that its directory deletion is attempted only while the flag is absent. The key file is
 * created once and never overwritten on later launches. Errors from key creation are logged, and
 * the viewer is still started.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.constants.Constants;
import com.rennenor.leatherbeds.util.OneComAppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;

public class SplashActivity extends Activity {

    /** Duration of wait **/
    private final int SPLASH_DISPLAY_LENGHT = 5000;
    /**
     * App preferences obtained in doCleanUp, after OneComAppPrefs has been given this context.
     */
    SharedPreferences apazinePref;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash);

            CustomPDFViewerActivity.LOG.debug("Enter in splash");
            
            // Runs synchronously on the main thread before the delayed task is scheduled, so any
            // deletion finishes before the key step.
            doCleanUp();
            /**
			 * After the delay the key is generated and stored, then the
			 * main screen is opened.
			 */
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
                // Runs on the main thread after SPLASH_DISPLAY_LENGHT, 5000 ms; both exceptions
                // are caught so the viewer is opened either way.
                try {
					generateAESkeyAndStoreIt();
				} catch (NoSuchAlgorithmException e) {
					Log.e("Serializing SecretKey", "secretKey set up");
					CustomPDFViewerActivity.LOG.error("Serializing SecretKey.....secretKey set up");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("Serializing SecretKey", "saving data in offline mode for tab");
					CustomPDFViewerActivity.LOG.error("Serializing SecretKey.....secretKey set up");
					e.printStackTrace();
				}

				Intent mainIntent = new Intent(SplashActivity.this,
						CustomPDFViewerActivity.class);
				CustomPDFViewerActivity.LOG.debug("Exit from splash");
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}
    
    /**
     * If apazine.ser already exists in internal storage, nothing is generated, so the same key
     * file persists across launches.
     */
    private void generateAESkeyAndStoreIt() throws IOException,
			NoSuchAlgorithmException {
		SecretKey secretKey = null;
		File keyFile = new File(getFilesDir(), "apazine.ser");
		if (keyFile.exists()) {
			System.out.println("file already exists");
			Log.i("Generate AES key and serialize it", "file already exists");
		} else {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// Requests a 128-bit AES key.
			kgen.init(128);
			secretKey = kgen.generateKey();
			FileOutputStream fos = openFileOutput("apazine.ser",
					Context.MODE_APPEND);
			// The SecretKey is written with Java object serialization, so reading it back needs an
			// ObjectInputStream.
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(secretKey);
			oos.flush();
			oos.close();
			fos.close();
			System.out.println("file created");
			Log.i("Generate AES key and serialize it", "file Created");

		}
	}
    
    private void doCleanUp() {
		OneComAppPrefs.setContext(this);
		apazinePref = OneComAppPrefs.getSingleInstance().getAppPrefs();
		// Only the presence of the key matters, not its value; once it has been written, this
		// branch is skipped on every later launch.
		if (apazinePref.contains("isUserComingFirstTime")) {
			Log.i("SplashActivity.doCleanUp", "UserAlreadySubscribed");
		} else {
			Log.i("SplashActivity.doCleanUp", "UserSubscribedFirstTime");
			File directoryForDeletion = new File(
					Constants.EXTERNAL_STORAGE_DIRECTORY + "/pdfreader/"
							+ "539e8bcabda6ea2ab87455995661a384");
			// Deletion is attempted only for an existing directory; an IOException is printed, and
			// the flag below is still set.
			if (directoryForDeletion.exists()
					&& directoryForDeletion.isDirectory()) {
				try {
					FileUtils.deleteDirectory(directoryForDeletion);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			apazinePref.edit().putBoolean("isUserComingFirstTime", true).commit();

		}
	}

}
