package com.dorrenia.wishlocal.http;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * The one HTTP client of the app. Its cookies go through HttpCookieManager, so the session cookie
 * is sent with every request and kept across restarts.
 */
public class WishHttpClient {
	private static WishHttpClient sInstance;

	private OkHttpClient mClient;

	public static synchronized WishHttpClient getInstance() {
		if (sInstance == null) {
			sInstance = new WishHttpClient();
		}
		return sInstance;
	}

	private WishHttpClient() {
		mClient = new OkHttpClient();
		mClient.setCookieHandler(HttpCookieManager.getInstance().getCookieManager());
	}

	public OkHttpClient getClient() {
		return mClient;
	}

	/**
	 * Enqueues the request; the callback runs on one of the client's worker threads.
	 */
	public Call startRequest(Request request, Callback callback) {
		Call call = mClient.newCall(request);
		call.enqueue(callback);
		return call;
	}

	public void cancelRequest(Call call) {
		call.cancel();
	}
}
