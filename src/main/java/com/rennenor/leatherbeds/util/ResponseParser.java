package com.rennenor.leatherbeds.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.constants.Constants;
import com.rennenor.leatherbeds.model.Advertisement;
import com.rennenor.leatherbeds.model.PdfInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for parsing the server response of different api's.
 */
public class ResponseParser {
	private static final String	PRODUCT_DETAILS						= "productDetails";
	private static final String	PRODUCT_ID							= "productId";
	private static final String	PDF_SERVER_PATH						= "pdfFile";
	private static final String	PDF_THUMBNAIL_UPDATED_TIMESTAMP		= "imageUpdatedTimestamp";
	private static final String	PDF_UPDATED_TIMESTAMP				= "pdfUpdatedTimestamp";
	private static final String	PDF_SERVER_PRICE					= "price";
	/**
	 * This is name of node returned from server.
	 */
	private static final String	PDF_NAME							= "name";
	/**
	 * This is thumbnail node name returned from server.
	 */
	private static final String	PDF_IMAGE							= "image";

	/**
	 * This is identifier node name returned from server.
	 */
	private static final String	IDENTIFIER							= "identifier";

	/**
	 * This is last updated date node name.
	 */
	private static final String	PDF_MODIFIED_DATE					= "modified";

	/**
	 * This is Background color node name.
	 */
	private static final String	IMAGE_BACKGROUND					= "bgColor";

	/**
	 * Node name for is Landscape.
	 */
	private static final String	IS_LANDSCAPE						= "isLandscape";

	/**
	 * Advertisement array node name.
	 */
	private final static String	ADVERTISEMENT						= "advertisement";

	/**
	 * Advertisement Array node name for image.
	 */
	private static final String	IMAGE_NAME							= "image";

	/**
	 * Advertisement URL.
	 */
	private static final String	IMAGE_URL							= "link";

	/**
	 * Advertisement type.
	 */
	private static final String	IMAGE_TYPE							= "type";

	/**
	 * Advertisement modified.
	 */
	private static final String	IMAGE_TIMESTAMP						= "modified";

	/**
	 * Node for advertisement ID.
	 */
	private static final String	IMAGE_ID							= "advertisementId";

	private static final String	TAG									= "ResponseParser";

	/**
	 * Previous Information about pdf.
	 */
	private static ArrayList<PdfInfo>		timeStampPdfCache				= new ArrayList<PdfInfo>();
	/**
	 * Previous Information about pdf for tab.
	 */
	private static ArrayList<PdfInfo[]>		timeStampPdfCacheTab			= new ArrayList<PdfInfo[]>();

	/**
	 * This is instance of one app preference class.
	 */
	private static OneComAppPrefs			appPrefs						= OneComAppPrefs.getSingleInstance();

	/**
	 * This is instance of the offline data manager.
	 */
	private static OnecomsOfflineDataManager	offlineDataManager			= OnecomsOfflineDataManager
																				.getSingleInstance();

