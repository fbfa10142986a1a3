/*
 * Each test starts an HTTPS server on a free loopback port and points ServerConfig at it. It then
 * makes one real service call and waits on a flag that the callback sets. The server's single
 * handler appends each decoded request body and its Cookie header to two lists under one lock. It
 * answers every request with status 200 and whatever mReply holds at that moment. So a test sets
 * mReply before the call it triggers, and reads the lists only after waitFor returns; stopListener
 * shuts the server after each test.
 */
package com.dorrenia.wishlocal.api;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductService;
import com.dorrenia.wishlocal.api.service.standalone.ReportProductService;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The request and reply handling of every API service, against a local HTTPS listener that records
 * what the app sends and answers what the test gives it.
 */
public class ApiLayerTest extends AppTestCase {
	/**
	 * Null until startListener runs, which is why stopListener checks it before stopping.
	 */
	private HttpsServer mListener;
	/**
	 * One URL-decoded body per request, in arrival order. In the first test signUp runs before the
	 * listener exists, so index 0 is the report request.
	 */
	private final List<String> mBodies = new ArrayList<String>();
	/**
	 * Kept in step with mBodies, same index for the same request. It holds the text "null" when no
	 * Cookie header came, because of String.valueOf.
	 */
	private final List<String> mCookies = new ArrayList<String>();
	/**
	 * volatile because the handler reads it on the server's thread while the test thread assigns
	 * it.
	 */
	private volatile String mReply;

	/**
	 * Loads a PKCS12 key store from the server.keystore system property, falling back to a path
	 * under target. It then builds a TLS context from its keys, with the default trust managers
	 * and random source given by the two nulls.
	 */
	private void startListener() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/tls/server.p12"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, read back from getAddress below; backlog 0 asks
		// for the system default.
		mListener = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mListener.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mListener.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The body is read in full before replying. Decoding turns form encoding such as
				// %5B%5D back into the brackets the assertions search for.
				byte[] body = exchange.getRequestBody().readAllBytes();
				synchronized (mBodies) {
					// Both lists are appended inside one lock, so a body and its cookie always
					// share an index.
					mBodies.add(URLDecoder.decode(new String(body, "UTF-8"), "UTF-8"));
					mCookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
				}
				// mReply is read at request time, so a reassignment between calls changes the next
				// answer.
				byte[] reply = mReply.getBytes("UTF-8");
				// The length is the UTF-8 byte count, not the character count, so replies with
				// multi-byte text are framed correctly.
				exchange.sendResponseHeaders(200, reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			}
		});
		mListener.start();
		// ServerConfig is a shared instance, so every later service call in the test goes to this
		// listener's port.
		ServerConfig.getInstance().setServerHost("127.0.0.1:" + mListener.getAddress().getPort());
	}

	@After
	public void stopListener() {
		if (mListener != null) {
			mListener.stop(0);
		}
	}

	@Test
	public void requestCarriesItsParametersTheGlobalOnesAndTheSessionCookie() throws Exception {
		// Signing up first gives the app a session cookie and the global parameters that the
		// assertions then expect on the report request.
		signUp("Ada");
		startListener();
		mReply = "{\"code\":0,\"data\":{}}";
		// A one-element array lets the anonymous callback set a flag that the test polls.
		final boolean[] done = new boolean[1];
		new ReportProductService().requestService("p42", "broken", new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}
		}, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});

		String body = mBodies.get(0);
		assertTrue(body, body.contains("product_id=p42") && body.contains("broken"));
		assertTrue(body, body.contains("app_device_id=") && body.contains("_client=androidapp")
				&& body.contains("_capabilities[]=") && body.contains("_app_type=") && body.contains("_xsrf=1"));
		assertTrue(mCookies.get(0), mCookies.get(0).contains("sweeper_session="));
	}

	@Test
	public void errorEnvelopeAndUnreadableReplyReachTheFailureCallback() throws Exception {
		startListener();
		final String[] message = new String[1];
		// The code starts at 0, and the failed check treats any non-zero code as the callback
		// having run, so each expected failure must report a non-zero code.
		final int[] code = new int[] { 0 };
		ApiService.DefaultCodeFailureCallback failure = new ApiService.DefaultCodeFailureCallback() {
			@Override
			public void onFailure(String errorMessage, int errorCode) {
				message[0] = errorMessage;
				code[0] = errorCode;
			}
		};
		Callable<Boolean> failed = new Callable<Boolean>() {
			public Boolean call() {
				return code[0] != 0;
			}
		};

		// An envelope with a non-zero code is an error: its msg and code are passed to onFailure,
		// and 21 must equal ERROR_CODE_PRODUCT_REMOVED.
		mReply = "{\"code\":21,\"msg\":\"This item was removed\"}";
		new GetProductService().requestService("p1", null, failure);
		waitFor(failed);
		assertEquals("This item was removed", message[0]);
		assertEquals(GetProductService.ERROR_CODE_PRODUCT_REMOVED, code[0]);

		// Reset so that waitFor waits for the second failure instead of returning at once on the
		// first one's code.
		code[0] = 0;
		// A body that is not JSON reaches onFailure with a null message and code -1.
		mReply = "not json";
		new GetProductService().requestService("p1", null, failure);
		waitFor(failed);
		assertNull(message[0]);
		assertEquals(-1, code[0]);
	}
}
