/*
 * Shows a list of PDF magazines two per row, with each row's item an array whose second slot may
 * be null, and drives the download, purchase and viewing of each title from that row's button.
 * getView fills a recycled ViewHolder and binds the row's button, as View, Download or Buy,
 * through setBtnDetails. Buy starts a billing purchase whose listener downloads the item kept in
 * purchasePdfInfo. DownloadFileFromURL saves the file, unzips it when needed, encrypts it and
 * redraws the list; UpdateDownloadCount then reports the download to the server. View runs
 * showLoader, which decrypts the file and opens it in MuPDFActivity.
 */
package com.rennenor.leatherbeds.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.activity.MuPDFActivity;
import com.rennenor.leatherbeds.billing.IabHelper;
import com.rennenor.leatherbeds.billing.IabResult;
import com.rennenor.leatherbeds.billing.Purchase;
import com.rennenor.leatherbeds.constants.Constants;
import com.rennenor.leatherbeds.model.PdfInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * List adapter whose items are PdfInfo arrays, with slot 0 for the left column and slot 1 for the
 * right.
 */
public class LazyListAdapterForTab extends ArrayAdapter<PdfInfo[]> {
	Context context;
	private int layoutResourceId;
	/**
	 * While true, downloaded items show a delete icon; getView reads it, so callers must refresh
	 * the list after changing it.
	 */
	private boolean readyToDelete = false;
	public static final int progress_bar_type = 0; 
	static final int RC_REQUEST = 10002;
	private String TAG = "LazyListAdapterForTab";
	/**
	 * Set by the constructor's cast, so the context passed in must be a CustomPDFViewerActivity or
	 * construction throws ClassCastException.
	 */
	CustomPDFViewerActivity pdfViewerActivity;
	/**
	 * Static, so it is shared by every adapter instance; the Buy click sets it and download()
	 * reads it once the purchase finishes.
	 */
	private static PdfInfo purchasePdfInfo;
	private IabHelper billingHelper = null;
	private OneComAppPrefs appPrefs;
	String guid;
	/**
	 * Written by the download task's background thread and read in its onPostExecute; it names the
	 * local file of the latest download.
	 */
	File pdfFile;
	public Boolean isFileDownloaded = false;
	public static ArrayList<PdfInfo> isDeleteTab = new ArrayList<PdfInfo>();

