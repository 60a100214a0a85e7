package com.rennenor.leatherbeds.util;

import com.rennenor.leatherbeds.constants.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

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

	/** Posts the name/value pairs as a form to the api on the server and returns the answer's body. */
	private static String post(String api, String... params) throws ClientProtocolException, IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			form.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		HttpPost request = new HttpPost(Constants.getServerUrl() + "/" + api);
		request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		// http only: HttpClient's TLS classes clash with the old org.apache.http ones inside android.jar
		CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()));
		try {
			return client.execute(request, new BasicResponseHandler());
		} finally {
			client.close();
		}
	}
}
