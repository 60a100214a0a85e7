/*
 * Binds PdfInfo items to bookshelf rows showing title, date, price and a cover loaded from the
 * server by Universal Image Loader. The row button reads View for downloaded items, which decrypts
 * in the background and opens MuPDFActivity. It reads Download for free or owned items, and Buy
 * for the rest, which starts the billing flow whose listener then downloads. DownloadFileFromURL
 * streams the file to local storage under a progress dialog; its onPostExecute unpacks zips,
 * records the local path, encrypts and reports the download count. The adapter fields pdfFile and
 * fileName carry results from doInBackground to onPostExecute, while static fields such as
 * purchasePdfInfo, pdfName and isDelete are shared across instances.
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
 * This is a main list of magazines/newspaper that is shown on the bookshelf.
 * It will show the title, date and cover photo of the edition. if it is not downloaded then
 * it will show Download or Buy button otherwise show View button.
 * 
 */
public class LazyListAdapter extends ArrayAdapter<PdfInfo>{
     private int layoutResourceId;
     Context context;
     CustomPDFViewerActivity pdfViewerActivity;
    private OneComAppPrefs appPrefs;
    private OnecomsOfflineDataManager offlineDataManager;
     /**
      * Read from app preferences in the constructor and read again before each download-count
      * update; it is an empty string when no guid is stored. It is sent to PdfServerRequest for
      * deletes and counts.
      */
     String guid;
     /**
      * Set in showLoader.onPostExecute just before the viewer starts; it holds the server file's
      * last path segment without its extension.
      */
     public static String pdfName;
     /**
      * Request code given to launchPurchaseFlow to tag the purchase result.
      */
     static final int RC_REQUEST = 10002;
     public static String fileNameWithOutExt;
     /**
      * When true, getView shows the delete icon on downloaded rows; it changes only through
      * setReadyToDelete.
      */
     private boolean readyToDelete = false;
     private String TAG = "LazyListAdapter";
     public static final int progress_bar_type = 0;

     private IabHelper billingHelper=null;
     String uFileName;
     String fileName;
     /**
      * Local target of the latest download, written in doInBackground and read in onPostExecute;
      * it lives on the adapter, not on the task.
      */
     File pdfFile;
     String productid;
     /**
      * Set to true after a downloaded zip has been unpacked.
      */
     public Boolean isFileDownloaded = false;
     public static Boolean flag = false;
     /**
      * Set to true at the start of each DownloadFileFromURL run.
      */
     public static boolean isDownloading = false;
     /**
      * Items whose server delete failed with an I/O error, added by DeleteProductRunnable; being
      * static, it outlives any one adapter.
      */
     public static ArrayList<PdfInfo> isDelete = new ArrayList<PdfInfo>();
     
     /**
      * The context must be a CustomPDFViewerActivity, since it is cast at once, and it is also
      * used as the Activity for inflating rows. The preferences context is set before the
      * preferences singleton is taken, then the guid is cached.
      */
     public LazyListAdapter(Context context, int layoutResourceId,
             ArrayList<PdfInfo> magazinesCache) {
         super(context, layoutResourceId, magazinesCache);
         this.layoutResourceId = layoutResourceId;
         this.context = context;
         pdfViewerActivity = (CustomPDFViewerActivity) context;
         OneComAppPrefs.setContext(context);
         appPrefs = OneComAppPrefs.getSingleInstance();
         offlineDataManager = OnecomsOfflineDataManager.getSingleInstance();
         guid = appPrefs.getAppPrefs().getString("guid", "");
     }
 
     /**
      * Reuses convertView and its ViewHolder tag so recycled rows skip the findViewById lookups.
      * Every call rebinds text, price, cover and both listeners, because a recycled row still
      * carries another item's state.
      */
     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         final ViewHolder viewHolder;
         final PdfInfo pdfInfo = getItem(position);
         
         if (convertView == null) {
             LayoutInflater inflater = ((Activity) context).getLayoutInflater();
 view = inflater.inflate(layoutResourceId, parent, false);
             viewHolder = new ViewHolder();
             
             viewHolder.pdfTitle = (TextView) view.findViewById(R.id.title);
             viewHolder.pdfDate = (TextView) view.findViewById(R.id.date);
             viewHolder.image = (ImageView) view.findViewById(R.id.list_image);
             viewHolder.deleteImg = (ImageView) view.findViewById(R.id.list_delete);
             viewHolder.viewDownloadBtn = (Button)view.findViewById(R.id.view_display);
             viewHolder.cost = (TextView)view.findViewById(R.id.freePaid);
             
             view.setTag(viewHolder);
         } else {
             viewHolder = (ViewHolder) view.getTag();
         }
         
