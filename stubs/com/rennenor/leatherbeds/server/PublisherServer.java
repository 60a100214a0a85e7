/*
 * Stands in for the publisher's server (production: https://dashboard.publisher.example): the web services
 * that util.PdfServerRequest calls, the edition files, the cover images and the advertisement images.
 * JDK only, bound to 127.0.0.1. It answers from its catalogue folder (default stubs/catalogue, relative to the
 * working directory: products.txt, users.txt, adverts.txt, editions/, covers/, adverts/) and its own state.
 *   java stubs/com/rennenor/leatherbeds/server/PublisherServer.java PORT [CATALOGUE_DIR]
 *   tests: PublisherServer s = PublisherServer.start(0); ... s.getPort() ... s.stop();
 * Requests take form posts or query parameters. Refusals: 404 for an unknown file, product or advert,
 * 400 for missing details; a wrong login is the plain answer "invalid".
 *   /getProductsList.php guid                    {"guid", "productDetails": [...]}; paid editions at "0" to a
 *                                                print subscriber's or subscribed guid
 *   /getAdvertisements.php guid                  {"guid", "advertisement": [...]}
 *   /authenticateUser.php username password guid {"userId"} (the guid becomes that user's) or invalid
 *   /updateSubscription.php purchase guid isRestore, /deleteProduct.php guid productId,
 *   /updateDownloadCount.php url guid, /advertisementClick.php advertisementId guid,
 *   /sendUserDetails.php firstName lastName email guid
 *   /editions/FILE, /adverts/FILE, /getImage.php?type=1&productId=N (covers/N.png)
 */
