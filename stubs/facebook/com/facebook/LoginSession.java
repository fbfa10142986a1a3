package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Facebook Login: opens a session for this device's own Facebook account. The user id
 * is a random UUID made once and kept in SharedPreferences; the access token is a random UUID kept
 * from open to close, so the next open after a close gets a new one.
 */
public final class LoginSession {
	private static final String PREFERENCES_NAME = "com.facebook.LoginSession";
	private static final String KEY_USER_ID = "UserId";
	private static final String KEY_ACCESS_TOKEN = "AccessToken";

	private final String mUserId;
	private final String mAccessToken;

	private LoginSession(String userId, String accessToken) {
		mUserId = userId;
		mAccessToken = accessToken;
	}

	public static LoginSession open(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String userId = preferences.getString(KEY_USER_ID, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
		}
		String accessToken = preferences.getString(KEY_ACCESS_TOKEN, null);
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
		}
		preferences.edit().putString(KEY_USER_ID, userId).putString(KEY_ACCESS_TOKEN, accessToken).apply();
		return new LoginSession(userId, accessToken);
	}

	public static void close(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(KEY_ACCESS_TOKEN).apply();
	}

	public String getUserId() {
		return mUserId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getName() {
		return "Facebook User";
	}

	/**
	 * Built from the user id on the reserved example.com domain.
	 */
	public String getEmail() {
		return "facebook-" + mUserId.substring(0, 8) + "@example.com";
	}
}