         viewHolder.pdfTitle.setText(pdfInfo.getName());
         viewHolder.pdfDate.setText(pdfInfo.getModifiedDate());
         
         // Price order: FREE for free items; otherwise the billing inventory's localized SKU price
         // when the inventory is loaded and knows the identifier; otherwise the item's own price
         // after a pound sign.
         if(pdfInfo.isFree()){
        	 viewHolder.cost.setText("FREE");
         }else{
        	 if (((AppDelegate) context.getApplicationContext()).getInventory() == null) {
        		 viewHolder.cost.setText("\u00A3"+pdfInfo.getPrice());
        	 }else{
        		 if(((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo.getIdentifier()) != null){
        			 String price = ((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo.getIdentifier()).getPrice();
        			 viewHolder.cost.setText(price);
        		 }else{
        			 viewHolder.cost.setText("\u00A3"+pdfInfo.getPrice());
        		 }
        	 }
         }
         
         
         ImageLoader imageLoader = ImageLoader.getInstance();
         
         // The cover is fetched by product id, for example productId 42 gives the server URL plus
         // /getImage.php?type=1&productId=42.
         String url = Constants.getServerUrl()+"/getImage.php?type=1&productId="+pdfInfo.getProductId();
         
         // The loader is configured on every getView call, with a 2 MB memory cache, an MD5 hash
         // of the URL as the disc-cache filename, and LIFO order so the most recently requested
         // rows load first.
         ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
   			    context)
   			    .threadPriority(Thread.NORM_PRIORITY - 2)
   			    .memoryCacheSize(2 * 1024 * 1024)
   			    .denyCacheImageMultipleSizesInMemory()
   			    .discCacheFileNameGenerator(new Md5FileNameGenerator())
   			    .tasksProcessingOrder(QueueProcessingType.LIFO)
   			    .enableLogging() // Not necessary in common
   			    .build();
         
         // Initialize ImageLoader with configuration
         ImageLoader.getInstance().init(config);
         
         // Shows no_image for an empty URL and the loader drawable while loading; RGB_565 uses two
         // bytes per pixel instead of four for ARGB_8888.
         DisplayImageOptions options = new DisplayImageOptions.Builder()
 	        .showImageForEmptyUri(R.drawable.no_image)
 	        .showStubImage(R.drawable.loader).cacheInMemory()
 	        .cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
 	      .build();
		 
		 imageLoader.displayImage(url, viewHolder.image, options);
         
         // A row that is not downloaded gets Download or Buy from setBtnDetails. A downloaded row
         // gets View, and its delete icon appears only in delete mode.
         if(!pdfInfo.isDownloaded()){
        	 
        	 setBtnDetails(viewHolder,pdfInfo);
        	
         } else {
        	 viewHolder.viewDownloadBtn.setText("View");
        	 viewHolder.viewDownloadBtn.setOnClickListener(new View.OnClickListener() {
        		 
                 @Override
                 public void onClick(View v) {                	 
                	 System.out.println(pdfInfo.getAbsolutePath());
                	 File pdfFile= new File(pdfInfo.getAbsolutePath());
                	 // Decryption runs off the UI thread in showLoader; the holder is passed so
                	 // the viewer can take the edition name from the row's date text.
                	 new showLoader().execute(pdfFile, pdfInfo, viewHolder);
                 }

             });
        	 
        	 if(isReadyToDelete()){
        		 viewHolder.deleteImg.setVisibility(View.VISIBLE);
        		 viewHolder.deleteImg.setOnClickListener(new DeleteClickListener(this,pdfInfo, viewHolder));
        	 }else {
        		 viewHolder.deleteImg.setVisibility(View.GONE);        		 
        	 }	 
         }
        
         return view;
     }
     
 
    /**
     * Built fresh on each call and shown when Download is pressed with no network; OK only
     * dismisses it.
     */
    private AlertDialog displayNoConnectionDialog(){
    	 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	     builder.setMessage("No Data connection available.");
	     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
	     });
	     return builder.create();
     }
     
     /**
      * Hides the delete icon, which only downloaded rows use. It looks up a purchase for the
      * item's identifier when the purchased inventory is loaded. Free items, or items with a
      * purchase that passes verifyDeveloperPayload, get Download, which checks the network first.
      * Every other item gets Buy.
      */
     final void setBtnDetails(final ViewHolder viewHolder, final PdfInfo pdfInfo){
    	 viewHolder.deleteImg.setVisibility(View.GONE);  
    	 
    	 Purchase p=null;
    	 if(((AppDelegate)context.getApplicationContext()).getPurchasedInventory() != null){
    		p = ((AppDelegate)context.getApplicationContext()).getPurchasedInventory().getPurchase(pdfInfo.getIdentifier());
    	 }
    	 
		if(pdfInfo.isFree() || (p != null && verifyDeveloperPayload(p))){
    		 viewHolder.viewDownloadBtn.setText("Download");
    		 viewHolder.viewDownloadBtn.setOnClickListener(new View.OnClickListener() {
    	             @Override
    	             public void onClick(View v) {
    	                
    	            	 if (((AppDelegate) context.getApplicationContext())
								.isNetworkAvailable(context)) {
    	            		 new DownloadFileFromURL().execute(pdfInfo,viewHolder.viewDownloadBtn);
    	            	 }else{
    	            		 displayNoConnectionDialog().show();
    	            	 }
    	             }
    			 });
    	 }else{
    		 viewHolder.viewDownloadBtn.setText("Buy");
    		 viewHolder.viewDownloadBtn.setOnClickListener(new View.OnClickListener() {
    			 
    	             @Override
    	             public void onClick(View v) {
    	            	 // Kept in a static field because the purchase listener receives only the
    	            	 // Purchase and download() reads the item from here. A second Buy before
    	            	 // the first finishes replaces it.
    	            	 purchasePdfInfo = pdfInfo;
		    			 String payload = "";
		    			 billingHelper = ((AppDelegate)context.getApplicationContext()).getmHelper();
						 try {
		    			    billingHelper.launchPurchaseFlow(
		    			        (Activity) context, pdfInfo.getIdentifier(), RC_REQUEST,
		    			        mPurchaseFinishedListener, payload);
						 } catch (Exception e) {
		    					// Any exception from starting the flow, for example a null helper,
		    					// ends here and shows the billingError dialog, whose OK does
		    					// nothing beyond closing it.
		    					AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
		    					builder2.setMessage(R.string.billingError)
		    							.setTitle("Error")
		    							.setCancelable(false)
		    							.setPositiveButton("ok",
	    										new DialogInterface.OnClickListener() {
												 	public void onClick(
												 			DialogInterface dialog,
												 			int id) {
												 		
											 		}
		    									});
		    							AlertDialog alert = builder2.create();
		    							alert.show();
		    				}
    	             }
    			 });
    	 }
     }
     
    private static PdfInfo purchasePdfInfo;
    public static String[] id;
 	/**
 	 * Called by the billing helper when the flow started by Buy ends. It downloads purchasePdfInfo
 	 * when the item is already owned or when the purchase succeeded with an accepted payload. Any
 	 * other result is only logged.
 	 */
 	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        CustomPDFViewerActivity.LOG.debug("Purchase finished: " + result + ", purchase: " + purchase);
        
        if(result.getResponse() == 7){
        	download();//Already purchased PDF, Proceed to downloading PDF...
        } else if (!result.isFailure() && verifyDeveloperPayload(purchase)) {
            download();
            Log.d(TAG, "Purchase successful.");
            CustomPDFViewerActivity.LOG.debug("Purchase successful.");
        }
        }
    };
    
    /**
     * Returns true for every purchase, so any non-null purchase counts as verified in
     * setBtnDetails and in the purchase listener.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
    
  /**
   * Passes null as the button, so DownloadFileFromURL's viewButton is null on this path.
   */
  public void download(){
 	 new DownloadFileFromURL().execute(purchasePdfInfo,null);
  }
    
    /**
     * Row views looked up once per inflated row and stored as that view's tag.
     */
    public static class ViewHolder {
        public TextView pdfTitle;
         public TextView pdfDate;
         public ImageView image;
         public ImageView deleteImg;
         public Button viewDownloadBtn;
         public TextView cost;
     }
    
    /**
     * Streams the first URL into a FileOutputStream in 1 KB chunks and publishes percent progress;
     * any exception ends the copy and onPostExecute does nothing.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> { 

        @Override 
        protected void onPreExecute() { 
           super.onPreExecute();
        } 

        @Override 
        protected String doInBackground(String... aurl) {
        int count; 
        
              try { 
           URL url = new URL(aurl[0]); 
           
           URLConnection conexion = url.openConnection(); 
           conexion.connect(); 
           
           
           int lenghtOfFile = conexion.getContentLength(); 
           Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile); 

           InputStream input = new BufferedInputStream(url.openStream()); 
           OutputStream output = new FileOutputStream("/sdcard/abc/"); 
           byte data[] = new byte[1024]; 

           long total = 0; 

           while ((count = input.read(data)) != -1) { 
             total += count; 
             
             publishProgress(""+(int)((total*100)/lenghtOfFile)); 
             
             
             // writing data to file 
        output.write(data, 0, count); 
           } 

           // flushing output 
           output.flush(); 

           // closing streams 
           output.close(); 
           input.close(); 

        } catch (Exception e) {}
              return null; 
        } 
        protected void onPostExecute(String unused) { 
        } 
       } 
    
    /**
     * Expects execute(PdfInfo, Button or null). It shows a non-cancelable 0 to 100 progress
     * dialog, copies the server file to local storage in the background, then in onPostExecute
     * unpacks, records and encrypts the file. On success it reports the download count; on failure
     * it shows an error dialog.
     */
    public class DownloadFileFromURL extends AsyncTask<Object, String, String> {
    	
    	ProgressDialog pDialog;
    	Button viewButton;
    	PdfInfo pdfInfo;
    	private static final String TAG = "LazyListAdapter.DownloadFileFromURL";
    	/**
    	 * Set for any download failure, not only a missing file; onPostExecute then skips
    	 * unpacking, shows the error dialog and sends no count update.
    	 */
    	boolean fileNotFound = false;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(
					context);
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
		}
    	
  @Override
  protected String doInBackground(Object... objects) { 
      int count;
      InputStream input = null;
      OutputStream output = null;
      try { 
    	  isDownloading = true;
    	  pdfFile = null; // this download's file, once it is known
    	  
    	  pdfInfo = (PdfInfo) objects[0];
    	  viewButton = (Button) objects[1];
    	  
    	  String pdfServerPath = pdfInfo.getPdfFileServerPath();
    	  URL url = new URL(pdfServerPath); 
          URLConnection conection = url.openConnection();
          conection.connect();
          // this will be useful so that you can show a tipical 0-100% progress bar
          int lenghtOfFile = conection.getContentLength();
          // PDF_LOCAL_PATH is created when external storage is mounted, otherwise the cache dir is
          // created. The file itself is always opened under PDF_LOCAL_PATH.
          File folder;
          if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	   folder = new File(Constants.PDF_LOCAL_PATH);
          }else{
        	   folder = context.getCacheDir();
          }
          if(!folder.exists()){
     		 folder.mkdirs();
     		 }
          Log.d(TAG, folder.getAbsolutePath() +" :::: "+folder.getCanonicalPath()+" ::: Dir exists ::: "+folder.exists());
          CustomPDFViewerActivity.LOG.debug("\n"+folder.getAbsolutePath() +" :::: "+folder.getCanonicalPath()+" ::: Dir exists ::: "+folder.exists());
     
          // download the file
          input = new BufferedInputStream(url.openStream(), 8192);
          // A .zip keeps the URL's last segment, for example .../issue12.zip becomes
          // PDF_LOCAL_PATH plus issue12.zip. A .pdf is named from the item name plus product id,
          // for example Spring and 42 give Spring42.pdf. Any other ending leaves pdfFile null, so
          // the getPath log below throws and the download lands in the catch block.
          if(pdfServerPath.endsWith(".zip")){
        	  String[] path = pdfServerPath.split("/");
        	  fileName = path[path.length-1]; //Just to get exact fileName from server File URL
        	  pdfFile = new File(Constants.PDF_LOCAL_PATH+fileName);
        	 
        	  CustomPDFViewerActivity.LOG.debug("\nStart Downloading Zip....");
          }else if(pdfServerPath.endsWith(".pdf")){
        	  CustomPDFViewerActivity.LOG.debug("\nStart Downloading PDF....");
        	  pdfFile = new File(Constants.PDF_LOCAL_PATH+pdfInfo.getName()+pdfInfo.getProductId()+".pdf");
          }
          
          Log.d(TAG, "Server Path ::: "+pdfServerPath);
          Log.d(TAG, "Local Path ::: "+pdfFile.getPath());
          CustomPDFViewerActivity.LOG.debug("\nLazyListAdapter.....Server Path ::: "+pdfServerPath);
	      CustomPDFViewerActivity.LOG.debug("\nLazyListAdapter.....Local Path ::: "+pdfFile.getPath());
          output = new FileOutputStream(pdfFile); 
          byte data[] = new byte[1024];
          long total = 0;                                                                 
          while ((count = input.read(data)) != -1) {
              // total is a long, so total*100 does not overflow for large files; for example 3,072
              // of 12,288 bytes publishes 25.
              total += count;
              // publishing the progress....
              if (lenghtOfFile > 0) // else the server didn't say
                  publishProgress(""+(int)((total*100)/lenghtOfFile));
              
              output.write(data, 0, count); 
          } 
          // flushing output 
          output.flush(); 
          // closing streams 
          output.close(); 
          input.close();
      } catch (FileNotFoundException e) {
    	  	fileNotFound = true;
    	    Log.e("Error: ", e.getMessage(), e);
    	    CustomPDFViewerActivity.LOG.error("\nFileNotFoundException While Downloading file from server...");
      }
      catch (Exception e) { 
    	  CustomPDFViewerActivity.LOG.error("\nException While Downloading file from server...");
    	  Log.e("Error: ", e.getMessage(), e);
    	  fileNotFound = true; // failed like a missing file: nothing of it is kept
    	  if (pdfFile != null)
    		  pdfFile.delete();
      } finally {
    	  // Runs whether or not the copy finished; closeQuietly skips null streams and ignores
    	  // close errors, so closing again after a successful copy does no harm.
    	  IOUtils.closeQuietly(input, output);
      }
      return null; 
  }

  @Override
  protected void onProgressUpdate(String... progress) {
      // Runs on the UI thread with the percent string sent by publishProgress.
      pDialog.setProgress(Integer.parseInt(progress[0]));
  }

  @Override
  protected void onPostExecute(String file_url) { 
	  File check = null;
	  
	  String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
  	
  	// Fixed folder on external storage from which the zip is read and under which its contents are
  	// unpacked.
  	File file = new File(extStorageDirectory + "/" + "pdfReader" + "/" + "539e8bcabda6ea2ab87455995661a384" + "/"+"pdf");
 	
 		// Recomputed here because the .pdf path of doInBackground does not set fileName.
 		String[] path = pdfInfo.getPdfFileServerPath().split("/");
 		fileName = path[path.length-1]; //Just to get exact fileName from server File URL
 		
 	// Any successful download whose server name does not end in .pdf is handled as a zip; for
 	// example issue12.zip unpacks into pdf/issue12/, and the PDF is then expected at
 	// pdf/issue12/issue12.pdf.
 	if(!fileNotFound && fileName.endsWith(".pdf") == false){	
 		String contentFileName = fileName.replaceFirst("[.][^.]+$", "");//remove the extension from file name
 		 		
 		 check = new File(extStorageDirectory + "/" + "pdfReader" + "/" + "539e8bcabda6ea2ab87455995661a384" + "/" +"pdf" +"/"+contentFileName);
        if(!check.exists()){
           check.mkdirs(); // Folder will be created with fileName
        }        		 
        
        Decompress d = new Decompress(file.toString()+"/"+fileName, file.toString()+"/"+contentFileName+"/");//Extract ZipFiles to Folder(same as ZipFile name)
		d.unzip();
		
		// The zip is deleted after unpacking, leaving only the extracted folder.
		check = new File(file.toString()+"/"+fileName);
		check.delete();
			
			isFileDownloaded = true;
		
		pdfInfo.setAbsolutePath(extStorageDirectory + "/" + "pdfReader" + "/" + "539e8bcabda6ea2ab87455995661a384" + "/" +"pdf" +"/"+contentFileName+"/"+contentFileName+".pdf");
		pdfInfo.setIsZip(true);
		pdfInfo.setIsDownloaded();
		pdfInfo.setIsDownloaded(true);
		
		// An unencrypted extracted PDF is encrypted only if it exists, and only then is the item
		// flagged encrypted; the list is invalidated so the rows rebind.
		if(pdfInfo.isEncrypted() == false){
			File f = new File(extStorageDirectory + "/" + "pdfReader" + "/" + "539e8bcabda6ea2ab87455995661a384" + "/" +"pdf" +"/"+contentFileName+"/"+contentFileName+".pdf");
			if(f.exists()){
			CustomPDFViewerActivity.encryptFile(f, context);
		
			notifyDataSetInvalidated();
			pdfInfo.setEncrypted(true);
			}
        }
 	}
	else if(fileName.endsWith(".pdf") == true){
		
		// pdfFile is null when the download failed before the local file was chosen, and the
		// stored path is then left unchanged.
		if(pdfFile != null)
			pdfInfo.setAbsolutePath(pdfFile.getAbsolutePath());
		
		pdfInfo.setIsZip(false);
		pdfInfo.setIsDownloaded();
		
		if(pdfInfo.isEncrypted() == false){
			CustomPDFViewerActivity.encryptFile(pdfFile, context);
			pdfInfo.setEncrypted(true);
		}
		
	}
		
        // On failure only the error dialog is shown. On success the server's download count is
        // updated in the background and the rows redraw with View.
        if(fileNotFound) {
        	AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
			builder2.setMessage("Error occured while downloading magazine. Please try later.")
					.setTitle("File Not Found")
					.setCancelable(false)
					.setPositiveButton("ok",
							new DialogInterface.OnClickListener()
							{
								public void onClick(
										DialogInterface dialog,
										int id)
								{
									
								}
							});
			AlertDialog alert = builder2.create();
			alert.show();
        	
        } else {
        	new UpdateDownloadCount().execute(pdfInfo.getPdfFileServerPath());
            notifyDataSetChanged();
        }
	  // The progress dialog is dismissed last, after any error dialog has been shown.
	  pDialog.dismiss();
  }
}
    
    /**
     * Expects execute(File, PdfInfo, ViewHolder). It decrypts the file in the background through
     * CustomPDFViewerActivity.decryptFile, then opens MuPDFActivity on tempdecoded.pdf in the app
     * files dir. The stored file path and the optional landscape flag go along as extras.
     */
    public class showLoader extends AsyncTask<Object, Void, Void> {
		/**
		 * Created when the task is constructed, so the task must be built on the UI thread like
		 * every AsyncTask.
		 */
		ProgressDialog dialog = new ProgressDialog(context);
		 ViewHolder holder;
		 PdfInfo pdfInfo ;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Please Wait..");
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
			dialog.show();
		}
 
		@Override
		protected Void doInBackground(Object... params) {
			File f;
			 f = (File)params[0];
			pdfInfo = (PdfInfo)params[1];
			holder = (ViewHolder)params[2];
			CustomPDFViewerActivity.decryptFile(f,context);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			Uri uri = Uri.parse(context.getFilesDir() + "/tempdecoded.pdf");
			Intent intent = new Intent(context, MuPDFActivity.class);
			CustomPDFViewerActivity.LOG.debug("\nClicked View to View the PDF....");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("filePath", pdfInfo.getAbsolutePath());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(pdfInfo.getIsLandscape() != null){
				intent.putExtra("isLandscape",pdfInfo.getIsLandscape());
			}
			// pdfName drops the extension from the server file's last segment, for example
			// .../issue12.zip gives issue12; both statics are set before startActivity so the
			// viewer can read them.
			String[] pathServer = pdfInfo.getPdfFileServerPath().split("/");
			pdfName = pathServer[pathServer.length-1].replaceFirst("[.][^.]+$", "");
			MuPDFActivity.editionName = holder.pdfDate.getText().toString();
			context.startActivity(intent);
 
		}
	}
    
    public IabHelper getBillingHelper() {
		return billingHelper;
	}

	public void setBillingHelper(IabHelper billingHelper) {
		this.billingHelper = billingHelper;
	}

	
	public boolean isReadyToDelete() {
		return readyToDelete;
	}

	public void setReadyToDelete(boolean readyToDelete) {
		this.readyToDelete = readyToDelete;
	}
    
    /**
     * Replaces the adapter's contents, and a null list just empties it. With ArrayAdapter's
     * default notifyOnChange, the clear and each add notify the list.
     */
    public void refresh(ArrayList<PdfInfo> magazineCache) {
        clear();
        if(magazineCache != null)
        for (PdfInfo product : magazineCache) {
            add(product);
        }
    }
    
    /**
     * Rereads the guid so that one stored after construction is used, then reports one download of
     * the given server path. Any exception is printed and ignored.
     */
    public class UpdateDownloadCount extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... url) {
			try{
				guid = appPrefs.getAppPrefs().getString("guid", "");
				PdfServerRequest.updateDownloadCount(url[0],guid);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}
    	
    }
}
