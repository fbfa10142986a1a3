package com.dorrenia.wishlocal.http;

import com.dorrenia.wishlocal.util.PreferenceUtil;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the cookies of the HTTP client and copies them into the WebView. Every change is saved to
 * preferences, so the session survives a restart of the app.
 */
public class HttpCookieManager {
	private static final String PREFERENCE_COOKIES = "HttpCookies";

	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_PATH = "path";
	private static final String KEY_SECURE = "secure";
	private static final String KEY_HTTP_ONLY = "http_only";
	private static final String KEY_EXPIRY = "expiry";

	private static HttpCookieManager sInstance;

	private CookieManager mCookieManager;

	public static synchronized HttpCookieManager getInstance() {
		if (sInstance == null) {
			sInstance = new HttpCookieManager();
		}
		return sInstance;
	}

	private HttpCookieManager() {
		mCookieManager = new CookieManager(new PersistentCookieStore(), null);
	}

	public CookieManager getCookieManager() {
		return mCookieManager;
	}

	public void clearCookies() {
		mCookieManager.getCookieStore().removeAll();
	}

	/**
	 * Lets the WebView take cookies and drops its old session cookies; the removal finishes
	 * asynchronously, before setupWebviewCookies is called.
	 */
	public void prepareToSetupWebviewCookies() {
		android.webkit.CookieManager webviewCookieManager = android.webkit.CookieManager.getInstance();
		webviewCookieManager.setAcceptCookie(true);
		webviewCookieManager.removeSessionCookies(null);
	}

	/**
	 * Copies the client's cookies into the WebView, so pages it loads share the app's session.
	 */
	public void setupWebviewCookies() {
		android.webkit.CookieManager webviewCookieManager = android.webkit.CookieManager.getInstance();
		for (HttpCookie cookie : mCookieManager.getCookieStore().getCookies()) {
			if (cookie.getDomain() == null) {
				continue;
			}
			String path = cookie.getPath() != null ? cookie.getPath() : "/";
			webviewCookieManager.setCookie("https://" + cookie.getDomain() + path,
					cookie.getName() + "=" + cookie.getValue() + "; path=" + path);
		}
		webviewCookieManager.flush();
	}

	/**
	 * An in-memory store that writes all its cookies to preferences after each change and reads
	 * them back when created. Expiry is kept as an absolute time, so a restart does not extend a
	 * cookie's life.
	 */
	private static class PersistentCookieStore implements CookieStore {
		private CookieStore mStore = new CookieManager().getCookieStore();
		private HashMap<HttpCookie, Long> mExpiryTimes = new HashMap<HttpCookie, Long>();

		public PersistentCookieStore() {
			long now = System.currentTimeMillis();
			for (JSONObject json : PreferenceUtil.getJsonObjectArray(PREFERENCE_COOKIES)) {
				try {
					HttpCookie cookie = new HttpCookie(json.getString(KEY_NAME), json.getString(KEY_VALUE));
					cookie.setVersion(0);
					cookie.setDomain(json.optString(KEY_DOMAIN, null));
					cookie.setPath(json.optString(KEY_PATH, null));
					cookie.setSecure(json.optBoolean(KEY_SECURE));
					cookie.setHttpOnly(json.optBoolean(KEY_HTTP_ONLY));
					long expiry = json.optLong(KEY_EXPIRY, -1);
					if (expiry >= 0) {
						if (expiry <= now) {
							continue;
						}
						cookie.setMaxAge((expiry - now) / 1000);
					}
					addToStore(getCookieUri(cookie), cookie, now);
				} catch (JSONException e) {
					// an unreadable cookie is dropped
				}
			}
		}

		private static URI getCookieUri(HttpCookie cookie) {
			if (cookie.getDomain() == null) {
				return null;
			}
			try {
				return new URI("https", cookie.getDomain(), cookie.getPath() != null ? cookie.getPath() : "/", null);
			} catch (URISyntaxException e) {
				return null;
			}
		}

		private void addToStore(URI uri, HttpCookie cookie, long now) {
			mStore.add(uri, cookie);
			mExpiryTimes.put(cookie, cookie.getMaxAge() < 0 ? -1 : now + cookie.getMaxAge() * 1000);
		}

		private void save() {
			ArrayList<JSONObject> cookies = new ArrayList<JSONObject>();
			for (HttpCookie cookie : mStore.getCookies()) {
				try {
					JSONObject json = new JSONObject();
					json.put(KEY_NAME, cookie.getName());
					json.put(KEY_VALUE, cookie.getValue());
					json.put(KEY_DOMAIN, cookie.getDomain());
					json.put(KEY_PATH, cookie.getPath());
					json.put(KEY_SECURE, cookie.getSecure());
					json.put(KEY_HTTP_ONLY, cookie.isHttpOnly());
					Long expiry = mExpiryTimes.get(cookie);
					json.put(KEY_EXPIRY, expiry != null ? expiry.longValue() : -1);
					cookies.add(json);
				} catch (JSONException e) {
					// not written, so not restored
				}
			}
			PreferenceUtil.setJsonObjectArray(PREFERENCE_COOKIES, cookies);
		}

		@Override
		public synchronized void add(URI uri, HttpCookie cookie) {
			addToStore(uri, cookie, System.currentTimeMillis());
			save();
		}

		@Override
		public synchronized List<HttpCookie> get(URI uri) {
			return mStore.get(uri);
		}

		@Override
		public synchronized List<HttpCookie> getCookies() {
			return mStore.getCookies();
		}

		@Override
		public synchronized List<URI> getURIs() {
			return mStore.getURIs();
		}

		@Override
		public synchronized boolean remove(URI uri, HttpCookie cookie) {
			boolean removed = mStore.remove(uri, cookie);
			mExpiryTimes.remove(cookie);
			save();
			return removed;
		}

		@Override
		public synchronized boolean removeAll() {
			boolean removed = mStore.removeAll();
			mExpiryTimes.clear();
			save();
			return removed;
		}
	}
}
