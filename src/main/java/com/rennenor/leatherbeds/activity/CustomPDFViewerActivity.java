/*
 * Builds the bookshelf screen. onCreate picks the phone or tablet adapter from the isTablet
 * resource, wires the buttons, starts billing setup and a LoadEditions task, and opens the data
 * capture screen once. LoadEditions runs off the main thread: with a network it first carries out
 * the deletes queued in both adapters, then fetches the product list and, if an answer came, the
 * advertisements, whose images are cached on disk; onPostExecute gives the editions to the adapter
 * and rebuilds the banner flipper. onResume reloads when the application object asks for a
 * refresh. The static crypt helpers encrypt downloaded editions in place and decrypt one to a
 * fixed file.
 */
package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.billing.IabHelper;
import com.rennenor.leatherbeds.billing.IabResult;
import com.rennenor.leatherbeds.billing.Inventory;
import com.rennenor.leatherbeds.constants.Constants;
import com.rennenor.leatherbeds.model.Advertisement;
import com.rennenor.leatherbeds.model.PdfInfo;
import com.rennenor.leatherbeds.util.FullScreenDialog;
import com.rennenor.leatherbeds.util.LazyListAdapter;
import com.rennenor.leatherbeds.util.LazyListAdapterForTab;
import com.rennenor.leatherbeds.util.OneComAppPrefs;
import com.rennenor.leatherbeds.util.PdfServerRequest;
import com.rennenor.leatherbeds.util.ResponseParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * The bookshelf: lists the editions from the publisher's server (or the offline copy), one
 * column on a phone and two on a tablet, with the advertisements and the app's other screens.
 */
public class CustomPDFViewerActivity extends Activity implements View.OnClickListener {

	/**
	 * MuPDFActivity and Decompress log through this logger too, so their output also lands in the
	 * file that configureLogs sets.
	 */
	public static final Logger LOG = LoggerFactory.getLogger(CustomPDFViewerActivity.class);

	/** The full-screen advertisement is not to be shown when the bookshelf comes back. */
	public static boolean isAddDisplayed = false;
	/** A full-screen advertisement is due on the next screen the user comes back to. */
	public static boolean isFullAdd = false;
	/** The advertisements the server listed last. */
	public static ArrayList<Advertisement> advertisements = new ArrayList<Advertisement>();

	private static final String APP_FOLDER = "/pdfreader/539e8bcabda6ea2ab87455995661a384/";
	private static final int RC_BILLING = 10001;

	/**
	 * Only the adapter matching this flag is created and the other stays null, so every use of
	 * adapter or tabAdapter branches on it.
	 */
	private boolean isTablet;
	private LazyListAdapter adapter;
	private LazyListAdapterForTab tabAdapter;
	private View deleteButton;
	private ViewFlipper smallAddView;
	private AppDelegate appDelegate;
	/**
	 * Also stored on the application object; onActivityResult hands results to it, so it must
	 * exist before any purchase flow returns here.
	 */
	private IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configured first so the debug line below and everything logged later go to the log file.
		configureLogs();
		setContentView(R.layout.main);
		LOG.debug("Enter in bookshelf");
		appDelegate = (AppDelegate) getApplication();
		// Must come before any getSingleInstance call, such as the one below and the ones in
		// LoadEditions.
		OneComAppPrefs.setContext(getApplicationContext());
		// Makes the folder downloads are written to; mkdirs does nothing when it already exists.
		new File(Constants.PDF_LOCAL_PATH).mkdirs();

		isTablet = getResources().getBoolean(R.bool.isTablet);
		ListView list = (ListView) findViewById(R.id.list);
		// The tablet adapter takes rows of PdfInfo[] (two editions side by side), the phone
		// adapter one PdfInfo per row; both start empty until LoadEditions fills them.
		if (isTablet) {
			tabAdapter = new LazyListAdapterForTab(this, R.layout.list_row, new ArrayList<PdfInfo[]>());
			list.setAdapter(tabAdapter);
		} else {
			adapter = new LazyListAdapter(this, R.layout.list_row, new ArrayList<PdfInfo>());
			list.setAdapter(adapter);
		}
		findViewById(R.id.btnSubscription).setOnClickListener(this);
		findViewById(R.id.instructionsButton).setOnClickListener(this);
		findViewById(R.id.imageButton1).setOnClickListener(this);
		deleteButton = findViewById(R.id.imageButton2);
		deleteButton.setOnClickListener(this);
		smallAddView = (ViewFlipper) findViewById(R.id.smallAddView);

		// Billing setup and the edition load run at the same time, and either may finish first:
		// the inventory answer only redraws the rows, while LoadEditions replaces the list's
		// contents.
		setUpBilling();
		new LoadEditions().execute();

