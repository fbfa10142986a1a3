package com.dorrenia.wishlocal.api.datacenter;

import android.os.Bundle;

import com.dorrenia.wishlocal.util.JsonUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is signed in. The session itself is the cookie that HttpCookieManager keeps; this holds the
 * signed-in user's id, and no id means signed out.
 */
public class AuthenticationDataCenter extends DataCenter {
	private static final String PREFERENCE_SERIALIZATION = "AuthenticationDataCenter";

	private static final String KEY_USER_ID = "userId";

	private static AuthenticationDataCenter sInstance = new AuthenticationDataCenter();

	private String mUserId;

	public static AuthenticationDataCenter getInstance() {
		return sInstance;
	}

	private AuthenticationDataCenter() {
		clearData();
	}

	public void initializeData(String userId) {
		synchronized (this) {
			mUserId = userId;
		}
		triggerUpdateEvent();
		markForSerialization();
	}

	public synchronized boolean isLoggedIn() {
		return mUserId != null;
	}

	public synchronized String getUserId() {
		return mUserId;
	}

	@Override
	public void refresh() {}

	@Override
	protected void cancelAllRequests() {}

	@Override
	protected DataCenter.RefreshMode getRefreshMode() {
		return DataCenter.RefreshMode.MANUAL;
	}

	@Override
	protected String getSerializationPreferenceName() {
		return PREFERENCE_SERIALIZATION;
	}

	@Override
	protected String getSerializationFileName() {
		return null;
	}

	/**
	 * Like the config, the session is not restored while the ForceRelogin preference is set.
	 */
	@Override
	protected boolean canDeserialize() {
		return !PreferenceUtil.getBoolean("ForceRelogin");
	}

	@Override
	protected synchronized void clearData() {
		mUserId = null;
	}

	@Override
	protected synchronized JSONObject getSerializationData() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_USER_ID, mUserId);
		} catch (JSONException e) {
			// a string value does not fail
		}
		return json;
	}

	@Override
	protected boolean processSerializedData(JSONObject data, Bundle extraInformation) {
		String userId = JsonUtil.optString(data, KEY_USER_ID);
		if (userId == null) {
			return false;
		}
		initializeData(userId);
		return true;
	}
}
