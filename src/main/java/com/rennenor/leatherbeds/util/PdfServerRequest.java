package com.rennenor.leatherbeds.util;

import com.rennenor.leatherbeds.constants.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Calls to the publisher's server; each returns the server's answer. An answer other than 2xx
 * comes as HttpResponseException (a ClientProtocolException), a failed connection as IOException.
 */
public class PdfServerRequest {

	public static String getProductsList(String guid) throws ClientProtocolException, IOException {
		return post("getProductsList.php", "guid", guid);
	}

	public static String getAdvertisements(String guid) throws ClientProtocolException, IOException {
		return post("getAdvertisements.php", "guid", guid);
	}

	public static String authenticateUser(String uname, String pass, String guid) throws ClientProtocolException, IOException {
		return post("authenticateUser.php", "username", uname, "password", pass, "guid", guid);
	}

	public static String updateSubscription(String purchase, String guid, boolean isRestore) throws ClientProtocolException, IOException {
		// isRestore is sent as "1" or "0".
		return post("updateSubscription.php", "purchase", purchase, "guid", guid, "isRestore", isRestore ? "1" : "0");
	}

	/** Reports a click on an advertisement. */
	public static String serverCall(String advertisementId, String guid) throws ClientProtocolException, IOException {
		return post("advertisementClick.php", "advertisementId", advertisementId, "guid", guid);
	}

	public static String deleteProduct(String guid, String productId) throws ClientProtocolException, IOException {
		return post("deleteProduct.php", "guid", guid, "productId", productId);
	}

	/** Reports a download of the edition at url (its pdfFile). */
	public static String updateDownloadCount(String url, String guid) throws ClientProtocolException, IOException {
		return post("updateDownloadCount.php", "url", url, "guid", guid);
	}

	public static String sendUserDetails(String firstName, String lastName, String email, String guid) throws ClientProtocolException, IOException {
		return post("sendUserDetails.php", "firstName", firstName, "lastName", lastName, "email", email, "guid", guid);
	}

	/**
	 * Posts the name/value pairs as a form to the api on the server and returns the answer's body. The platform's
	 * HttpURLConnection speaks http and https (checking the certificate and host): HttpClient's TLS classes can't
	 * load beside the old org.apache.http ones inside android.jar.
	 */
	private static String post(String api, String... params) throws ClientProtocolException, IOException {
		StringBuilder form = new StringBuilder();
		// params alternate name and value, for example ("guid", "g", "productId", "99") gives
		// "guid=g&productId=99". An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(params[i + 1] == null ? "" : URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// The URL is read on every call, so changing the system property redirects the next
		// request.
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.getServerUrl() + "/" + api).openConnection();
		try {
			// Setting output makes the request a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
			// For example, 404 / 100 = 4 throws, while 200 and 204 pass. A failed connection
			// throws IOException here.
			if (connection.getResponseCode() / 100 != 2)
				throw new HttpResponseException(connection.getResponseCode(), connection.getResponseMessage());
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			// The connection is released on success and on every exception.
			connection.disconnect();
		}
	}
}