	/**
	 * This method extracts the information of products from the products list api's response.
	 * @param productListResponse The products list response.
	 * @param context The context.
	 * @return An array list containing the product details.
	 */
	public static ArrayList<PdfInfo> parseProductsListResponse(
			final String productListResponse, final Context context) {
		Log.d("Parsing ProductList Response", "");
		CustomPDFViewerActivity.LOG.debug("Parsing ProductList Response");
		JSONObject jsonServerResponse = null;
		JSONArray productDetailsArray = null;
		JSONObject pdfInfo = null;
		PdfInfo pdfObject = null;
		ArrayList<PdfInfo> productList = new ArrayList<PdfInfo>();
		try {
			// Every field is read with getString, so one product missing any field throws and the
			// whole response falls back to the offline copy.
			jsonServerResponse = new JSONObject(productListResponse);
			productDetailsArray = new JSONArray(
					jsonServerResponse.getString(PRODUCT_DETAILS));
			for (int index = 0; index < productDetailsArray.length(); index++) {
				pdfInfo = productDetailsArray.getJSONObject(index);
				pdfObject = new PdfInfo(
						pdfInfo.getString(PRODUCT_ID),
						pdfInfo.getString(PDF_NAME),
						pdfInfo.getString(IDENTIFIER),
						pdfInfo.getString(PDF_MODIFIED_DATE),
						pdfInfo.getString(PDF_SERVER_PATH),
						pdfInfo.getString(PDF_SERVER_PRICE),
						pdfInfo.getString(IS_LANDSCAPE),
						pdfInfo.getString(PDF_UPDATED_TIMESTAMP),
						pdfInfo.getString(PDF_THUMBNAIL_UPDATED_TIMESTAMP));

				productList.add(pdfObject);
				System.out.println("Timestamp" + pdfObject.getPdfTimestamp());
			}
			// Deleting from chache manager if timestamp does not match
			if (timeStampPdfCache != null && timeStampPdfCache.size() > 0) {
				// Entries are matched by position, so the cleanup only runs when the new list has
				// as many products as the cached one; otherwise the cache is just replaced below.
				if (productList.size() == timeStampPdfCache.size()) {
					for (int temp = 0; temp < timeStampPdfCache.size(); temp++) {
						// A product whose id stays the same but whose pdf timestamp changed has
						// its file or unzipped folder removed and is marked as not downloaded.
						if (!productList.get(temp).getPdfTimestamp()
								.equals(timeStampPdfCache.get(temp).getPdfTimestamp())) {
							if (productList.get(temp).getProductId()
									.equals(timeStampPdfCache.get(temp).getProductId())) {
								CustomPDFViewerActivity.LOG
										.debug("ResponseParser....If old timestamp is different");
								timeStampPdfCache.get(temp).setPdfTimestamp(
										productList.get(temp).getPdfTimestamp());
								// The path to remove comes from the cached entry, the one kept
								// from the previous call.
								String path = timeStampPdfCache.get(temp).getZipPath();
								if (path != null) {
									File file = new File(path);

									Log.d("File path to save ::: ", path + " ::::: File exists ::: "
													+ file.exists());
									CustomPDFViewerActivity.LOG.debug("File path to save ::: ", path + " ::::: File exists ::: "
													+ file.exists());
									if (file.exists()) {

										if (file.isDirectory()) {
											CustomPDFViewerActivity.LOG
													.debug("Deleting Zip when Timestamp Does not match");
											deleteDirectory(file);
											productList.get(temp).setIsDownloaded(false);
										} else {
											if (file.delete()) {
												CustomPDFViewerActivity.LOG
														.debug("Deleting PDF when Timestamp Does not match");
												productList.get(temp).setIsDownloaded(false);
											}
										}

									}
								}
							}
						}
					}

				}
				// The new list becomes the reference for the next call. It is swapped in here only
				// when a cache already existed; the first call is seeded further down.
				timeStampPdfCache = productList;
			}
			// Writing data as offline for phone layout
			if (productList != null && productList.size() > 0)
				offlineDataManager.saveDataAsOfflineForPhone(productList);

			// On the first successful parse there is nothing to compare with yet, so the list only
			// seeds the cache.
			if (timeStampPdfCache.size() == 0) {
				timeStampPdfCache = productList;
			}
			// Setting the last guid for the products list api
			SharedPreferences.Editor prefsEditor = appPrefs.getAppPrefs().edit();
			// The guid is read last. A response without it throws here after the offline data and
			// the cache were already updated, and the caller then gets the offline copy.
			prefsEditor.putString("guid", jsonServerResponse.getString("guid"))
					.commit();

		} catch (JSONException jsonException) {
			Log.e(TAG,
					"getProductsList :: Error while parsing product list in response : ",
					jsonException);
			CustomPDFViewerActivity.LOG.error("getProductsList :: Error while parsing product list in response : ",
					jsonException);
			productList = new ArrayList<PdfInfo>(); // no partial list: the offline copy is read below
		}

		// If for some reason no products are downloaded from the server, get
		// them from offline data on phone.
		if (productList.size() == 0) {
			productList = offlineDataManager.getOfflineDataForPhone();
		}
		Log.d(TAG, "Done Parsing response");
		CustomPDFViewerActivity.LOG.debug("ResponseParser....Done Parsing response");
		return productList;
	}

