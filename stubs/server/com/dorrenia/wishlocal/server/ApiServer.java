package com.dorrenia.wishlocal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's API server (and the Google web services it calls). An in-memory HTTPS
 * server on 127.0.0.1 for tests and the start, also runnable alone from the project folder:
 * {@code java -Dserver.keystore=target/tls/server.p12 -cp target/test-classes com.dorrenia.wishlocal.server.ApiServer 8443}.
 * Routes: POST /api/&lt;method&gt; (form or multipart parameters, answered by Store in the envelope
 * {"code","msg","data"}; the session is the sweeper_session cookie), GET /images/[size/]&lt;id&gt;.jpg
 * (uploaded images), GET /m/more-apps (the more-apps page), POST /gcm/register (a new push
 * registration token as plain text) and GET /maps/api/... (GoogleWeb). Data files (config.json,
 * gazetteer.json) are read from the class path or else from stubs/server in the working folder.
 */
public class ApiServer {
	public static final String SESSION_COOKIE = "sweeper_session";
	private static final String KEYSTORE_PASSWORD = "changeit";
	private static final String DATA_FOLDER = "stubs/server/com/dorrenia/wishlocal/server/";

	private final HttpsServer mServer;
	private final ExecutorService mExecutor;
	private final Store mStore;
	private final GoogleWeb mGoogleWeb;
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();
	private final AtomicLong mPushTokenCounter = new AtomicLong();

	@SuppressWarnings("unchecked")
	private ApiServer(int port) throws Exception {
		mStore = new Store((Map<String, Object>) readDataFile("config.json"));
		mGoogleWeb = new GoogleWeb((Map<String, Object>) readDataFile("gazetteer.json"));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/tls/server.p12"));
		try {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (Throwable t) {
					t.printStackTrace();
					send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free one. */
	public static ApiServer start(int port) {
		try {
			ApiServer server = new ApiServer(port);
			server.mServer.start();
			return server;
		} catch (Exception e) {
			throw new IllegalStateException("Server stand-in failed to start", e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Server stand-in on https://127.0.0.1:" + server.getPort() + "/");
	}

	/** Reads a JSON data file from the class path, or else from stubs/server in the working folder. */
	static Object readDataFile(String name) throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream(name);
		if (in == null) {
			in = new FileInputStream(new File(DATA_FOLDER + name));
		}
		try {
			return Json.parse(new String(readAll(in), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	private void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		Params params = Params.parse(exchange.getRequestURI().getRawQuery(), body,
				exchange.getRequestHeaders().getFirst("Content-Type"));

		if (path.startsWith("/api/")) {
			handleApi(exchange, path.substring(5), params);
		} else if (path.startsWith("/images/")) {
			Store.Image image = mStore.getImage(path.substring(8));
			if (image == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, image.contentType, image.bytes);
			}
		} else if (path.equals("/m/more-apps")) {
			send(exchange, 200, "text/html; charset=utf-8", mStore.moreAppsPage().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/gcm/register")) {
			String token = "push-" + Long.toString(System.currentTimeMillis(), 36) + "-"
					+ mPushTokenCounter.incrementAndGet() + "-" + params.get("app");
			send(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
		} else {
			Map<String, Object> google = path.startsWith("/maps/api/") ? mGoogleWeb.handle(path, params) : null;
			if (google == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				sendJson(exchange, google);
			}
		}
	}

	private void handleApi(HttpExchange exchange, String method, Params params) throws IOException {
		String token = readSessionToken(exchange);
		Store.Call call = new Store.Call();
		call.params = params;
		call.userId = token != null ? mSessions.get(token) : null;
		String host = exchange.getRequestHeaders().getFirst("Host");
		call.baseUrl = "https://" + (host != null ? host : "127.0.0.1:" + getPort());

		Map<String, Object> envelope;
		try {
			Object data = mStore.call(method, call);
			envelope = Json.obj("code", 0, "msg", null, "data", data);
		} catch (Store.ApiError error) {
			envelope = Json.obj("code", error.code, "msg", error.getMessage(), "data", error.data);
		}

		if (call.signOut && token != null) {
			mSessions.remove(token);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
		}
		if (call.signedInUserId != null) {
			byte[] random = new byte[16];
			mRandom.nextBytes(random);
			StringBuilder newToken = new StringBuilder();
			for (byte b : random) {
				newToken.append(String.format("%02x", b));
			}
			mSessions.put(newToken.toString(), call.signedInUserId);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newToken + "; Path=/");
		}
		sendJson(exchange, envelope);
	}

	private static String readSessionToken(HttpExchange exchange) {
		if (exchange.getRequestHeaders().get("Cookie") == null) {
			return null;
		}
		for (String header : exchange.getRequestHeaders().get("Cookie")) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && !pair[1].isEmpty()) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static void sendJson(HttpExchange exchange, Object value) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
