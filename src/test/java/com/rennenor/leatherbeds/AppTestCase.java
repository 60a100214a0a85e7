/*
 * Prepares a Robolectric device before each test: a fresh external storage folder, a
 * PublisherServer on a free local port whose address goes into the leatherbeds.server property,
 * and initialised app preferences. It also clears static state the app keeps outside any activity
 * (delete queues, advert flags, the billing helper), so one test's leftovers do not reach the
 * next. startApp walks from the launcher intent through the splash to a bookshelf with a filled
 * list, and waitUntil is how tests wait for background work. setNetwork switches the active
 * network info the app sees.
 */
package com.rennenor.leatherbeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.activity.SplashActivity;
import com.rennenor.leatherbeds.billing.IabHelper;
import com.rennenor.leatherbeds.server.PublisherServer;
import com.rennenor.leatherbeds.util.FullScreenDialog;
import com.rennenor.leatherbeds.util.LazyListAdapter;
import com.rennenor.leatherbeds.util.LazyListAdapterForTab;
import com.rennenor.leatherbeds.util.OneComAppPrefs;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device's part for the app's tests: external storage, the network, the publisher's server
 * (the stand-in from stubs/ on a free port of 127.0.0.1) and the app's start from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** External storage stays in one place: the app keeps its folders in static fields. */
	protected static final File STORAGE = new File("target/external-storage").getAbsoluteFile();

	/**
	 * Tests may replace this with a new server; stopServer stops whichever instance is current.
	 */
	protected PublisherServer server;

	@Before
	public void setUpDevice() throws Exception {
		// Deleted first so files from an earlier test do not appear as downloaded editions.
		FileUtils.deleteQuietly(STORAGE);
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 picks a free port; the property points the app's requests at it.
		server = PublisherServer.start(0);
		System.setProperty("leatherbeds.server", "http://127.0.0.1:" + server.getPort());
		OneComAppPrefs.setContext(RuntimeEnvironment.getApplication());
		OneComAppPrefs.init();
		// These static collections and flags outlive an activity, so they are reset by hand here.
		LazyListAdapter.isDelete.clear();
		LazyListAdapterForTab.isDeleteTab.clear();
		CustomPDFViewerActivity.isAddDisplayed = false;
		CustomPDFViewerActivity.isFullAdd = false;
		CustomPDFViewerActivity.advertisements.clear();
		FullScreenDialog.isFullScreen = false;
		IabHelper.resetForTest();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher intent and opens the bookshelf that the splash starts. */
	protected static CustomPDFViewerActivity startApp() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Runs the main looper's tasks due within five seconds of looper time, so the splash's
		// delayed start of the bookshelf happens.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		final CustomPDFViewerActivity bookshelf = Robolectric.buildActivity(CustomPDFViewerActivity.class, next).setup().get();
		final ListView list = (ListView) bookshelf.findViewById(R.id.list);
		// The list is filled by background work, so startApp returns only once the adapter has at
		// least one row.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() > 0;
			}
		});
		return bookshelf;
	}

	/** Runs the main looper and lets background work go on until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Twenty seconds of wall time before the wait fails with an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs tasks posted to the main thread, such as results of background work, before
			// checking the condition; the 20 ms sleep gives background threads time between
			// rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (up) {
			// A connected Wi-Fi network is reported as the active one.
			shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		} else {
			// No active network info is how the app sees the device as offline.
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}
}