	/**
	 * This method extracts the information of advertisement images from the
	 * advertisement list api's response.
	 * @param advertisementListResponse The advertisement list response.
	 * @param context The context.
	 * @return An array list containing the advertisement details.
	 */
	public static ArrayList<Advertisement> parseAdvertisementImagesResponse(
			String advertisementListResponse, Context context) {
		JSONObject jsonServerResponse;
		JSONArray advertisementListArray = null;
		JSONObject advertisementObject;
		Advertisement advertisement;
		ArrayList<Advertisement> advertisementList = new ArrayList<Advertisement>();

		try {
			CustomPDFViewerActivity.LOG
					.debug("Response Parser....Start Parsing Advertisement Images");
			jsonServerResponse = new JSONObject(advertisementListResponse);
			if (null != jsonServerResponse) {
				advertisementListArray = new JSONArray(
						jsonServerResponse.getString(ADVERTISEMENT));

				for (int index = 0; index < advertisementListArray.length(); index++) {
					advertisementObject = advertisementListArray
							.getJSONObject(index);
					advertisement = new Advertisement(
							advertisementObject.getString(IMAGE_NAME),
							advertisementObject.getString(IMAGE_URL),
							advertisementObject.getString(IMAGE_TYPE),
							advertisementObject.getString(IMAGE_TIMESTAMP),
							advertisementObject.getString(IMAGE_BACKGROUND),
							advertisementObject.getString(IMAGE_ID));

					advertisementList.add(advertisement);
				}
				SharedPreferences.Editor prefsEditor = appPrefs.getAppPrefs().edit();
				prefsEditor.putString("guid",
						jsonServerResponse.getString("guid")).commit();

			}

		} catch (JSONException jsonException) {
			Log.e(TAG,
					"getProductsList :: Error while parsing product list in response : ",
					jsonException);
			CustomPDFViewerActivity.LOG.debug("getProductsList :: Error while parsing product list in response : ",
					jsonException);
			return advertisementList; // an unreadable answer lists nothing: the images stay
		}
		// If there are no advertisements, clear the advertisement image folders
		if (advertisementList.size() == 0) {
			File scrolling_image = new File(Constants.SCROLLING_IMAGE_PATH);
			if (!scrolling_image.exists()) {
				scrolling_image.mkdirs();
			} else {
				if (scrolling_image.isDirectory()) {
					String[] files = scrolling_image.list();
					for (String file : files) {
						new File(scrolling_image, file).delete();
					}
				}
			}

			File big_image_dir = new File(Constants.BIG_IMAGE_PATH);
			if (!big_image_dir.exists()) {
				big_image_dir.mkdirs();
			} else {
				if (big_image_dir.isDirectory()) {
					String[] files = big_image_dir.list();
					for (String file : files) {
						new File(big_image_dir, file).delete();
					}
				}
			}
		}
		CustomPDFViewerActivity.LOG
				.debug("Response Parser....Done Parsing Advertisement Images");
		return advertisementList;

	}

