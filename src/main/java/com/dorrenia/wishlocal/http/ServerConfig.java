package com.dorrenia.wishlocal.http;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.PreferenceUtil;

/**
 * The hosts the app talks to, each as host[:port] without a scheme. Both are kept in preferences;
 * a host that was never set falls back to its default.
 */
public class ServerConfig {
	private static final String PREFERENCE_SERVER_HOST = "ServerHost";
	private static final String PREFERENCE_GOOGLE_HOST = "GoogleHost";

	private static final String DEFAULT_GOOGLE_HOST = "maps.googleapis.com";

	private static ServerConfig sInstance = new ServerConfig();

	public static ServerConfig getInstance() {
		return sInstance;
	}

	/**
	 * The API host; the default comes from the default_server_host string resource.
	 */
	public String getServerHost() {
		String host = PreferenceUtil.getString(PREFERENCE_SERVER_HOST);
		if (host == null) {
			host = WishLocalApplication.getInstance().getString(R.string.default_server_host);
		}
		return host;
	}

	/**
	 * A null host goes back to the default.
	 */
	public void setServerHost(String host) {
		PreferenceUtil.setString(PREFERENCE_SERVER_HOST, host);
	}

	/**
	 * The host of the Google web services (geocoding and places).
	 */
	public String getGoogleHost() {
		return PreferenceUtil.getString(PREFERENCE_GOOGLE_HOST, DEFAULT_GOOGLE_HOST);
	}

	public void setGoogleHost(String host) {
		PreferenceUtil.setString(PREFERENCE_GOOGLE_HOST, host);
	}
}