package com.rennenor.leatherbeds.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PublisherServer {
	private final File catalogue;
	private final HttpServer http;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final Set<String> guids = new HashSet<>();
	private final Map<String, String> users = new HashMap<>();         // guid -> user name
	private final Map<String, String> subscriptions = new HashMap<>(); // guid -> purchase
	private final Map<String, Integer> downloads = new HashMap<>();    // productId -> count
	private final Map<String, Integer> clicks = new HashMap<>();       // advertisementId -> count
	private final Map<String, List<String>> deletes = new HashMap<>(); // guid -> productIds
	private final Map<String, List<String>> details = new HashMap<>(); // guid -> first name, last name, e-mail
	private boolean advertsOn = true;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PublisherServer s = args.length > 1 ? start(port, new File(args[1])) : start(port);
		System.out.println("Publisher server on http://127.0.0.1:" + s.getPort() + " from " + s.catalogue);
	}

	/** Starts on port (0 = a free one) with stubs/catalogue. */
	public static PublisherServer start(int port) throws IOException {
		return start(port, new File("stubs/catalogue"));
	}

	public static PublisherServer start(int port, File catalogue) throws IOException {
		return new PublisherServer(port, catalogue);
	}

	private PublisherServer(int port, File catalogue) throws IOException {
		this.catalogue = catalogue;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(threads);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		threads.shutdownNow();
	}

	/** With false, the advertisement list is empty. */
	public synchronized void setAdverts(boolean on) {
		advertsOn = on;
	}

	public synchronized int downloadCount(String productId) {
		return downloads.getOrDefault(productId, 0);
	}

	public synchronized int clickCount(String advertisementId) {
		return clicks.getOrDefault(advertisementId, 0);
	}

	public synchronized List<String> deletedProducts(String guid) {
		return new ArrayList<>(deletes.getOrDefault(guid, List.of()));
	}

	/** First name, last name and e-mail sent for guid, or null. */
	public synchronized List<String> userDetails(String guid) {
		return details.get(guid);
	}

	/** The purchase recorded for guid, or null. */
	public synchronized String subscription(String guid) {
		return subscriptions.get(guid);
	}

	/** The user who logged in with guid, or null. */
	public synchronized String userOf(String guid) {
		return users.get(guid);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "text/plain; charset=utf-8";
		int code = 200;
		byte[] body;
		try {
			Map<String, String> p = params(ex);
			if (path.startsWith("/editions/") || path.startsWith("/adverts/")) {
				body = read(path.substring(1));
				type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
			} else if (path.equals("/getImage.php")) {
				body = read("covers/" + p.get("productId") + ".png");
				type = "image/png";
			} else {
				String host = ex.getRequestHeaders().getFirst("Host");
				body = answer(path, p, "http://" + (host == null ? "127.0.0.1:" + getPort() : host)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (FileNotFoundException e) {
			code = 404;
			body = ("not found: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			code = 400;
			body = ("refused: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			code = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (code != 200) {
			type = "text/plain; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private synchronized String answer(String path, Map<String, String> p, String host) throws IOException {
		String guid = p.getOrDefault("guid", "");
		switch (path) {
		case "/getProductsList.php": {
			guid = known(guid);
			String user = users.get(guid);
			boolean free = subscriptions.containsKey(guid)
					|| rows("users.txt").stream().anyMatch(r -> r[0].equals(user) && r.length > 2 && r[2].equals("print"));
			List<String> list = new ArrayList<>();
			for (String[] r : rows("products.txt")) {
				list.add(json("productId", r[0], "name", r[1], "identifier", r[2], "modified", r[3],
						"pdfFile", host + "/editions/" + r[4], "price", free ? "0" : r[5], "isLandscape", r[6],
						"pdfUpdatedTimestamp", r[7], "imageUpdatedTimestamp", r[8]));
			}
			return "{\"guid\":" + q(guid) + ",\"productDetails\":[" + String.join(",", list) + "]}";
		}
		case "/getAdvertisements.php": {
			guid = known(guid);
			List<String> list = new ArrayList<>();
			for (String[] r : advertsOn ? rows("adverts.txt") : new ArrayList<String[]>()) {
				list.add(json("image", host + "/adverts/" + r[2], "link", r[3], "type", r[1], "modified", r[5],
						"bgColor", r[4], "advertisementId", r[0]));
			}
			return "{\"guid\":" + q(guid) + ",\"advertisement\":[" + String.join(",", list) + "]}";
		}
		case "/authenticateUser.php": {
			String[] u = rows("users.txt").stream().filter(r -> r[0].equals(p.get("username"))).findFirst().orElse(null);
			if (u == null || !u[1].equals(p.get("password"))) {
				return "invalid";
			}
			if (!guid.isEmpty()) {
				guids.add(guid);
				users.put(guid, u[0]);
			}
			return json("userId", u[0]);
		}
		case "/updateSubscription.php":
			subscriptions.put(need(guid, "guid"), need(p.get("purchase"), "purchase"));
			guids.add(guid);
			return json("guid", guid, "isRestore", p.get("isRestore"));
		case "/deleteProduct.php": {
			String id = row("products.txt", p.get("productId"))[0];
			deletes.computeIfAbsent(guid, g -> new ArrayList<>()).add(id);
			return json("productId", id);
		}
		case "/updateDownloadCount.php": {
			String url = need(p.get("url"), "url");
			String[] r = rows("products.txt").stream().filter(x -> url.endsWith("/editions/" + x[4])).findFirst()
					.orElseThrow(() -> new FileNotFoundException(url));
			downloads.merge(r[0], 1, Integer::sum);
			return json("productId", r[0], "downloads", "" + downloads.get(r[0]));
		}
		case "/advertisementClick.php": {
			String id = row("adverts.txt", p.get("advertisementId"))[0];
			clicks.merge(id, 1, Integer::sum);
			return json("advertisementId", id, "clicks", "" + clicks.get(id));
		}
		case "/sendUserDetails.php":
			details.put(guid, List.of(need(p.get("firstName"), "firstName"), need(p.get("lastName"), "lastName"),
					need(p.get("email"), "email")));
			return json("guid", guid);
		default:
			throw new FileNotFoundException(path);
		}
	}

	/** guid if this server gave it out or saw it log in, else a new one. */
	private String known(String guid) {
		if (guid == null || !guids.contains(guid)) {
			guid = UUID.randomUUID().toString().replace("-", "");
			guids.add(guid);
		}
		return guid;
	}

	private static String need(String value, String name) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException(name + " missing");
		}
		return value;
	}

	/** A catalogue file's rows: one a line, fields split by |, # comments. */
	private List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		File f = new File(catalogue, file);
		for (String line : f.exists() ? Files.readAllLines(f.toPath()) : List.<String>of()) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
		return rows;
	}

	private String[] row(String file, String key) throws IOException {
		return rows(file).stream().filter(r -> r[0].equals(key)).findFirst()
				.orElseThrow(() -> new FileNotFoundException(file + " " + key));
	}

	private byte[] read(String name) throws IOException {
		File f = new File(catalogue, name);
		if (name.contains("..") || !f.isFile()) {
			throw new FileNotFoundException(name);
		}
		return Files.readAllBytes(f.toPath());
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty()) {
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return p;
	}

	private static String json(String... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			s.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
		}
		return s.append('}').toString();
	}

	private static String q(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}
}
