/*
 * Deletes a downloaded edition from the bookshelf when its delete button is tapped. Online, it
 * removes the edition's files at PdfInfo.getZipPath, marks the edition not downloaded, resets the
 * row and the adapter's delete mode, and starts a DeleteProductRunnable thread. Offline, it only
 * queues the edition in LazyListAdapter.isDelete.
 */
package com.rennenor.leatherbeds.util;

import android.util.Log;
import android.view.View;

import com.rennenor.leatherbeds.AppDelegate;
import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.model.PdfInfo;

import java.io.File;

class DeleteClickListener implements View.OnClickListener {
	PdfInfo pdfDetails;
	final LazyListAdapter adapter;
	private final PdfInfo pdfInfo;
	private final LazyListAdapter.ViewHolder holder;
	
DeleteClickListener(final LazyListAdapter adapter, PdfInfo pdfData,	final LazyListAdapter.ViewHolder holder) {
		this.adapter = adapter;
		this.pdfInfo =pdfData;
		this.holder = holder;
		// pdfDetails and pdfInfo hold the same PdfInfo object.
		pdfDetails = pdfInfo;
	}

	@Override
	public void onClick(View v) {
		if (((AppDelegate) adapter.context.getApplicationContext()).isNetworkAvailable(adapter.context)) {
		String filePath = pdfDetails.getZipPath();
		File f = new File(filePath);
		Log.d("File path to save ::: ",filePath	+" ::::: File exists ::: "+f.exists());
		CustomPDFViewerActivity.LOG.debug( "File path to save ::: ",filePath+ " ::::: File exists ::: "+f.exists());
		if (f.exists()) {

			// A zip edition's path is its unpacked folder, removed recursively; a PDF edition's
			// path is the file itself.
			if (f.isDirectory()) {
				
				CustomPDFViewerActivity.LOG.debug(pdfDetails.getName()+ "Zip is deleteed in Delete Call.");
				ResponseParser.deleteDirectory(f);
				adapter.setBtnDetails(holder, pdfInfo);
				pdfDetails.setIsDownloaded(false);
				adapter.setReadyToDelete(false);
				new Thread(new DeleteProductRunnable(this)).start();
				adapter.notifyDataSetChanged();
				adapter.pdfViewerActivity.changeDeleteButtonBackGround();
				

			} else {
				

				// Here the row and state change only when delete returns true; a failed delete
				// leaves the edition shown as downloaded.
				if (f.delete()) {

					CustomPDFViewerActivity.LOG.debug(pdfDetails.getName()+"PDF is deleted in Delete Call.");
					adapter.setBtnDetails(holder, pdfInfo);
					pdfDetails.setIsDownloaded(false);
					adapter.setReadyToDelete(false);
					new Thread(new DeleteProductRunnable(this)).start();
					adapter.notifyDataSetChanged();
					adapter.pdfViewerActivity.changeDeleteButtonBackGround();
					
				}

			}

		}
		
		}else{
			 // The isDelete flag keeps repeated offline taps from adding the same edition to the
			 // queue twice.
			 if(!pdfInfo.getIsDelete()){
			pdfInfo.setIsDelete(true);
			LazyListAdapter.isDelete.add(pdfInfo);
			}
		}

	}
}
