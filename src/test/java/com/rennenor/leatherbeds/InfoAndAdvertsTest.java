/*
 * Covers the instructions and more-info pages, the advert banner and the full-screen advert.
 * open() clicks a button, drops started intents until one for the wanted screen, and returns its
 * controller so a test can pause and resume that screen. The instructions test calls the page's
 * JavaScript interface itself and checks the zipped log and the share chooser; the more-info test
 * checks how the page's web client treats mailto and http links. The advert tests check the saved
 * images, banner clicks counted by the server, and the full-screen advert shown on resume, or
 * nothing at all when the server offers no adverts.
 */
package com.rennenor.leatherbeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.activity.InstructionsScreen;
import com.rennenor.leatherbeds.activity.MoreInfo;
import com.rennenor.leatherbeds.activity.WebViewActivity;
import com.rennenor.leatherbeds.constants.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class InfoAndAdvertsTest extends AppTestCase {

	private static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Intents started before the wanted screen, such as data capture on a first showing, are
		// taken off the queue and dropped.
		while (!screen.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@Test
	public void instructionsSendTheLogs() throws Exception {
		CustomPDFViewerActivity bookshelf = startApp();
		InstructionsScreen instructions = open(bookshelf, R.id.instructionsButton, InstructionsScreen.class).get();
		WebView page = (WebView) instructions.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Instructions.html", shadowOf(page).getLastLoadedUrl());
		// The page is checked to call AndroidFunction.sendLogs(); Robolectric's WebView runs no
		// JavaScript, so the test calls the registered interface directly.
		assertTrue(IOUtils.toString(instructions.getAssets().open("Instructions.html"), "UTF-8").contains("AndroidFunction.sendLogs()"));

		((InstructionsScreen.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction")).sendLogs();

		// sendLogs zips the log into Logs.zip in the pdfreader folder, with one Logs.log entry
		// holding the bookshelf's log line.
		File zip = new File(STORAGE, "pdfreader/539e8bcabda6ea2ab87455995661a384/Logs.zip");
		ZipInputStream logs = new ZipInputStream(new FileInputStream(zip));
		assertEquals("Logs.log", logs.getNextEntry().getName());
		assertTrue(IOUtils.toString(logs, "UTF-8").contains("Enter in bookshelf"));
		// It then offers the zip through a chooser wrapping an ACTION_SEND intent.
		Intent chooser = shadowOf(instructions).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void moreInfoShowsItsPageAndMailsFromIt() {
		MoreInfo moreInfo = open(startApp(), R.id.imageButton1, MoreInfo.class).get();
		WebView page = (WebView) moreInfo.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/MoreInfo.html", shadowOf(page).getLastLoadedUrl());

		// A mailto link starts an ACTION_SENDTO intent; an http link loads in the same page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:subscriptions@publisher.example");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(moreInfo).getNextStartedActivity().getAction());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/");
		assertEquals("http://www.example.com/", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void advertsShowInTheBannerAndFullScreenAndCountTheirClicks() {
		CustomPDFViewerActivity bookshelf = startApp();
		ViewFlipper banner = (ViewFlipper) bookshelf.findViewById(R.id.smallAddView);
		// The banner gets one child once the advert is loaded; both advert images are saved under
		// their folders.
		waitUntil(() -> banner.getChildCount() == 1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(new File(Constants.SCROLLING_IMAGE_PATH, "banner.png").exists());
		assertTrue(new File(Constants.BIG_IMAGE_PATH, "fullscreen.png").exists());

		// Clicking the banner opens WebViewActivity with advert id 1 and its link; the server
		// counts the click in the background.
		banner.getChildAt(0).performClick();
		Intent link = shadowOf(bookshelf).getNextStartedActivity();
		while (!WebViewActivity.class.getName().equals(link.getComponent().getClassName())) {
			link = shadowOf(bookshelf).getNextStartedActivity();
		}
		assertEquals("1", link.getStringExtra("id"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		assertEquals("http://www.example.com/", shadowOf((WebView) web.findViewById(R.id.view)).getLastLoadedUrl());
		waitUntil(() -> server.clickCount("1") == 1);

		// coming back to a screen shows the full-screen advert once
		ActivityController<MoreInfo> moreInfo = open(bookshelf, R.id.imageButton1, MoreInfo.class);
		// Opening the screen shows no advert; only the pause and resume do.
		assertNull(ShadowDialog.getLatestDialog());
		moreInfo.pause().resume();
		Dialog advert = ShadowDialog.getLatestDialog();
		assertTrue(advert.isShowing());
		// Showing the full-screen advert leaves isFullAdd false.
		assertFalse(CustomPDFViewerActivity.isFullAdd);
		// Clicking the advert closes it and starts the page for advert id 2.
		advert.findViewById(R.id.fullscreen).performClick();
		assertFalse(advert.isShowing());
		assertEquals("2", shadowOf(moreInfo.get()).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void withoutAdvertsNothingShows() throws Exception {
		// An old image in the full-screen folder that the start must remove when the server has no
		// adverts.
		new File(Constants.BIG_IMAGE_PATH).mkdirs();
		new File(Constants.BIG_IMAGE_PATH, "old.png").createNewFile();
		server.setAdverts(false);
		CustomPDFViewerActivity bookshelf = startApp();

		assertEquals(0, new File(Constants.BIG_IMAGE_PATH).list().length);
		assertEquals(View.GONE, bookshelf.findViewById(R.id.smallAddView).getVisibility());
		// Without adverts, resuming a screen shows no dialog.
		open(bookshelf, R.id.imageButton1, MoreInfo.class).pause().resume();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
