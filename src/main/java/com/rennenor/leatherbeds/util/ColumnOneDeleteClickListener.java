/*
 * Handles a tap on the delete control in the first column of a list row, whose edition sits at
 * index 0 of the row's array. Online, it removes the downloaded copy from disk, resets the row's
 * buttons and flags, refreshes the list and asks the server on a background thread to delete the
 * product. Offline, it only queues the edition in the adapter's static isDeleteTab list. A missing
 * file changes nothing.
 */
package com.rennenor.leatherbeds.util;

import android.util.Log;
import android.view.View;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.model.PdfInfo;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

class ColumnOneDeleteClickListener implements View.OnClickListener {
	/**
	 * Slot 0 of the row array, taken once at construction; the code below uses it and pdfInfo[0]
	 * interchangeably.
	 */
	PdfInfo pdfDetails;
	final LazyListAdapterForTab tab;
	private final PdfInfo[] pdfInfo;
	private final LazyListAdapterForTab.ViewHolder holder;
	
ColumnOneDeleteClickListener(final LazyListAdapterForTab tab, PdfInfo[] pdfData,	final LazyListAdapterForTab.ViewHolder holder) {
		this.tab = tab;
		this.pdfInfo =pdfData;
		this.holder = holder;
		pdfDetails = pdfInfo[0];
	}

	@Override
	public void onClick(View v) {
		if (((AppDelegate) tab.context.getApplicationContext()).isNetworkAvailable(tab.context)) {
		String filePath = pdfDetails.getZipPath();
		File f = new File(filePath);
		Log.d("File path to save ::: ",filePath	+" ::::: File exists ::: "+f.exists());
		CustomPDFViewerActivity.LOG.debug("LazyListAdapterforTab......File path to save ::: ",filePath+ " ::::: File exists ::: "+f.exists());
		if (f.exists()) {
			
			
			// An unpacked zip is a directory and needs a recursive delete, because File.delete
			// fails on a non-empty directory.
			if (f.isDirectory()) {
				
				CustomPDFViewerActivity.LOG.debug("\nLazyListAdapterForTab for ColOne...."+pdfDetails.getName()+ "Zip is deleteed in Delete Call.");
				ResponseParser.deleteDirectory(f);
				
				// Any exception in these UI steps is printed and swallowed, and the steps after
				// the failing one are skipped.
				try {
					tab.setBtnDetails(holder.colOneDeleteImg, holder.colOneViewDownloadBtn, pdfInfo[0]);
				pdfDetails.setIsDownloaded(false);
				tab.setReadyToDelete(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// ClientProtocolException is an IOException subclass caught first, so only
						// other I/O failures queue the edition for a later delete.
						try {
							
							PdfServerRequest.deleteProduct(tab.guid,pdfDetails.getProductId());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							pdfDetails.setIsDelete(true); // the bookshelf tells the server when it next loads
							LazyListAdapterForTab.isDeleteTab.add(pdfDetails);
						}
					}
				}).start();
				tab.notifyDataSetChanged();
				tab.pdfViewerActivity.changeDeleteButtonBackGround();
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			} else {
				

				// A plain file is reset and reported to the server only when its delete succeeds;
				// a failed delete leaves the row unchanged.
				if (f.delete()) {
					try {
				CustomPDFViewerActivity.LOG.debug("\nLazyListAdapterForTab for ColOne...."+pdfDetails.getName()+"PDF is deleteed in Delete Call.");
				tab.setBtnDetails(holder.colOneDeleteImg, holder.colOneViewDownloadBtn, pdfInfo[0]);
				pdfDetails.setIsDownloaded(false);
				tab.setReadyToDelete(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							PdfServerRequest.deleteProduct(tab.guid,pdfDetails.getProductId());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							pdfDetails.setIsDelete(true); // the bookshelf tells the server when it next loads
							LazyListAdapterForTab.isDeleteTab.add(pdfDetails);
						}
					}
				}).start();
				tab.notifyDataSetChanged();
				tab.pdfViewerActivity.changeDeleteButtonBackGround();
					} catch (Exception e) {
						e.printStackTrace();
					}

			}

		}
		}
		}else{
			 // The flag check keeps repeated offline taps from adding the same edition to
			 // isDeleteTab twice.
			 if(!pdfInfo[0].getIsDelete()){
				pdfInfo[0].setIsDelete(true);
				LazyListAdapterForTab.isDeleteTab.add(pdfInfo[0]);
			 }
		}

	}
}
