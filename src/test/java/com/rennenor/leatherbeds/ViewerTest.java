package com.rennenor.leatherbeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.PageView;
import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.activity.MuPDFActivity;
import com.rennenor.leatherbeds.activity.YoutubeViewerActivity;
import com.rennenor.leatherbeds.constants.Constants;
import com.rennenor.leatherbeds.model.PdfInfo;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** View an edition: the bookshelf's View button, showLoader, MuPDFActivity and the pages PageView draws. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTestCase {

	/**
	 * Prefixes for opened(): ACTION_VIEW followed by its url, or ACTION_SENDTO followed by a mail
	 * address.
	 */
	private static final String VIEW = Intent.ACTION_VIEW + " ", MAIL = Intent.ACTION_SENDTO + " mailto:";

	private static Button button(CustomPDFViewerActivity bookshelf, int position) {
		ListView list = (ListView) bookshelf.findViewById(R.id.list);
		return (Button) list.getAdapter().getView(position, null, list).findViewById(R.id.view_display);
	}

	/** Clicks the row's View and opens the viewer with the intent that showLoader starts. */
	private static MuPDFActivity view(CustomPDFViewerActivity bookshelf, int position) {
		// An array, so the lambda can hand back the intent it found.
		final Intent[] started = new Intent[1];
		button(bookshelf, position).performClick();
		// Intents the bookshelf queued earlier are read and dropped until the viewer's appears.
		waitUntil(() -> {
			Intent next = shadowOf(bookshelf).getNextStartedActivity();
			if (next != null && MuPDFActivity.class.getName().equals(next.getComponent().getClassName()))
				started[0] = next;
			return started[0] != null;
		});
		// The viewer is given the decrypted copy in files/tempdecoded.pdf.
		assertEquals(new File(bookshelf.getFilesDir(), "tempdecoded.pdf").getPath(), started[0].getData().getPath());
		return Robolectric.buildActivity(MuPDFActivity.class, started[0]).setup().get();
	}

	/** Draws the page view shown until its links are known (nothing draws on its own here) into picture[0]. */
	private static PageView draw(final Activity viewer, final Bitmap[] picture) {
		final PageView[] page = new PageView[1];
		waitUntil(() -> {
			page[0] = (PageView) ((ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0);
			// A width of 0 means layout hasn't run yet, and createBitmap throws for a zero size.
			if (page[0] == null || page[0].getWidth() == 0)
				return false;
			picture[0] = Bitmap.createBitmap(page[0].getWidth(), page[0].getHeight(), Bitmap.Config.ARGB_8888);
			page[0].draw(new Canvas(picture[0]));
			// The page is drawn on every pass, so the picture kept is the one drawn once links
			// were known.
			return page[0].allLinks != null && !page[0].allLinks.isEmpty();
		});
		return page[0];
	}

	// RRGGBB at a point given as shares of the picture's width and height
	private static String colour(Bitmap picture, double x, double y) {
		// & 0xffffff drops alpha. toHexString writes no leading zeros, so 0x00ff00 comes out as
		// "ff00".
		return Integer.toHexString(picture.getPixel((int) (x * picture.getWidth()), (int) (y * picture.getHeight())) & 0xffffff);
	}

	private static String text(Activity viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	private static void slide(Activity viewer, int index) {
		SeekBar slider = (SeekBar) viewer.findViewById(R.id.pageSlider);
		slider.setProgress(index);
		// The viewer acts when tracking stops, as at the end of a drag.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
	}

	/** Taps the page at (x, y) points, scale pixels a point, and returns the intent that this starts, if any. */
	private static Intent tap(Activity viewer, PageView page, float scale, int x, int y) {
		while (shadowOf(viewer).getNextStartedActivity() != null)
			; // what the bookshelf started before
		// Only ACTION_UP is sent. Points times scale give pixels: at scale 2, (210, 320) lands at
		// (420, 640).
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * scale, y * scale, 0));
		return shadowOf(viewer).getNextStartedActivity();
	}

	// what an opened link starts: the activity and its url, or the action and its data
	private static String opened(Intent opened) {
		// Activity intents show as component and url extra; others show as action and data.
		return opened == null ? null : opened.getComponent() != null
				? opened.getComponent().getClassName() + " " + opened.getStringExtra("url")
				: opened.getAction() + " " + opened.getDataString();
	}

	@Test
	public void downloadedEditionsOpenFromTheBookshelf() throws Exception {
		final CustomPDFViewerActivity bookshelf = startApp();
		// one at a time, as the download's dialog lets a reader do
		for (int position = 0; position < 2; position++) {
			final int row = position;
			button(bookshelf, row).performClick();
			waitUntil(() -> "View".equals(button(bookshelf, row).getText()));
		}

		// a page alone in portrait: its Box, Line and video links open (a page is 420 x 595 points)
		MuPDFActivity spring = view(bookshelf, 0);
		Bitmap[] picture = new Bitmap[1];
		PageView first = draw(spring, picture);
		// In portrait one 420-point page spans the view, so an 840-pixel view gives scale 2.
		float scale = first.getWidth() / 420f;
		assertEquals("March 2013", text(spring, R.id.docNameText));
		assertEquals("1 / 4", text(spring, R.id.pageNumber));
		// Pages are told apart by the colour near the top centre.
		assertEquals("e1f0e1", colour(picture[0], 0.5, 0.01));
		assertEquals(VIEW + "http://www.example.com/", opened(tap(spring, first, scale, 210, 320)));
		assertEquals(MAIL + "sales@example.com", opened(tap(spring, first, scale, 170, 410)));
		// There is no link near the top, so nothing starts.
		assertNull(tap(spring, first, scale, 210, 20));
		// Slider index 1 is the second page, and the label counts from 1.
		slide(spring, 1);
		PageView second = draw(spring, picture);
		assertEquals("2 / 4", text(spring, R.id.pageNumber));
		assertEquals("cde6cd", colour(picture[0], 0.5, 0.01));
		assertEquals(YoutubeViewerActivity.class.getName() + " http://www.youtube.com/watch?v=yujyjxhhcD0",
				opened(tap(spring, second, scale, 210, 455)));

		// the zip's html link shows its page from the folder the download unpacked
		MuPDFActivity summer = view(bookshelf, 1);
		final PageView page = draw(summer, picture);
		assertEquals("June 2013", text(summer, R.id.docNameText));
		assertEquals("faf0c8", colour(picture[0], 0.5, 0.01));
		final WebView[] shown = new WebView[1];
		waitUntil(() -> {
			for (int i = 0; i < page.getChildCount(); i++)
				if (page.getChildAt(i) instanceof WebView && page.getChildAt(i).getVisibility() == View.VISIBLE)
					shown[0] = (WebView) page.getChildAt(i);
			return shown[0] != null;
		});
		assertEquals("file://" + Constants.PDF_LOCAL_PATH + "summer-issue/Html/1/Html.html", shadowOf(shown[0]).getLastLoadedUrl());
		assertNull(tap(summer, page, scale, 210, 360)); // a tap on it is the web view's, no link to open

		// a damaged edition is not shown, nor the one viewed before it
		ListView list = (ListView) bookshelf.findViewById(R.id.list);
		// Overwrites the edition's file, so decrypting and opening it fail.
		FileUtils.writeStringToFile(new File(((PdfInfo) list.getAdapter().getItem(0)).getAbsolutePath()), "damaged", "UTF-8");
		MuPDFActivity damaged = view(bookshelf, 0);
		assertEquals(damaged.getString(R.string.open_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(damaged.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsSpreadsWhoseLinksOpen() throws Exception {
		// showLoader hands the viewer the decrypted edition as files/tempdecoded.pdf
		File decoded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tempdecoded.pdf");
		// Copied unencrypted, as it would be after decryption.
		FileUtils.copyFile(new File("stubs/catalogue/editions/spring-issue.pdf"), decoded);
		MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(decoded.getPath())).putExtra("isLandscape", "0")).setup().get();
		// Four pages make three spreads: page 1 alone, pages 2-3 together, page 4 alone, so the
		// slider runs from 0 to 2.
		assertEquals(2, ((SeekBar) viewer.findViewById(R.id.pageSlider)).getMax());
		// Colours are sampled a quarter and three quarters across the top, and a lone page leaves
		// the right half white.
		String[] labels = { "1 / 4", "2-3 / 4", "4 / 4" }, left = { "e1f0e1", "cde6cd", "a5d2a5" }, right = { "ffffff", "b9dcb9", "ffffff" };
		// spread, x and y in points from the spread's top left (a page is 420 x 595), what opens
		Object[][] taps = { { 0, 210, 20, null }, { 0, 210, 320, VIEW + "http://www.example.com/" },
				{ 0, 170, 410, MAIL + "sales@example.com" }, { 1, 170, 310, VIEW + "http://www.example.com/beds" },
				{ 1, 210, 455, YoutubeViewerActivity.class.getName() + " http://www.youtube.com/watch?v=yujyjxhhcD0" },
				{ 1, 630, 320, MAIL + "sales@example.com" }, { 1, 630, 420, VIEW + "http://www.example.com/sofas" },
				{ 2, 170, 310, MAIL + "info@example.com" } };
		Bitmap[] picture = new Bitmap[1];
		Intent video = null;
		for (int spread = 0; spread < 3; spread++) {
			if (spread > 0)
				slide(viewer, spread);
			PageView page = draw(viewer, picture);
			assertEquals(labels[spread], text(viewer, R.id.pageNumber));
			assertEquals(left[spread], colour(picture[0], 0.25, 0.01));
			assertEquals(right[spread], colour(picture[0], 0.75, 0.01));
			// A spread is two pages, 840 points wide; an x of 420 or more hits the right page.
			float scale = page.getWidth() / 840f;
			for (Object[] tap : taps)
				if ((Integer) tap[0] == spread) {
					Intent opened = tap(viewer, page, scale, (Integer) tap[1], (Integer) tap[2]);
					// The video is the only tap that starts an activity, and it is kept to open
					// the player after the loop.
					if (opened != null && opened.getComponent() != null)
						video = opened;
					assertEquals(tap[3], opened(opened));
				}
		}
		YoutubeViewerActivity player = Robolectric.buildActivity(YoutubeViewerActivity.class, video).setup().get();
		// The player embeds the video rather than loading its watch url.
		assertTrue(shadowOf((WebView) player.findViewById(R.id.preview_website_webView)).getLastLoadData().data
				.contains("src=\"http://www.youtube.com/embed/yujyjxhhcD0\""));
	}
}
