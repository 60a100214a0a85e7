/*
 * Drives downloading, buying and deleting editions from the bookshelf rows and checks the files on
 * external storage and what the server recorded. Free PDFs are stored encrypted and compared with
 * the catalogue originals through decryptFile; a zip edition is unpacked into a folder named after
 * it, its PDF encrypted and the zip removed. A paid edition downloads only after
 * IabHelper.ownForTest marks it owned. Deletes go through a delete mode switched by a button and,
 * offline, stay in LazyListAdapter.isDelete until a later start reaches the server. The last test
 * checks PdfInfo's price rule and how a deserialized copy finds its file.
 */
package com.rennenor.leatherbeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.billing.IabHelper;
import com.rennenor.leatherbeds.constants.Constants;
import com.rennenor.leatherbeds.model.PdfInfo;
import com.rennenor.leatherbeds.server.PublisherServer;
import com.rennenor.leatherbeds.util.LazyListAdapter;
import com.rennenor.leatherbeds.util.OneComAppPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Download, buy and delete editions from the bookshelf's rows. */
public class EditionsTest extends AppTestCase {

	// where the app keeps the editions (Constants is read only once external storage is pinned)
	private static File local(String name) {
		// Names join title and product id, e.g. "Spring Issue" with "1" gives "Spring Issue1.pdf";
		// a zip edition gets a folder named after the zip.
		return new File(Constants.PDF_LOCAL_PATH + name);
	}

