/*
 * Builds an OkHttp POST request for one server API method. The constructor fixes the URL and
 * User-Agent header, callers then add form fields through the addParameter overloads, and
 * buildRequest appends the shared client fields before producing the request. Every value goes
 * through the Object overload, which drops nulls and stringifies the rest. Because the global
 * fields are added at build time, they follow the caller's fields in the body, and each further
 * buildRequest call appends them again to the same form builder.
 */
package com.dorrenia.wishlocal.api;

import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.util.DeviceUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.ArrayList;

public class ApiRequest {
	private static final String PROTOCOL_SECURE = "https://";

	private static final String PATH_PREFIX_API = "/api/";

	private static final String PARAM_APP_DEVICE_ID = "app_device_id";
	private static final String PARAM_XSRF = "_xsrf";
	private static final String PARAM_APP_TYPE = "_app_type";
	private static final String PARAM_CLIENT = "_client";
	private static final String PARAM_CAPABILITIES = "_capabilities[]";
	private static final String PARAM_LAST_KNOWN_LOCATION = "_last_known_location";
	private static final String PARAM_VERSION = "_version";

	private static final String HEADER_USER_AGENT = "User-Agent";

	private static final String VALUE_DEFAULT_USER_AGENT = "Wish Application for Android";
	private static final String VALUE_TRUE = "true";
	private static final String VALUE_FALSE = "false";

	private Request.Builder mRequestBuilder;
	private FormEncodingBuilder mParamBuilder;
	
	/**
	 * The URL is resolved here, so the server host read at construction is used even if the
	 * configured host changes before buildRequest.
	 */
	public ApiRequest(String method) {
		mRequestBuilder = new Request.Builder().url(constructApiUrl(method));
		mRequestBuilder.addHeader(HEADER_USER_AGENT, getUserAgent());
		mParamBuilder = new FormEncodingBuilder();
	}
	
	/**
	 * Falls back in order: the stored "UserAgent" preference, then the JVM "http.agent" property,
	 * then the fixed default string.
	 */
	private String getUserAgent() {
		String userAgent = PreferenceUtil.getString("UserAgent");
		if (userAgent == null) {
			userAgent = System.getProperty("http.agent");
		}
		if (userAgent == null) {
			userAgent = VALUE_DEFAULT_USER_AGENT;
		}
		return userAgent;
	}

	public Request buildRequest() {
		prepareGlobalParameters();

		return mRequestBuilder.post(mParamBuilder.build()).build();
	}

	/**
	 * Each element is added under the same key, so a three-element list yields three pairs with
	 * that key. An empty list adds nothing, null elements are skipped, and a null list throws
	 * NullPointerException.
	 */
	public <T> void addParameter(String key, ArrayList<T> value) {
		for (T iter : value) {
			addParameter(key, iter);
		}
	}

	public <T> void addParameter(String key, T[] value) {
		for (T iter : value) {
			addParameter(key, iter);
		}
	}

	/**
	 * A null value adds no pair at all, so the key is absent rather than empty; other values use
	 * String.valueOf, for example a double 2.5 becomes "2.5".
	 */
	public void addParameter(String key, Object value) {
		if (value != null) {
			mParamBuilder.add(key, String.valueOf(value));
		}
	}

	public void addParameter(String key, int value) {
		addParameter(key, Integer.valueOf(value));
	}

	public void addParameter(String key, double value) {
		addParameter(key, Double.valueOf(value));
	}

	public void addParameter(String key, float value) {
		addParameter(key, Float.valueOf(value));
	}

	public void addParameter(String key, long value) {
		addParameter(key, Long.valueOf(value));
	}

	/**
	 * Booleans are sent as the literal strings "true" or "false".
	 */
	public void addParameter(String key, boolean value) {
		addParameter(key, value ? VALUE_TRUE : VALUE_FALSE);
	}

	/**
	 * The version is sent only when known. The location is the cached location JSON, otherwise the
	 * profile's default location as JSON, otherwise the field is left out.
	 */
	private void prepareGlobalParameters() {
		addParameter(PARAM_APP_DEVICE_ID, DeviceUtil.getDeviceId());
		addParameter(PARAM_XSRF, "1");
		addParameter(PARAM_CLIENT, DeviceUtil.getClientId());
		addParameter(PARAM_CAPABILITIES, DeviceUtil.getCapabilities());
		addParameter(PARAM_APP_TYPE, WishLocalApplication.getAppType());

		String versionNumber = WishLocalApplication.getInstance().getVersionNumber();
		if (versionNumber != null) {
			addParameter(PARAM_VERSION, versionNumber);
		}

		String lastKnownLocation = LocationManager.getInstance().getCachedLocationJson();
		if (lastKnownLocation == null && ProfileDataCenter.getInstance().getDefaultLocation() != null) {
			lastKnownLocation = ProfileDataCenter.getInstance().getDefaultLocation().getJSONString();
		}
		if (lastKnownLocation != null) {
			addParameter(PARAM_LAST_KNOWN_LOCATION, lastKnownLocation);
		}
	}

	private String constructApiUrl(String method) {
		return PROTOCOL_SECURE + ServerConfig.getInstance().getServerHost() + PATH_PREFIX_API + method;
	}
}
