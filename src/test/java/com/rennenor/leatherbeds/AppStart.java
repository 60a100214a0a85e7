package com.rennenor.leatherbeds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;

import org.junit.Test;

/**
 * Starts the app from its launcher against the publisher's server stand-in and prints what the
 * bookshelf shows. Run with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() {
		CustomPDFViewerActivity bookshelf = startApp();
		ListView list = (ListView) bookshelf.findViewById(R.id.list);
		System.out.println("Leather Beds bookshelf (server " + System.getProperty("leatherbeds.server") + "):");
		// Each row is built fresh through the adapter with no recycled view, so rows that would be
		// off screen print too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			print(row, R.id.title, R.id.date, R.id.freePaid, R.id.view_display);
		}
	}

	private static void print(View row, int... ids) {
		// Prints the texts in the order of ids, each followed by " | "; every id must name a
		// TextView in the row.
		StringBuilder line = new StringBuilder();
		for (int id : ids) {
			line.append(((TextView) row.findViewById(id)).getText()).append(" | ");
		}
		System.out.println(line);
	}
}