	private static View row(CustomPDFViewerActivity bookshelf, int position) {
		ListView list = (ListView) bookshelf.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks the row's button and waits until the server has counted the download. */
	private void download(CustomPDFViewerActivity bookshelf, int position, int button, final String productId) {
		row(bookshelf, position).findViewById(button).performClick();
		// Waits for exactly one counted download, so within a test each product is downloaded only
		// once through this helper.
		waitUntil(() -> server.downloadCount(productId) == 1);
	}

	private static String guid() {
		return OneComAppPrefs.getSingleInstance().getAppPrefs().getString("guid", "");
	}

	/** Toggles delete mode and returns the drawable the delete-mode button now shows. */
	private static int toggleDeleteMode(CustomPDFViewerActivity bookshelf) {
		View button = bookshelf.findViewById(R.id.imageButton2);
		button.performClick();
		// getCreatedFromResId gives the drawable resource the background came from, which tells
		// which mode the button shows.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	/** What the edition's file decrypts to with the app's key. */
	private static byte[] decrypted(File file, CustomPDFViewerActivity bookshelf) throws Exception {
		// decryptFile writes its result to tempdecoded.pdf in the files folder, which each call
		// overwrites.
		CustomPDFViewerActivity.decryptFile(file, bookshelf);
		return FileUtils.readFileToByteArray(new File(bookshelf.getFilesDir(), "tempdecoded.pdf"));
	}

	@Test
	public void freeEditionsDownloadEncryptedAndUnpacked() throws Exception {
		CustomPDFViewerActivity bookshelf = startApp();
		download(bookshelf, 0, R.id.view_display, "1");
		download(bookshelf, 1, R.id.view_display, "2");

		byte[] original = FileUtils.readFileToByteArray(new File("stubs/catalogue/editions/spring-issue.pdf"));
		// The stored bytes differ from the original yet decrypt back to it exactly.
		assertFalse(Arrays.equals(original, FileUtils.readFileToByteArray(local("Spring Issue1.pdf"))));
		assertArrayEquals(original, decrypted(local("Spring Issue1.pdf"), bookshelf));
		File summerPdf = new File(local("summer-issue"), "summer-issue.pdf");
		// ISO-8859-1 maps each byte to one char, so the "%PDF" header check is byte-exact.
		assertFalse(new String(FileUtils.readFileToByteArray(summerPdf), "ISO-8859-1").startsWith("%PDF"));
		assertTrue(new String(decrypted(summerPdf, bookshelf), "ISO-8859-1").startsWith("%PDF"));
		assertTrue(new File(local("summer-issue"), "Html/1/Html.html").isFile());
		// The zip is removed once unpacked.
		assertFalse(new File(Constants.PDF_LOCAL_PATH + "summer-issue.zip").exists());
		assertEquals("View", text(row(bookshelf, 0), R.id.view_display));
		assertEquals("View", text(row(bookshelf, 1), R.id.view_display));

		// the app started again finds both on disk
		bookshelf = startApp();
		assertEquals("View", text(row(bookshelf, 0), R.id.view_display));
		assertEquals("View", text(row(bookshelf, 1), R.id.view_display));
	}

	@Test
	public void missingFileShowsFileNotFound() throws Exception {
		// A copy of the catalogue without the spring PDF, served by a new server.
		File catalogue = new File("target/catalogue-without-spring");
		FileUtils.deleteQuietly(catalogue);
		FileUtils.copyDirectory(new File("stubs/catalogue"), catalogue);
		new File(catalogue, "editions/spring-issue.pdf").delete();
		server.stop();
		server = PublisherServer.start(0, catalogue);
		// The new server has another port, so the property is set again.
		System.setProperty("leatherbeds.server", "http://127.0.0.1:" + server.getPort());

		CustomPDFViewerActivity bookshelf = startApp();
		row(bookshelf, 0).findViewById(R.id.view_display).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "File Not Found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// A failed download leaves no file, no counted download and the Download button.
		assertFalse(local("Spring Issue1.pdf").exists());
		assertEquals(0, server.downloadCount("1"));
		assertEquals("Download", text(row(bookshelf, 0), R.id.view_display));

		// a download that fails on the way (here the server is gone) is no edition either
		server.stop();
		row(bookshelf, 1).findViewById(R.id.view_display).performClick();
		// The second row's download fails while connecting instead of on a missing file.
		waitUntilFailed();
		assertEquals("Download", text(row(bookshelf, 1), R.id.view_display));
	}

	/** Waits for the alert of a failed download, a newer one than any shown before. */
	private static void waitUntilFailed() {
		// The previous dialog is kept so an older "File Not Found" alert cannot satisfy the wait;
		// dialogs are compared by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& "File Not Found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void paidEditionDownloadsOnlyWhenOwned() throws Exception {
		CustomPDFViewerActivity bookshelf = startApp();
		View buy = row(bookshelf, 2).findViewById(R.id.view_display);
		assertEquals("Buy", ((TextView) buy).getText().toString());

		buy.performClick(); // the store refuses: no download starts (it would show its progress dialog)
		// No dialog at all: not even a progress dialog was shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(local("Autumn Issue3.pdf").exists());

		// Marks the autumn product as owned, so the next click downloads product 3.
		IabHelper.ownForTest("autumn_issue");
		buy.performClick();
		waitUntil(() -> server.downloadCount("3") == 1);
		assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/catalogue/editions/autumn-issue.pdf")), decrypted(local("Autumn Issue3.pdf"), bookshelf));
		assertEquals("View", text(row(bookshelf, 2), R.id.view_display));
	}

	@Test
	public void deleteModeRemovesPdfAndUnpackedZip() throws Exception {
		CustomPDFViewerActivity bookshelf = startApp();
		download(bookshelf, 0, R.id.view_display, "1");
		download(bookshelf, 1, R.id.view_display, "2");
		// Delete buttons stay hidden outside delete mode.
		assertEquals(View.GONE, row(bookshelf, 0).findViewById(R.id.list_delete).getVisibility());

		for (int position : new int[] { 0, 1 }) {
			// Each round switches delete mode on again, since every delete leaves it.
			assertEquals(R.drawable.recycle_icon_enable, toggleDeleteMode(bookshelf));
			row(bookshelf, position).findViewById(R.id.list_delete).performClick();
			// a delete leaves delete mode
			assertEquals(R.drawable.recycle_icon_disible, shadowOf(bookshelf.findViewById(R.id.imageButton2).getBackground()).getCreatedFromResId());
		}
		// Deletes reach the server in the background, hence the wait for both product ids.
		waitUntil(() -> server.deletedProducts(guid()).size() == 2);

		assertFalse(local("Spring Issue1.pdf").exists());
		// A zip edition's whole folder is removed.
		assertFalse(local("summer-issue").exists());
		assertTrue(server.deletedProducts(guid()).containsAll(List.of("1", "2")));
		assertEquals("Download", text(row(bookshelf, 0), R.id.view_display));
		assertEquals("Download", text(row(bookshelf, 1), R.id.view_display));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletColumnsDownloadAndDelete() throws Exception {
		CustomPDFViewerActivity bookshelf = startApp();
		// On a large screen, row 0's second column holds Summer (product 2) and its first column
		// Spring (product 1).
		download(bookshelf, 0, R.id.view_display1, "2");
		assertTrue(new File(local("summer-issue"), "Html/1/Html.html").isFile());
		assertEquals("View", text(row(bookshelf, 0), R.id.view_display1));
		download(bookshelf, 0, R.id.view_display, "1");

		// list_delete removes the first column's edition and list_delete1 the second's; delete
		// mode is switched on before each.
		int[] deletes = { R.id.list_delete, R.id.list_delete1 };
		for (int delete : deletes) {
			assertEquals(R.drawable.recycle_icon_enable, toggleDeleteMode(bookshelf));
			row(bookshelf, 0).findViewById(delete).performClick();
		}
		waitUntil(() -> server.deletedProducts(guid()).size() == 2);

		assertFalse(local("Spring Issue1.pdf").exists());
		assertFalse(local("summer-issue").exists());
		View row = row(bookshelf, 0);
		assertEquals("Download", text(row, R.id.view_display));
		assertEquals("Download", text(row, R.id.view_display1));

		server.stop();
		// The failed download leaves the second column on Download.
		row.findViewById(R.id.view_display1).performClick();
		waitUntilFailed();
		assertEquals("Download", text(row(bookshelf, 0), R.id.view_display1));
	}

	@Test
	public void offlineDeleteIsQueuedUntilTheNetworkIsBack() throws Exception {
		CustomPDFViewerActivity bookshelf = startApp();
		download(bookshelf, 0, R.id.view_display, "1");

		// Offline, the delete is queued in isDelete and the file is kept.
		setNetwork(false);
		toggleDeleteMode(bookshelf);
		row(bookshelf, 0).findViewById(R.id.list_delete).performClick();
		assertEquals(1, LazyListAdapter.isDelete.size());
		assertTrue(local("Spring Issue1.pdf").exists());

		setNetwork(true);
		String guid = guid();
		// The next start removes the file locally, but the queue keeps its entry because the
		// server cannot be reached.
		server.stop(); // the server isn't told: the delete stays queued
		startApp();
		assertFalse(local("Spring Issue1.pdf").exists());
		assertEquals(1, LazyListAdapter.isDelete.size());

		// With a server back, the next start sends the queued delete for product 1 and empties the
		// queue.
		server = PublisherServer.start(0);
		System.setProperty("leatherbeds.server", "http://127.0.0.1:" + server.getPort());
		bookshelf = startApp();
		assertEquals(List.of("1"), server.deletedProducts(guid));
		assertTrue(LazyListAdapter.isDelete.isEmpty());
		assertEquals("Download", text(row(bookshelf, 0), R.id.view_display));
	}

	@Test
	public void pdfInfoRules() throws Exception {
		// "0" and "0.00" count as free, "2.99" does not: the expected value is i < 2, and the
		// price is the failure message.
		String[] prices = { "0", "0.00", "2.99" };
		for (int i = 0; i < prices.length; i++) {
			assertEquals(prices[i], i < 2, edition("x.pdf", prices[i]).isFree());
		}

		// the offline copy, saved before the download, finds the file on disk when read back
		PdfInfo zip = edition("http://h/editions/winter.zip", "0");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(zip);
		File pdf = new File(Constants.PDF_LOCAL_PATH + "winter/winter.pdf");
		FileUtils.writeStringToFile(pdf, "%PDF", "UTF-8");
		PdfInfo copy = (PdfInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Reading the copy back finds that file and reports it downloaded and encrypted with its
		// absolute path.
		assertTrue(copy.isDownloaded());
		assertTrue(copy.isEncrypted());
		assertEquals(pdf.getAbsolutePath(), copy.getAbsolutePath());
	}

	private static PdfInfo edition(String file, String price) {
		// Only the file and the price vary; the other arguments are fixed.
		return new PdfInfo("9", "Winter", "", "December 2013", file, price, "0", "1", "1");
	}
}
