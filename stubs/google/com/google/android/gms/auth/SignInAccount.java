package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google sign-in: signs in this device's own Google account. The account id is a
 * random UUID made once and kept in SharedPreferences; the access token is a random UUID kept
 * from sign-in to sign-out, so the next sign-in after a sign-out gets a new one.
 */
public final class SignInAccount {
	private static final String PREFERENCES_NAME = "com.google.android.gms.auth.SignInAccount";
	private static final String KEY_ID = "Id";
	private static final String KEY_ACCESS_TOKEN = "AccessToken";

	private final String mId;
	private final String mAccessToken;

	private SignInAccount(String id, String accessToken) {
		mId = id;
		mAccessToken = accessToken;
	}

	public static SignInAccount signIn(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String id = preferences.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		String accessToken = preferences.getString(KEY_ACCESS_TOKEN, null);
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
		}
		preferences.edit().putString(KEY_ID, id).putString(KEY_ACCESS_TOKEN, accessToken).apply();
		return new SignInAccount(id, accessToken);
	}

	public static void signOut(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(KEY_ACCESS_TOKEN).apply();
	}

	public String getId() {
		return mId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getDisplayName() {
		return "Google User";
	}

	/**
	 * Built from the account id on the reserved example.com domain.
	 */
	public String getEmail() {
		return "google-" + mId.substring(0, 8) + "@example.com";
	}
}