		SharedPreferences prefs = OneComAppPrefs.getSingleInstance().getAppPrefs();
		// The flag is committed before the screen starts, so the data capture screen opens on the
		// first launch only, even if the user leaves it at once.
		if (!prefs.getBoolean("isDataCaptureShown", false)) {
			prefs.edit().putBoolean("isDataCaptureShown", true).commit();
			startActivity(new Intent(this, DataCaptureScreen.class));
		}
	}

	/** Logs go to Logs.log in the app's folder, the file that the instructions screen sends. */
	private static void configureLogs() {
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(Environment.getExternalStorageDirectory() + APP_FOLDER + "Logs.log");
		logConfigurator.setRootLevel(Level.DEBUG);
		// Keeps the HTTP library's debug output out of the file, leaving only its warnings and
		// errors.
		logConfigurator.setLevel("org.apache.http", Level.WARN);
		logConfigurator.configure();
	}

	private void setUpBilling() {
		mHelper = new IabHelper(this, "");
		appDelegate.setmHelper(mHelper);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// On failure there is no inventory and the list stays as it is.
				if (result.isFailure()) {
					LOG.error("Problem setting up in-app billing: " + result);
					return;
				}
				// The inventory is asked for only after setup succeeds; the answer comes back
				// through this listener.
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isFailure()) {
							LOG.error("Failed to query inventory: " + result);
							return;
						}
						appDelegate.setInventory(inventory);
						appDelegate.setPurchasedInventory(inventory);
						// Redraws the rows with the inventory now stored.
						refreshList();
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appDelegate.isRefresh()) {
			// Cleared before the load starts, so one request gives exactly one reload.
			appDelegate.setRefresh(false);
			new LoadEditions().execute();
		}
		// A full-screen advertisement shows only when one is due, the screen hasn't been told to
		// skip it, and there is a network.
		if (isFullAdd && !isAddDisplayed && appDelegate.isNetworkAvailable(this)) {
			FullScreenDialog.displayFullScreenAdvertisement(this);
		}
		// Reset on every resume, so setting isAddDisplayed skips the advertisement for one return
		// only.
		isAddDisplayed = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true for results that belong to a billing flow; any other
		// result goes to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnSubscription) {
			startActivity(new Intent(this, SubscriptionScreen.class));
		} else if (id == R.id.instructionsButton) {
			startActivity(new Intent(this, InstructionsScreen.class));
		} else if (id == R.id.imageButton1) {
			startActivity(new Intent(this, MoreInfo.class));
		} else if (id == R.id.imageButton2) {
			// Delete mode toggles; the button image and then the rows are redrawn so each row
			// shows or hides its delete control.
			if (isTablet) {
				tabAdapter.setReadyToDelete(!tabAdapter.isReadyToDelete());
			} else {
				adapter.setReadyToDelete(!adapter.isReadyToDelete());
			}
			changeDeleteButtonBackGround();
			refreshList();
		}
	}

	/** Shows whether the bookshelf is in delete mode. */
	public void changeDeleteButtonBackGround() {
		boolean readyToDelete = isTablet ? tabAdapter.isReadyToDelete() : adapter.isReadyToDelete();
		deleteButton.setBackgroundResource(readyToDelete ? R.drawable.recycle_icon_enable : R.drawable.recycle_icon_disible);
	}

	/**
	 * Redraws the rows from the adapter's current data without loading anything.
	 */
	private void refreshList() {
		if (isTablet) {
			tabAdapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/** Fetches the editions and the advertisements; with no network the parsers read the offline copy. */
	private class LoadEditions extends AsyncTask<Void, Void, Void> {
		/**
		 * Only one of these is filled, the one matching isTablet.
		 */
		ArrayList<PdfInfo> editions;
		ArrayList<PdfInfo[]> editionsForTab;

		@Override
		protected Void doInBackground(Void... params) {
			// Stays empty when offline or when the request fails, and the parsers then fall back
			// to the offline copy.
			String response = "";
			if (appDelegate.isNetworkAvailable(CustomPDFViewerActivity.this)) {
				String guid = OneComAppPrefs.getSingleInstance().getAppPrefs().getString("guid", "");
				// Both queues are worked through on either device, and before the list is fetched,
				// so the server's answer already reflects the deletes.
				carryOutQueuedDeletes(LazyListAdapter.isDelete, guid);
				carryOutQueuedDeletes(LazyListAdapterForTab.isDeleteTab, guid);
				try {
					response = PdfServerRequest.getProductsList(guid);
				} catch (Exception e) {
					LOG.error("Exception while getting the product list", e);
				}
			}
			if (isTablet) {
				editionsForTab = ResponseParser.parseProductsListResponseForTab(response, CustomPDFViewerActivity.this);
			} else {
				editions = ResponseParser.parseProductsListResponse(response, CustomPDFViewerActivity.this);
			}
			// With no answer the advertisements from the last load stay in place, and showBanner
			// shows those whose images are cached.
			if (!"".equals(response)) {
				loadAdvertisements();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so the adapters and views can be touched here.
			if (isTablet) {
				tabAdapter.refresh(editionsForTab);
			} else {
				adapter.refresh(editions);
			}
			showBanner();
		}
	}

	/** Deletes queued while offline: the files go and the server is told; one it isn't told of stays queued. */
	private static void carryOutQueuedDeletes(ArrayList<PdfInfo> queue, String guid) {
		// Loops over a copy because items are removed from the queue inside the loop, which would
		// throw ConcurrentModificationException on the queue itself.
		for (PdfInfo pdfInfo : new ArrayList<PdfInfo>(queue)) {
			FileUtils.deleteQuietly(new File(pdfInfo.getZipPath()));
			// Set before the server call, so the edition counts as not downloaded once its files
			// are gone, even if the server is never told.
			pdfInfo.setIsDownloaded(false);
			try {
				PdfServerRequest.deleteProduct(guid, pdfInfo.getProductId());
			} catch (Exception e) {
				LOG.error("Exception while deleting a queued edition", e);
				// Leaves isDelete set and the edition queued for the next load. E.g. queue A, B,
				// and the call fails for A: A's files are gone but A stays queued, while B is
				// removed.
				continue;
			}
			pdfInfo.setIsDelete(false);
			queue.remove(pdfInfo);
		}
	}

	private void loadAdvertisements() {
		// If parsing throws, the list stays empty; if an image download throws, the list keeps
		// every parsed advertisement, but the remaining images are not fetched.
		ArrayList<Advertisement> list = new ArrayList<Advertisement>();
		try {
			String guid = OneComAppPrefs.getSingleInstance().getAppPrefs().getString("guid", "");
			list = ResponseParser.parseAdvertisementImagesResponse(PdfServerRequest.getAdvertisements(guid), this);
			for (Advertisement advertisement : list) {
				File image = getAdvertisementImage(advertisement);
				// Each image is downloaded once and reused, found by its file name.
				if (!image.exists()) {
					FileUtils.copyURLToFile(new URL(advertisement.getImage()), image);
				}
			}
		} catch (Exception e) {
			LOG.error("Exception while getting the advertisements", e);
		}
		// Replaced whole even after a failure, so the banner never mixes old and new
		// advertisements.
		advertisements = list;
	}

	/** Where an advertisement's image is kept: banners and full-screen images have their own folders. */
	public static File getAdvertisementImage(Advertisement advertisement) {
		// Type "2" goes to the big image folder, any other type to the scrolling one.
		String folder = "2".equals(advertisement.getType()) ? Constants.BIG_IMAGE_PATH : Constants.SCROLLING_IMAGE_PATH;
		// The file name is the URL's last path segment, so two advertisements with the same file
		// name share one cached image.
		String[] path = advertisement.getImage().split("/");
		return new File(folder, path[path.length - 1]);
	}

	public static void openAdvertisement(Context context, Advertisement advertisement) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", advertisement.getLink());
		intent.putExtra("id", advertisement.getAdvertisementId());
		context.startActivity(intent);
	}

	private void showBanner() {
		// Cleared first so repeated loads don't stack duplicate banners.
		smallAddView.removeAllViews();
		for (final Advertisement advertisement : advertisements) {
			File image = getAdvertisementImage(advertisement);
			// Only type "1" advertisements with a cached image become banners.
			if ("1".equals(advertisement.getType()) && image.exists()) {
				ImageView banner = new ImageView(this);
				banner.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAdvertisement(CustomPDFViewerActivity.this, advertisement);
					}
				});
				smallAddView.addView(banner);
			}
		}
		// Hides the flipper when no banner qualified.
		smallAddView.setVisibility(smallAddView.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		smallAddView.startFlipping();
	}

	/** Runs a file through AES with the key the splash screen stored in files/apazine.ser. */
	private static void crypt(int mode, File in, File out, Context context) throws Exception {
		// The key is read from the file on every call.
		ObjectInputStream key = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), "apazine.ser")));
		Cipher cipher = Cipher.getInstance("AES");
		try {
			cipher.init(mode, (SecretKey) key.readObject());
		} finally {
			key.close();
		}
		// The whole input is read into memory before anything is written, which is what lets in
		// and out be the same file.
		FileUtils.writeByteArrayToFile(out, cipher.doFinal(FileUtils.readFileToByteArray(in)));
	}

	/** Encrypts a downloaded edition in place. */
	public static void encryptFile(File file, Context context) {
		try {
			// If reading or the cipher fails, nothing is written and the file stays as it was.
			crypt(Cipher.ENCRYPT_MODE, file, file, context);
		} catch (Exception e) {
			// Failures are only logged, so the caller can't tell the edition was left unencrypted.
			LOG.error("Exception while encrypting " + file, e);
		}
	}

	/** Decrypts an edition to files/tempdecoded.pdf, the file the viewer opens. */
	public static void decryptFile(File file, Context context) {
		// Each decrypt overwrites this one file, so only one decrypted edition exists at a time.
		File decoded = new File(context.getFilesDir(), "tempdecoded.pdf");
		try {
			crypt(Cipher.DECRYPT_MODE, file, decoded, context);
		} catch (Exception e) {
			LOG.error("Exception while decrypting " + file, e);
			decoded.delete(); // not the edition viewed before
		}
	}
}
