/*
 * Checks what the bookshelf shows after startApp: an old file removed, apazine.ser written, three
 * editions with title, date, price and button, a data capture offer only on the first showing, and
 * the buttons that lead to other screens. A large-screen configuration packs two editions into
 * each row. A later start, with the server unreachable or the network off, falls back to the copy
 * the first start saved. Rows come from row(), which asks the adapter for a fresh view, and text()
 * reads a label from one.
 */
package com.rennenor.leatherbeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.activity.DataCaptureScreen;
import com.rennenor.leatherbeds.activity.InstructionsScreen;
import com.rennenor.leatherbeds.activity.MoreInfo;
import com.rennenor.leatherbeds.activity.SubscriptionScreen;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class BookshelfTest extends AppTestCase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(CustomPDFViewerActivity bookshelf, int position) {
		ListView list = (ListView) bookshelf.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void startCleansUpStoresTheKeyAndListsTheEditions() throws Exception {
		// A file placed in the app's pdfreader folder before the start, which the start must
		// remove.
		File old = new File(STORAGE, "pdfreader/539e8bcabda6ea2ab87455995661a384/old.pdf");
		old.getParentFile().mkdirs();
		old.createNewFile();

		CustomPDFViewerActivity bookshelf = startApp();

		assertFalse(old.exists());
		assertTrue(new File(bookshelf.getFilesDir(), "apazine.ser").exists());
		// Row 0 is the free spring edition and row 2 the paid autumn one.
		assertEquals(3, ((ListView) bookshelf.findViewById(R.id.list)).getAdapter().getCount());
		View spring = row(bookshelf, 0), autumn = row(bookshelf, 2);
		assertEquals("Spring Issue", text(spring, R.id.title));
		assertEquals("March 2013", text(spring, R.id.date));
		assertEquals("FREE", text(spring, R.id.freePaid));
		assertEquals("Download", text(spring, R.id.view_display));
		assertEquals("\u00A32.99", text(autumn, R.id.freePaid));
		assertEquals("Buy", text(autumn, R.id.view_display));

		// data capture is offered once, the first time the bookshelf shows
		assertEquals(DataCaptureScreen.class.getName(), shadowOf(bookshelf).getNextStartedActivity().getComponent().getClassName());
		// A second bookshelf starts no activity, so data capture is offered only once.
		Robolectric.buildActivity(CustomPDFViewerActivity.class).setup();
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Each button is paired with the screen it must start by array index.
		int[] buttons = { R.id.btnSubscription, R.id.instructionsButton, R.id.imageButton1 };
		Class<?>[] screens = { SubscriptionScreen.class, InstructionsScreen.class, MoreInfo.class };
		for (int i = 0; i < buttons.length; i++) {
			bookshelf.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(bookshelf).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsTwoEditionsARow() {
		CustomPDFViewerActivity bookshelf = startApp();

		// Three editions at two a row give 2 rows: row 0 holds Spring and Summer, row 1 holds
		// Autumn with its second column invisible.
		assertEquals(2, ((ListView) bookshelf.findViewById(R.id.list)).getAdapter().getCount());
		View first = row(bookshelf, 0), second = row(bookshelf, 1);
		assertEquals("Spring Issue", text(first, R.id.title));
		assertEquals("Summer Issue", text(first, R.id.title1));
		assertEquals("FREE", text(first, R.id.freePaid1));
		assertEquals("Download", text(first, R.id.view_display1));
		assertEquals("Autumn Issue", text(second, R.id.title));
		assertEquals("Buy", text(second, R.id.view_display));
		assertEquals(View.INVISIBLE, second.findViewById(R.id.title1).getVisibility());
	}

	@Test
	public void withoutTheServerTheOfflineCopyIsShown() {
		// The first start saves the list; the next two bookshelves start with the server stopped,
		// one still online and one with no network.
		startApp();
		server.stop();
		CustomPDFViewerActivity unreachable = Robolectric.buildActivity(CustomPDFViewerActivity.class).setup().get();
		setNetwork(false);
		CustomPDFViewerActivity offline = Robolectric.buildActivity(CustomPDFViewerActivity.class).setup().get();

		for (CustomPDFViewerActivity bookshelf : new CustomPDFViewerActivity[] { unreachable, offline }) {
			final ListView list = (ListView) bookshelf.findViewById(R.id.list);
			// Both fall back to the saved copy of all three editions.
			waitUntil(() -> list.getAdapter().getCount() == 3);
			assertEquals("Autumn Issue", text(row(bookshelf, 2), R.id.title));
		}
	}
}
