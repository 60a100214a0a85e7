/*
 * Handles a tap on the delete control in the second column of a list row, acting on the edition at
 * index 1 of the row's array. With a network, it deletes the local copy, resets buttons and
 * download state, refreshes the list and starts a background server delete. Without a network, it
 * marks the edition for deletion and queues it in the shared isDeleteTab list.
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

class ColumnTwoDeleteClickListener implements View.OnClickListener {
	PdfInfo pdfDetails;
	final LazyListAdapterForTab tab;
	private final PdfInfo[] pdfInfo;
	private final LazyListAdapterForTab.ViewHolder holder;
	
ColumnTwoDeleteClickListener(final LazyListAdapterForTab tab, PdfInfo[] pdfData,	final LazyListAdapterForTab.ViewHolder holder) {
		this.tab = tab;
		this.pdfInfo =pdfData;
		this.holder = holder;
		// Slot 1 of the row array, fixed at construction; the column-two holder views are paired
		// with it below.
		pdfDetails = pdfInfo[1];
	}

	@Override
	public void onClick(View v) {
		if (((AppDelegate) tab.context.getApplicationContext()).isNetworkAvailable(tab.context)) {
		String filePath = pdfDetails.getZipPath();
		File f = new File(filePath);
		Log.d("File path to save ::: ",filePath	+" ::::: File exists ::: "+f.exists());
		CustomPDFViewerActivity.LOG.debug("File path to save ::: ",filePath+ " ::::: File exists ::: "+f.exists());
		if (f.exists()) {

			// A directory is an unpacked zip and is removed recursively; nothing here checks
			// whether that removal succeeded.
			if (f.isDirectory()) {
				
				CustomPDFViewerActivity.LOG.debug("\nLazyListAdapterForTab for ColTwo...."+pdfDetails.getName()+ "Zip is deleteed in Delete Call.");
				ResponseParser.deleteDirectory(f);
				
				// These updates have no surrounding try block, so an exception here propagates out
				// of onClick before the server request starts.
				tab.setBtnDetails(holder.colTwoDeleteImg, holder.colTwoViewDownloadBtn,pdfInfo[1]);
				pdfDetails.setIsDownloaded(false);
				tab.setReadyToDelete(false);
				tab.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Protocol errors are caught first and only printed; other I/O failures
						// mark the edition so it is queued for a later delete.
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
				tab.pdfViewerActivity.changeDeleteButtonBackGround();

			} else {
				

				// A single file only moves the row to the not-downloaded state when File.delete
				// returns true.
				if (f.delete()) {

					CustomPDFViewerActivity.LOG.debug("\nLazyListAdapterForTab for ColTwo...."+pdfDetails.getName()+ "Zip is deleteed in Delete Call.");
					tab.setBtnDetails(holder.colTwoDeleteImg, holder.colTwoViewDownloadBtn, pdfInfo[1]);
					pdfDetails.setIsDownloaded(false);
					tab.setReadyToDelete(false);
					tab.notifyDataSetChanged();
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
					tab.pdfViewerActivity.changeDeleteButtonBackGround();
					
				}

			}

		} 
		
		
		}else{
			
			 // The getIsDelete check prevents duplicate entries in isDeleteTab on repeated offline
			 // taps.
			 if(!pdfInfo[1].getIsDelete()){
					pdfInfo[1].setIsDelete(true);
					LazyListAdapterForTab.isDeleteTab.add(pdfInfo[1]);
				  }
				
		}

	}
}
