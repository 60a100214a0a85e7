/*
 * Shows at most one full-screen advertisement at a time, in a dialog over the given activity, on
 * the advertisement's background colour. displayFullScreenAdvertisement clears
 * CustomPDFViewerActivity.isFullAdd, returns at once while isFullScreen is set, and otherwise
 * shows the first type "2" advertisement whose image file exists.
 */
package com.rennenor.leatherbeds.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.model.Advertisement;

import java.io.File;

/**
 * Shows the server's full-screen advertisement over the screen the user comes back to.
 */
public class FullScreenDialog {

	/** A full-screen advertisement, or the page it opened, is showing. */
	public static boolean isFullScreen = false;

	public static void displayFullScreenAdvertisement(final Activity activity) {
		CustomPDFViewerActivity.isFullAdd = false;
		if (isFullScreen) {
			return;
		}
		for (final Advertisement advertisement : CustomPDFViewerActivity.advertisements) {
			File image = CustomPDFViewerActivity.getAdvertisementImage(advertisement);
			// Banners and advertisements whose image has not been downloaded are skipped, so the
			// loop may show nothing and leave isFullScreen false.
			if (!"2".equals(advertisement.getType()) || !image.exists()) {
				continue;
			}
			CustomPDFViewerActivity.LOG.debug("FullScreenDialog....showing advertisement " + advertisement.getAdvertisementId());
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.fullscreendialog);
			dialog.findViewById(R.id.relative).setBackgroundColor(Color.parseColor(advertisement.getBgColor()));
			ImageView advertView = (ImageView) dialog.findViewById(R.id.fullscreen);
			advertView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
			advertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss does not run the cancel listener, so isFullScreen stays true while
					// the opened advertisement is showing.
					dialog.dismiss();
					CustomPDFViewerActivity.openAdvertisement(activity, advertisement);
				}
			});
			dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel runs the cancel listener below, which clears isFullScreen so a later
					// call can show an advertisement again.
					dialog.cancel();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					isFullScreen = false;
				}
			});
			// Set before the dialog shows, so a second call while it is up returns at the
			// isFullScreen check.
			isFullScreen = true;
			dialog.show();
			return;
		}
	}
}