	public LazyListAdapterForTab(Context context, int layoutResourceId,
			ArrayList<PdfInfo[]> magazinesCache) {
		super(context, layoutResourceId, magazinesCache);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		pdfViewerActivity = (CustomPDFViewerActivity) this.context;
		// The preferences singleton needs its context set before getSingleInstance is called.
		OneComAppPrefs.setContext(context);
		appPrefs = OneComAppPrefs.getSingleInstance();
		guid = appPrefs.getAppPrefs().getString("guid", "");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A two-element array; slot 1 is null when the last row holds a single item.
		final PdfInfo[] pdfInfo = getItem(position);
		final ViewHolder holder;

		// Views are inflated and looked up only once per row view; a recycled view reuses the
		// holder stored in its tag.
		if (vi == null) {
			LayoutInflater lInflater = ((Activity) context).getLayoutInflater();

			vi = lInflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.colOnePdfTitle = (TextView) vi.findViewById(R.id.title);
			holder.colOnePdfDate = (TextView) vi.findViewById(R.id.date);
			holder.colOneImage = (ImageView) vi.findViewById(R.id.list_image);
			holder.colOneDeleteImg = (ImageView) vi
					.findViewById(R.id.list_delete);
			holder.colOneViewDownloadBtn = (Button) vi
					.findViewById(R.id.view_display);
			holder.colOneCost = (TextView) vi.findViewById(R.id.freePaid);

			holder.colTwoPdfTitle = (TextView) vi.findViewById(R.id.title1);
			holder.colTwoPdfDate = (TextView) vi.findViewById(R.id.date1);
			holder.colTwoImage = (ImageView) vi.findViewById(R.id.list_image1);
			holder.colTwoDeleteImg = (ImageView) vi
					.findViewById(R.id.list_delete1);
			holder.colTwoViewDownloadBtn = (Button) vi
					.findViewById(R.id.view_display1);
			holder.colTwoCost = (TextView) vi.findViewById(R.id.freePaid1);
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();
		
			// Every field and listener is set again on each call, because a recycled row may have
			// shown other items before.
			holder.colOnePdfTitle.setText(pdfInfo[0].getName());
			holder.colOnePdfDate.setText(pdfInfo[0].getModifiedDate());
			
			// Price comes from the store when the inventory has SkuDetails for the identifier,
			// else from the item itself; a paid item priced 2.99 with no inventory shows "£2.99".
			if (pdfInfo[0].isFree()) {
				holder.colOneCost.setText("FREE");
			} else if (((AppDelegate) context.getApplicationContext()).getInventory() == null) {
				holder.colOneCost.setText("£" + pdfInfo[0].getPrice());

			} else {
				if(((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo[0].getIdentifier())!=null){
					holder.colOneCost.setText(((AppDelegate) context
						.getApplicationContext()).getInventory()
						.getSkuDetails(pdfInfo[0].getIdentifier()).getPrice());
				}else{
					holder.colOneCost.setText("£" + pdfInfo[0].getPrice());
				}
			}

			// Builds the loader configuration on each call; the display options show a loader stub
			// while fetching, no_image for an empty URI, and cache images in memory and on disk.
			ImageLoader imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.memoryCacheSize(
							2 * 1024 * 1024)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.enableLogging().build();

			ImageLoader.getInstance().init(config);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.no_image)
					.showStubImage(R.drawable.loader).cacheInMemory()
					.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
			
			 
				// Cover image is fetched from the server by productId; type=1 is passed as given.
				imageLoader.displayImage(Constants.getServerUrl()+"/getImage.php?type=1&productId="+pdfInfo[0].getProductId(),
						holder.colOneImage, options);

			// A downloaded item gets a View button that decrypts and opens the file; otherwise
			// setBtnDetails chooses Download or Buy.
			if (pdfInfo[0].isDownloaded()) {
				holder.colOneViewDownloadBtn.setText("View");
				holder.colOneViewDownloadBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								File f = new File(pdfInfo[0].getAbsolutePath());
								new showLoader().execute(f,pdfInfo[0],holder);
							}
						});
				// The delete icon is shown only for downloaded items and only in delete mode, and
				// is otherwise removed from the layout.
				if(isReadyToDelete()){
					holder.colOneDeleteImg.setVisibility(View.VISIBLE);
					holder.colOneDeleteImg.setOnClickListener(new ColumnOneDeleteClickListener(this, pdfInfo, holder));
				}
				else{
					holder.colOneDeleteImg.setVisibility(View.GONE);
				}
			} else {
				setBtnDetails(holder.colOneDeleteImg,
						holder.colOneViewDownloadBtn, pdfInfo[0]);
			}
			
			// Column two is shown again here because a recycled row may have hidden it for a
			// single-item row.
			if(pdfInfo[1] != null){
				setVisiblity(holder,View.VISIBLE);
			
			holder.colTwoPdfTitle.setText(pdfInfo[1].getName());
			holder.colTwoPdfDate.setText(pdfInfo[1].getModifiedDate());
			
			if (pdfInfo[1].isFree()) {
				holder.colTwoCost.setText("FREE");
			} else if (((AppDelegate) context.getApplicationContext()).getInventory() == null) {
				holder.colTwoCost.setText("£" + pdfInfo[1].getPrice());

			} else {
				if(((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo[1].getIdentifier())!=null){
					holder.colTwoCost.setText(((AppDelegate) context
						.getApplicationContext()).getInventory()
						.getSkuDetails(pdfInfo[1].getIdentifier()).getPrice());
				} else{
					holder.colTwoCost.setText("£" + pdfInfo[1].getPrice());
				}
			}
			
			imageLoader.displayImage(Constants.getServerUrl()+"/getImage.php?type=1&productId="+pdfInfo[1].getProductId(),
					holder.colTwoImage, options);

			if (pdfInfo[1].isDownloaded()) {
				holder.colTwoViewDownloadBtn.setText("View");
				holder.colTwoViewDownloadBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								File f = new File(pdfInfo[1].getAbsolutePath());
								new showLoader().execute(f,pdfInfo[1],holder);
							}
						});
				if(isReadyToDelete()){
					holder.colTwoDeleteImg.setVisibility(View.VISIBLE);
					holder.colTwoDeleteImg.setOnClickListener(new ColumnTwoDeleteClickListener(this, pdfInfo, holder));
				}
				else{
					holder.colTwoDeleteImg.setVisibility(View.GONE);
				}
			} else {
				setBtnDetails(holder.colTwoDeleteImg,
						holder.colTwoViewDownloadBtn, pdfInfo[1]);
			}
		}else{
			// INVISIBLE rather than GONE keeps the empty column's space, so the single left item
			// keeps its width.
			setVisiblity(holder,View.INVISIBLE);
		}
		return vi;
	}

	/**
	 * Changes only the column-two views; column one is always visible.
	 */
	private void setVisiblity(ViewHolder holder, int visibility) {
		holder.colTwoPdfTitle.setVisibility(visibility);
		holder.colTwoPdfDate.setVisibility(visibility);
		holder.colTwoImage.setVisibility(visibility);
		holder.colTwoDeleteImg.setVisibility(visibility);
		holder.colTwoViewDownloadBtn.setVisibility(visibility);
		holder.colTwoCost.setVisibility(visibility);
	}

	/**
	 * Builds a dialog with an Ok button that only dismisses it; the caller must call show().
	 */
	private AlertDialog displayNoConnectionDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		final AlertDialog levelDialog;
		dialogBuilder.setMessage("No Data connection available.");
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		levelDialog = dialogBuilder.create();
		return levelDialog;
	}

	/**
	 * Sets up the button for an item that is not downloaded: Download when it is free or owned,
	 * Buy otherwise.
	 */
	final void setBtnDetails(final ImageView deleteImg,
			final Button viewDownloadBtn, final PdfInfo pdfInfo) {

		// Nothing on the device can be deleted yet, so the icon is hidden.
		deleteImg.setVisibility(View.GONE);
		Purchase premiumPurchase = null;
		// The purchased inventory may be null before billing has loaded, in which case the item
		// counts as not owned.
		if (((AppDelegate) context.getApplicationContext())
				.getPurchasedInventory() != null) {
			premiumPurchase = ((AppDelegate) context.getApplicationContext())
					.getPurchasedInventory().getPurchase(
							pdfInfo.getIdentifier());
		}
		if ((pdfInfo.isFree())
				|| (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase))) {			
			viewDownloadBtn.setText("Download");
			viewDownloadBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The network is checked when clicked, not when bound, so the result reflects
					// the current state.
					if (((AppDelegate) context.getApplicationContext()).isNetworkAvailable(context)) {
						DownloadFileFromURL down = new DownloadFileFromURL();
						// The button is passed as the second argument, but the task only reads the
						// first.
						down.execute(pdfInfo, viewDownloadBtn);

					} else {
						displayNoConnectionDialog().show();
					}

				}
			});
		} else {
			viewDownloadBtn.setText("Buy");
			viewDownloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored before launching the flow so the finish listener, which gets only the
					// Purchase, knows which item to download.
					purchasePdfInfo = pdfInfo;
					String payload = "";
					billingHelper = ((AppDelegate) context
							.getApplicationContext()).getmHelper();
					try {
						// The result comes back through the activity under RC_REQUEST and then
						// reaches mPurchaseFinishedListener.
						billingHelper.launchPurchaseFlow(
								((Activity) context), pdfInfo.getIdentifier(),
								RC_REQUEST, mPurchaseFinishedListener, payload);
						
					} catch (Exception e) {
						// Any exception from the billing helper, including a null helper, ends
						// here and shows the billingError text.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(R.string.billingError)
								.setTitle("Error")
								.setCancelable(false)
								.setPositiveButton(
										"ok",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {

											}

										});
						AlertDialog alert = builder.create();
						alert.show();
					}

				}
			});
		}

	}

	/**
	 * Called when the billing flow ends; failures and payloads that do not verify return without
	 * downloading.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			CustomPDFViewerActivity.LOG.debug("Purchase finished: " + result + ", purchase: " + purchase);

			// Item already owned: download it again
			if (result.getResponse() == 7) {
				download();
				return;
			}
			if (result.isFailure()) {
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			download();

			Log.d(TAG, "Purchase successful.");
			CustomPDFViewerActivity.LOG.debug("Purchase successful.");
		}
	};

	/**
	 * Accepts every purchase, so owning a purchase is enough for both setBtnDetails and the finish
	 * listener.
	 */
	boolean verifyDeveloperPayload(Purchase p) {

		return true;
	}

	/**
	 * Downloads the item last chosen with Buy; null is passed for the unused button argument.
	 */
	public void download() {
		DownloadFileFromURL down = new DownloadFileFromURL();
		down.execute(purchasePdfInfo, null);
	}

	public boolean isReadyToDelete() {
		return readyToDelete;
	}

	public void setReadyToDelete(boolean readyToDelete) {
		this.readyToDelete = readyToDelete;
	}

	public static class ViewHolder {
		public TextView colOnePdfTitle;
		public TextView colOnePdfDate;
		public TextView colOneCost;
		public ImageView colOneImage;
		public Button colOneViewDownloadBtn;
		public ImageView colOneDeleteImg;

		public TextView colTwoPdfTitle;
		public TextView colTwoPdfDate;
		public TextView colTwoCost;
		public ImageView colTwoImage;
		public Button colTwoViewDownloadBtn;
		public ImageView colTwoDeleteImg;

	}

	/**
	 * Replaces the contents with the given rows; a null list leaves the adapter empty.
	 */
	public void refresh(ArrayList<PdfInfo[]> magazineCache) {
		this.clear();
		if (magazineCache != null) {
			for (PdfInfo[] pdfInfo : magazineCache) {
				this.add(pdfInfo);
			}
		}
	}

	/**
	 * Downloads one item from its server path on a background thread while a progress dialog
	 * blocks the screen.
	 */
	public class DownloadFileFromURL extends AsyncTask<Object, String, String> {
		ProgressDialog pDialog;
		PdfInfo pdfInfo;
		boolean fileNotFound = false;
		private static final String TAG = "LazyListAdapter.DownloadFileFromURL";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Horizontal style with a maximum of 100, matching the percentages sent from
			// doInBackground.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cannot be cancelled, so the user waits until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Object... obj) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				// Static flag on the other adapter class; this task never sets it back to false.
				LazyListAdapter.isDownloading=true;
				pdfFile = null; // this download's file, once it is known
				pdfInfo = (PdfInfo) obj[0];
				String pdfServerPath = pdfInfo.getPdfFileServerPath();
				URL url = new URL(pdfServerPath);
				URLConnection conection = url.openConnection();
				
				conection.connect();
				// Returns -1 when the server sends no length, which turns off progress updates
				// below.
				int lenghtOfFile = conection.getContentLength();

				
				File dir=null;
				// The folder is created under external storage when it is mounted, else in the app
				// cache.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					dir = new File(Constants.PDF_LOCAL_PATH);
				else
					dir = context.getCacheDir();
				if (!dir.exists())
					dir.mkdirs();
				Log.d(TAG, dir.getAbsolutePath() + " :::: " + dir.getCanonicalPath() + " ::: Dir exists ::: " + dir.exists());
				CustomPDFViewerActivity.LOG.debug(dir.getAbsolutePath() + " :::: " + dir.getCanonicalPath() + " ::: Dir exists ::: " + dir.exists());

				// Opens the URL again for reading; the earlier connection served only to get the
				// length.
				input = new BufferedInputStream(url.openStream(), 8192);

				// Zip files keep their server file name; PDFs are named after the item name plus
				// productId, e.g. "Spring" and 42 give "Spring42.pdf".
				if(pdfServerPath.endsWith(".zip")){
					String [] path = pdfServerPath.split("/");
					String fileName = path[path.length-1];
					pdfFile = new File(Constants.PDF_LOCAL_PATH+fileName);
					CustomPDFViewerActivity.LOG.debug("\nStart Downloading Zip....");
				}else if(pdfServerPath.endsWith(".pdf")){
					pdfFile = new File(Constants.PDF_LOCAL_PATH+pdfInfo.getName()+pdfInfo.getProductId()+".pdf");
					CustomPDFViewerActivity.LOG.debug("\nStart Downloading PDF....");
				}

				Log.d(TAG, "Server Path ::: "+pdfServerPath);
				// A path ending in neither .zip nor .pdf leaves pdfFile null, so this throws and
				// the generic catch treats it as a failed download.
				Log.d(TAG, "Local Path ::: "+pdfFile.getPath());
				CustomPDFViewerActivity.LOG.debug("Server Path ::: "+pdfServerPath);
				CustomPDFViewerActivity.LOG.debug("Local Path ::: "+pdfFile.getPath());
				
				output = new FileOutputStream(pdfFile);

				byte data[] = new byte[1024];

				long total = 0;

				// Percent is total*100/length in long arithmetic; 512000 bytes read of 1024000
				// publishes "50".
				while ((count = input.read(data)) != -1) {
					total += count;
					if (lenghtOfFile > 0) // else the server didn't say
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					output.write(data, 0, count);
				}

				output.flush();

				output.close();
				input.close();

			} catch (FileNotFoundException e) {
				fileNotFound = true;
				Log.e("Error: ", e.getMessage(), e);
				CustomPDFViewerActivity.LOG.error("\nFileNotFoundException While Downloading file from server...");
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage(), e);
				CustomPDFViewerActivity.LOG.error("\nException While Downloading file from server...");
				fileNotFound = true; // failed like a missing file: nothing of it is kept
				if (pdfFile != null)
					pdfFile.delete();
			} finally {
				// Closes both streams again quietly; this also covers failures before the streams
				// were opened.
				IOUtils.closeQuietly(input, output);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Receives the percentage strings built in doInBackground, so parseInt always gets
			// digits.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
		 	
		 	String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		 	// Extraction and final paths are built under this folder of external storage.
		 	File dir = new File(extStorageDirectory + "/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf");

			// The last path segment decides how the result is handled; anything not ending in .pdf
			// is treated as an archive.
			String[] path = pdfInfo.getPdfFileServerPath().split("/");
			String fileName = path[path.length-1];

			if(!fileNotFound && !fileName.endsWith(".pdf")){
				// Removes the last extension; "issue12.zip" becomes "issue12", the folder the
				// archive is unpacked into.
				String fileName1 = fileName.replaceFirst("[.][^.]+$", "");
				File dirNew = new File(extStorageDirectory + "/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf/"+fileName1);
				if (!dirNew.exists())
					dirNew.mkdirs();
				
				// After unpacking, the archive is deleted, and the item's path assumes it held a
				// PDF named after itself, e.g. issue12/issue12.pdf.
				Decompress d = new Decompress(dir.toString()+"/"+fileName, dir.toString()+"/"+fileName1+"/");
				d.unzip();
				File file = new File(dir.toString()+"/"+fileName);
				file.delete();
				LazyListAdapter.flag = true;
				isFileDownloaded = true;
				pdfInfo.setAbsolutePath(extStorageDirectory + "/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf/"+fileName1+"/"+fileName1+".pdf");
				pdfInfo.setIsZip(true);
				pdfInfo.setIsDownloaded();
				
				// Encryption runs only when the extracted PDF exists, and the item is marked
				// encrypted so it is not encrypted again.
				if (!pdfInfo.isEncrypted()) {
					File f = new File(extStorageDirectory + "/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf/"+fileName1+"/"+fileName1+".pdf");
					if(f.exists()){
						CustomPDFViewerActivity.encryptFile(f, context);
						notifyDataSetChanged();
						pdfInfo.setEncrypted(true);
					}
				}
			}else if(fileName.endsWith(".pdf")){
				// The stored path is replaced only when a local file was set by this download.
				if (pdfFile != null)
					pdfInfo.setAbsolutePath(pdfFile.getAbsolutePath());
				pdfInfo.setIsZip(false);
				pdfInfo.setIsDownloaded();
				
				if (!pdfInfo.isEncrypted()) {
					CustomPDFViewerActivity.encryptFile(pdfFile, context);
					notifyDataSetChanged();
					pdfInfo.setEncrypted(true);
				}
			}
			// An error dialog replaces the success steps; its ok button does nothing beyond
			// closing.
			if(fileNotFound){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Error occured while downloading magazine. Please try later.")
						.setTitle("File Not Found")
						.setCancelable(false)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {

									}

								});
				AlertDialog alert = builder.create();
				alert.show();
				
			}else{
				// The download count is reported only on success, and the list is redrawn so the
				// button now reads View.
				new UpdateDownloadCount().execute(pdfInfo.getPdfFileServerPath());
	
				notifyDataSetChanged();
				
			}
			// Dismissed last, after the item and list are updated.
			pDialog.dismiss();
		}
	}

	/**
	 * Reports a finished download to the server; exceptions are dropped, so a failed report does
	 * not affect the UI.
	 */
	public class UpdateDownloadCount extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... url) {
			try {
				// Reads the guid again on the background thread, updating the field the
				// constructor set.
				guid = appPrefs.getAppPrefs().getString("guid", "");
				PdfServerRequest.updateDownloadCount(url[0],guid);
			} catch (Exception e) {
			}
			return null;
		}

	}
	

	/**
	 * Decrypts a downloaded file off the UI thread and then opens the viewer; expects the file,
	 * PdfInfo and ViewHolder in that order.
	 */
	public class showLoader extends AsyncTask<Object, Void, Void>{
		ProgressDialog dialog1;
		PdfInfo pdfInfo;
		ViewHolder holder;

		public showLoader(){
			// The dialog is built in the constructor, which runs on the thread that creates the
			// task, the UI thread in the click listeners.
			dialog1 = new ProgressDialog(context);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog1.setMessage("Please Wait..");
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.setCancelable(false);
			dialog1.show();

		}

		@Override
		protected Void doInBackground(Object... params) {
			File f = (File) params[0];
			pdfInfo = (PdfInfo) params[1];
			holder = (ViewHolder) params[2];
			// Runs in the background because decryption touches the whole file; onPostExecute
			// waits for it.
			CustomPDFViewerActivity.decryptFile(f, context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if((dialog1 != null) && (dialog1.isShowing())){
				dialog1.dismiss();
			}

			// The intent's data points to tempdecoded.pdf in the app files folder, while filePath
			// carries the item's stored path.
			Uri uri = Uri.parse(context.getFilesDir()+"/tempdecoded.pdf");
			Intent intent = new Intent(context, MuPDFActivity.class);


			CustomPDFViewerActivity.LOG.debug("\nClicked View to View the PDF....");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("filePath", pdfInfo.getAbsolutePath());

			// CLEAR_TOP removes any activities above an existing MuPDFActivity instead of stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// isLandscape is passed only when the item has a value, so the viewer sees no extra
			// when it is unset.
			if(pdfInfo.getIsLandscape() != null){
				intent.putExtra("isLandscape", pdfInfo.getIsLandscape());
			}


			String[] pathServer = pdfInfo.getPdfFileServerPath().split("/");
			// Shares the server file name without its extension, e.g. "issue12" from
			// ".../issue12.zip", plus the date as edition name, through static fields.
			LazyListAdapter.pdfName = pathServer[(pathServer.length - 1)].replaceFirst("[.][^.]+$", "");
			MuPDFActivity.editionName = pdfInfo.getModifiedDate();

			context.startActivity(intent);

		}

	}
}