	/**
	 * This method extracts the information of products from the products list api's response.
	 * @param productListResponse The products list response.
	 * @param context The context.
	 * @return An array list containing the product details.
	 */
	public static ArrayList<PdfInfo[]> parseProductsListResponseForTab(
			final String productListResponse, final Context context) {
		JSONObject jsonServerResponse = null;
		JSONArray productDetailsArray = null;
		JSONObject pdfInfo = null;
		PdfInfo pdfObject[] = new PdfInfo[2];
		ArrayList<PdfInfo[]> productList = new ArrayList<PdfInfo[]>();
		Log.d("Parsing ProductList Response", "");

		CustomPDFViewerActivity.LOG
				.debug("ResponseParser....Parsing productListResponse for tab....");
		// Writing data as offline for tab layout
		if (productList != null && productList.size() > 0)
			offlineDataManager.saveDataAsOfflineForTab(productList);

		try {
			jsonServerResponse = new JSONObject(productListResponse);
			productDetailsArray = new JSONArray(
					jsonServerResponse.getString(PRODUCT_DETAILS));
			for (int index = 0; index < productDetailsArray.length(); index++) {

				pdfInfo = productDetailsArray.getJSONObject(index);

				// Products fill rows of two by index parity. With 5 products the rows are [0,1],
				// [2,3] and [4, null], so slot 0 of every row is always set and only the last row
				// of an odd count has an empty slot 1.
				pdfObject[index % 2] = new PdfInfo(
						pdfInfo.getString(PRODUCT_ID),
						pdfInfo.getString(PDF_NAME),
						pdfInfo.getString(IDENTIFIER),
						pdfInfo.getString(PDF_MODIFIED_DATE),
						pdfInfo.getString(PDF_SERVER_PATH),
						pdfInfo.getString(PDF_SERVER_PRICE),
						pdfInfo.getString(IS_LANDSCAPE),
						pdfInfo.getString(PDF_UPDATED_TIMESTAMP),
						pdfInfo.getString(PDF_THUMBNAIL_UPDATED_TIMESTAMP));

				// Two products per row; the last row may hold only one
				if (index % 2 == 1 || index == productDetailsArray.length() - 1) {
					productList.add(pdfObject);
					// A fresh array after each stored row keeps the next row from overwriting the
					// one just added.
					pdfObject = new PdfInfo[2];
					pdfObject[0] = null;
					pdfObject[1] = null;
				}
			}
			// Deleting from chache manager if timestamp does not match
			if (timeStampPdfCacheTab != null && timeStampPdfCacheTab.size() > 0) {
				for (int temp = 0; temp < timeStampPdfCacheTab.size(); temp++) {
					// Same positional rule as the phone list: rows are compared only when both
					// lists hold the same number of rows.
					if (productList.size() == timeStampPdfCacheTab.size()) {

						PdfInfo[] chacheManagerTemp = timeStampPdfCacheTab
								.get(temp);
						PdfInfo[] pdfObjectTemp = productList.get(temp);

						if (chacheManagerTemp != null) {
							// The zip flag of the cached row is carried over to the new row, since
							// the response fields read above do not include it.
							if (chacheManagerTemp[0].getIsZip())
							{
								pdfObjectTemp[0].setIsZip(true);
								pdfObjectTemp[0].setIsDownloaded();
							}
							else
							{
								pdfObjectTemp[0].setIsZip(false);
								pdfObjectTemp[0].setIsDownloaded();
							}
							if (!chacheManagerTemp[0].getPdfTimestamp().equals(pdfObjectTemp[0].getPdfTimestamp())) {
								if (chacheManagerTemp[0].getProductId().equals(pdfObjectTemp[0].getProductId())) {
									chacheManagerTemp[0].setPdfTimestamp(pdfObjectTemp[0].getPdfTimestamp());
									// Unlike the phone list, the path to remove comes from the new
									// entry.
									String path = pdfObjectTemp[0].getAbsolutePath();
									if (path != null) {
										File file = new File(path);
										Log.d("File path to save ::: ", path + " ::::: File exists ::: " + file.exists());
										CustomPDFViewerActivity.LOG.debug("ResponseParser....File path to save ::: "
														, path + " ::::: File exists ::: " + file.exists());
										if (file.exists()) {
											if (file.isDirectory()) {
												CustomPDFViewerActivity.LOG
														.debug("Deleting Zip when Timestamp Does not match for col one for tab");
												deleteDirectory(file);
												pdfObjectTemp[0].setIsDownloaded(false);
											} else {
												if (file.delete()) {
													CustomPDFViewerActivity.LOG
															.debug("Deleting pdf when Timestamp Does not match for col one for tab");
													pdfObjectTemp[0].setIsDownloaded(false);
												}
											}

										}
									}
								}
							}
						}

						// Slot 1 is empty in the last row of an odd count, so the second column is
						// handled only when both rows have it.
						if (chacheManagerTemp[1] != null && pdfObjectTemp[1] != null) {
							if (chacheManagerTemp[1].getIsZip())
							{
								pdfObjectTemp[1].setIsZip(true);
								pdfObjectTemp[1].setIsDownloaded();
							}
							else
							{
								pdfObjectTemp[1].setIsZip(false);
								pdfObjectTemp[1].setIsDownloaded();
							}
							if (!chacheManagerTemp[1].getPdfTimestamp().equals(pdfObjectTemp[1].getPdfTimestamp())) {
								if (chacheManagerTemp[1].getProductId().equals(pdfObjectTemp[1].getProductId())) {
									chacheManagerTemp[1].setPdfTimestamp(pdfObjectTemp[1].getPdfTimestamp());
									String path = pdfObjectTemp[1].getAbsolutePath();
									if (path != null) {
										File file = new File(path);

										Log.d("File path to save ::: ", path
														+ " ::::: File exists ::: "
														+ file.exists());
										CustomPDFViewerActivity.LOG
												.debug("ResponseParser....File path to save ::: ",
														path
																+ " ::::: File exists ::: "
																+ file.exists());
										if (file.exists()) {

											if (file.isDirectory()) {
												deleteDirectory(file);
												CustomPDFViewerActivity.LOG
														.debug("Deleting Zip when Timestamp Does not match for col two for tab");
												pdfObjectTemp[1]
														.setIsDownloaded(false);
											} else {
												if (file.delete()) {
													CustomPDFViewerActivity.LOG
															.debug("Deleting pdf when Timestamp Does not match for col two for tab");
													pdfObjectTemp[1]
															.setIsDownloaded(false);
												}
											}

										}
									}
								}
							}
						}
					}
				}
				// Swapped in only when a cache existed; the first call is seeded below.
				timeStampPdfCacheTab = productList;
			}

			// Writing data as offline for tab layout
			if (productList != null && productList.size() > 0)
				offlineDataManager.saveDataAsOfflineForTab(productList);

			if (timeStampPdfCacheTab.size() == 0) {
				timeStampPdfCacheTab = productList;
			}
			// Setting the last guid for the products list api
			SharedPreferences.Editor prefsEditor = appPrefs.getAppPrefs().edit();
			prefsEditor.putString("guid", jsonServerResponse.getString("guid")).commit();

		} catch (JSONException jsonException) {
			Log.e(TAG,
					"getProductsList :: Error while parsing prodict list in response : ",
					jsonException);
			CustomPDFViewerActivity.LOG
					.error("getProductsList :: Error while parsing prodict list in response : ",
							jsonException);
			productList = new ArrayList<PdfInfo[]>(); // no partial list: the offline copy is read below
		}

		// If for some reason no products are downloaded from the server, get
		// them from offline data for tab.
		if (productList.size() == 0) {
			productList = offlineDataManager.getOfflineDataForTab();
		}

		Log.d("Done Parsing ProductList Response", "");
		CustomPDFViewerActivity.LOG.debug("Done Parsing ProductList Response");
		return productList;

	}

