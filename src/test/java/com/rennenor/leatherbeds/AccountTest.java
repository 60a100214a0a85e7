/*
 * Exercises the app's account flows: the subscription screen's restore and login buttons, refused
 * and successful print-subscriber logins, the data capture form, and how PdfServerRequest reports
 * server failures. Each test starts from startApp(), reaches a screen by clicking a button and
 * building the activity from the intent that click started, and waits for background work with
 * waitUntil. Assertions check the app's own state (shared preferences, the AppDelegate refresh
 * flag, list rows) and what the local PublisherServer recorded for the device's guid. The helpers
 * build on one another: openLogin goes through openSubscriptions, and logIn types into both fields
 * before clicking.
 */
package com.rennenor.leatherbeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.activity.DataCaptureScreen;
import com.rennenor.leatherbeds.activity.LoginScreen;
import com.rennenor.leatherbeds.activity.SubscriptionScreen;
import com.rennenor.leatherbeds.server.PublisherServer;
import com.rennenor.leatherbeds.util.OneComAppPrefs;
import com.rennenor.leatherbeds.util.PdfServerRequest;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Login, subscriptions and data capture, and the server calls' failures. */
public class AccountTest extends AppTestCase {

	@Test
	public void subscriptionsOfferRestoreAndLogin() {
		// With no login stored yet, both in-app subscription options are expected hidden and only
		// the print-subscriber login visible.
		SubscriptionScreen screen = openSubscriptions(startApp());
		assertEquals(View.GONE, screen.findViewById(R.id.yearlySubscription).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.monthlySubscription).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.printLogin).getVisibility());
		screen.findViewById(R.id.restoreBtn).performClick();
		// message() reads the latest alert dialog, so the restore click must show it
		// synchronously; the wording is compared exactly.
		assertEquals("Error: No subscription linked to your account!", message());
		screen.findViewById(R.id.loginBtn).performClick();
		// The login button starts LoginScreen and finishes the subscription screen in the same
		// click.
		assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loginRefusals() {
		LoginScreen login = openLogin(startApp());
		// An empty form is refused with a toast, not a dialog.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("Please provide valid credentials.", ShadowToast.getTextOfLatestToast());
		// A wrong password is refused by the server, and that answer arrives from background work,
		// so the dialog title is polled instead of read at once.
		logIn(login, "reader", "wrong");
		waitUntil(() -> "Invalid Credentials".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// With no active network the message is read right after the click, so this refusal is
		// synchronous.
		setNetwork(false);
		logIn(login, "reader", "leather");
		assertEquals("Network connection not available.", message());
		setNetwork(true);
		// Once the server is stopped the request fails to connect, which must give the
		// connection-error title rather than the invalid-credentials one.
		server.stop();
		logIn(login, "reader", "leather");
		waitUntil(() -> LoginScreen.CONNECTION_ERROR_TITLE.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// After a failed login the screen stays open, the server binds no user to the guid and
		// isLogin keeps its default of 0.
		assertFalse(login.isFinishing());
		assertNull(server.userOf(guid()));
		assertEquals(0, login.getSharedPreferences("com.rennenor.leatherbeds", Context.MODE_PRIVATE).getInt("isLogin", 0));
	}

	@Test
	public void printSubscriberLoginFreesPaidEditions() {
		final CustomPDFViewerActivity bookshelf = startApp();
		// Row 2 is the paid autumn edition, priced £2.99 until a print subscriber logs in.
		assertEquals("\u00A32.99", cost(bookshelf, 2));
		LoginScreen login = openLogin(bookshelf);
		// The padded " reader " ends up as "reader" both on the server and in the stored userId,
		// so the app trims the username.
		logIn(login, " reader ", "leather");
		waitUntil(login::isFinishing);
		assertEquals("reader", server.userOf(guid()));
		assertEquals("reader", OneComAppPrefs.getSingleInstance().getAppPrefs().getString("userId", null));
		assertEquals(1, login.getSharedPreferences("com.rennenor.leatherbeds", Context.MODE_PRIVATE).getInt("isLogin", 0));
		AppDelegate app = (AppDelegate) bookshelf.getApplication();
		// Login only sets the application's refresh flag; the bookshelf acts on it when it is
		// resumed, which the next steps drive.
		assertTrue(app.isRefresh());

		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(bookshelf);
		instrumentation.callActivityOnResume(bookshelf);
		// After onResume reloads the list, the paid row shows FREE and the flag is cleared again.
		waitUntil(() -> "FREE".equals(cost(bookshelf, 2)));
		assertFalse(app.isRefresh());
		assertEquals("Autumn Issue", ((TextView) row(bookshelf, 2).findViewById(R.id.title)).getText().toString());
		// A logged-in print subscriber no longer gets the login option.
		assertEquals(View.GONE, openSubscriptions(bookshelf).findViewById(R.id.printLogin).getVisibility());
	}

	@Test
	public void dataCaptureNeedsEveryField() {
		CustomPDFViewerActivity bookshelf = startApp();
		// On a first start, data capture is the first activity the bookshelf starts.
		Intent intent = shadowOf(bookshelf).getNextStartedActivity();
		assertEquals(DataCaptureScreen.class.getName(), intent.getComponent().getClassName());
		DataCaptureScreen screen = Robolectric.buildActivity(DataCaptureScreen.class, intent).setup().get();
		type(screen, R.id.firstName, "Ada");
		type(screen, R.id.lastName, "Lovelace");
		// A whitespace-only email counts as empty, so the submit is refused with a toast and the
		// screen stays open.
		type(screen, R.id.emailid, "  ");
		screen.findViewById(R.id.btn_submit).performClick();
		assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		type(screen, R.id.emailid, "ada@example.org");
		screen.findViewById(R.id.btn_submit).performClick();
		assertTrue(screen.isFinishing());
		final String guid = guid();
		// The details are sent in the background; the server's record is keyed by the device guid
		// and holds first name, last name and email in that order.
		waitUntil(() -> server.userDetails(guid) != null);
		assertEquals(Arrays.asList("Ada", "Lovelace", "ada@example.org"), server.userDetails(guid));

		// A second screen built from the same intent: "no thanks" finishes it.
		DataCaptureScreen again = Robolectric.buildActivity(DataCaptureScreen.class, intent).setup().get();
		again.findViewById(R.id.btn_nothanks).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void serverCallsFailAsDeclared() throws Exception {
		// Port 0 takes a free port; stopping the server at once leaves an address with nothing
		// listening.
		PublisherServer stopped = PublisherServer.start(0);
		stopped.stop();
		// The tests expect PdfServerRequest to read this property on each call, so changing it
		// redirects the next request.
		System.setProperty("leatherbeds.server", "http://127.0.0.1:" + stopped.getPort());
		try {
			// A refused connection must surface as a plain IOException; ClientProtocolException
			// extends IOException, so it is caught first and fails the test.
			PdfServerRequest.getProductsList("");
			fail("no server, no answer");
		} catch (ClientProtocolException e) {
			fail("a failed connection is no refusal: " + e);
		} catch (IOException expected) {
		}
		// Speaking https to the plain http server makes the TLS handshake fail with an
		// SSLException.
		System.setProperty("leatherbeds.server", "https://127.0.0.1:" + server.getPort());
		try {
			PdfServerRequest.getProductsList("");
			fail("a plain http server answered over https");
		} catch (SSLException expected) { // https is spoken, and refused by the plain server
		}
		System.setProperty("leatherbeds.server", "http://127.0.0.1:" + server.getPort());
		try {
			// Deleting an unknown product id must raise HttpResponseException carrying the
			// server's 404.
			PdfServerRequest.deleteProduct("g", "99");
			fail("unknown product accepted");
		} catch (HttpResponseException e) {
			assertEquals(404, e.getStatusCode());
		}
		// With the right address restored, the same call returns catalogue text again.
		assertTrue(PdfServerRequest.getProductsList("").contains("Autumn Issue"));
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test if the latest dialog was already dismissed.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	private static String guid() {
		// Reads the device guid that the app keeps in its preferences; the server records users,
		// details and deletes under it.
		return OneComAppPrefs.getSingleInstance().getAppPrefs().getString("guid", "");
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static void logIn(LoginScreen login, String user, String password) {
		type(login, R.id.edit_username, user);
		type(login, R.id.edit_password, password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a laid-out child, so it reflects
	 * the adapter's current data.
	 */
	private static View row(CustomPDFViewerActivity bookshelf, int position) {
		ListView list = (ListView) bookshelf.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String cost(CustomPDFViewerActivity bookshelf, int position) {
		return ((TextView) row(bookshelf, position).findViewById(R.id.freePaid)).getText().toString();
	}

	/** The bookshelf's subscription button; the data capture screen it opened first is passed by. */
	private static SubscriptionScreen openSubscriptions(CustomPDFViewerActivity bookshelf) {
		bookshelf.findViewById(R.id.btnSubscription).performClick();
		Intent next;
		// Each getNextStartedActivity call takes one intent off the queue, so intents started
		// before the subscription screen are dropped.
		do {
			next = shadowOf(bookshelf).getNextStartedActivity();
		} while (!SubscriptionScreen.class.getName().equals(next.getComponent().getClassName()));
		return Robolectric.buildActivity(SubscriptionScreen.class, next).setup().get();
	}

	private static LoginScreen openLogin(CustomPDFViewerActivity bookshelf) {
		SubscriptionScreen screen = openSubscriptions(bookshelf);
		// The login button of the subscription screen starts LoginScreen, which is built from that
		// intent.
		screen.findViewById(R.id.loginBtn).performClick();
		return Robolectric.buildActivity(LoginScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}
}
