/*
 * Deletes one product on the server off the UI thread, using the adapter guid and product id held
 * by a DeleteClickListener. On an I/O failure, it marks the item and queues it in
 * LazyListAdapter's static isDelete list instead.
 */
package com.rennenor.leatherbeds.util;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

class DeleteProductRunnable implements Runnable {
	final DeleteClickListener listener;

	DeleteProductRunnable(DeleteClickListener listener) {
		this.listener = listener;
	}

	public void run() {
		try {
			PdfServerRequest.deleteProduct(listener.adapter.guid, listener.pdfDetails.getProductId());

		} catch (ClientProtocolException e) {
			// ClientProtocolException subclasses IOException and is caught first, so a protocol
			// error is only logged and the item is never queued.
			e.printStackTrace();
			CustomPDFViewerActivity.LOG.error("LazyListAdapter....ClientProtocolException while deleting pdf");

		} catch (IOException e) {
			e.printStackTrace();
			CustomPDFViewerActivity.LOG.error("LazyListAdapter....IOException while deleting pdf");
			listener.pdfDetails.setIsDelete(true); // the bookshelf tells the server when it next loads
			LazyListAdapter.isDelete.add(listener.pdfDetails);
		}

	}

}