	/**
	 * parse and sets the image response.
	 *
	 * @param imageResponse the image response
	 * @param pdfInfo the pdf info
	 */
	public static void parseAndSetImageResponse(final String imageResponse,
			final PdfInfo pdfInfo) {
		JSONObject jsonServerResponse = null;
		try {
			jsonServerResponse = new JSONObject(imageResponse);
			// On a parse failure the pdf info is left as it was and the error is only logged.
			pdfInfo.setImageString(jsonServerResponse.getString(PDF_IMAGE));
		} catch (JSONException jsonException) {
			Log.e(TAG,"getProductsList :: Error while parsing prodict list in response : ",
							jsonException);
		}

	}

	/**
	 * parses the authenticate user response.
	 * @param authenticateUserResponse the authenticate user response.
	 * @return true if the user id was read and stored, false otherwise.
	 */
	public static boolean parseAuthenticateUserResponse(
			final String authenticateUserResponse) {
		try {
			Log.d(TAG, "In parseAuthenticateUserResponse(....)");
			CustomPDFViewerActivity.LOG.debug(TAG, "In parseAuthenticateUserResponse(....)");
			// Any failure, including a missing userId or a null response, returns false before
			// anything is stored. On success the user id and the login flag are committed
			// together.
			final JSONObject object = new JSONObject(authenticateUserResponse);
			final String userId = object.getString("userId");
			SharedPreferences.Editor editor = appPrefs.getAppPrefs().edit();
			editor.putString("userId", userId);
			editor.putBoolean("isLoggedIn", true);
			editor.commit();
			Log.d(TAG, "Out parseAuthenticateUserResponse(....)");
			CustomPDFViewerActivity.LOG.debug(TAG, "Out parseAuthenticateUserResponse(....)");

		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Deletes a directory tree depth first, because a directory can only be removed once it is
	 * empty. A path that is not a directory is left alone.
	 */
	public static void deleteDirectory(final File path) {
		CustomPDFViewerActivity.LOG
				.debug("In Delete directoy to delete Zip directory...");
		if (path.isDirectory()) {
			String files[] = path.list();
			for (int i = 0; i < files.length; i++) {
				File ff = new File(path, files[i]);
				if (ff.isDirectory()) {

					deleteDirectory(ff);
					ff.delete();

				} else {
					ff.delete();
				}
			}

			// The directory itself goes last, after all of its contents.
			path.delete();

		}
	}

}
