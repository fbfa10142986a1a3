package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's Settings: the "limit event and data usage" flag, kept in
 * SharedPreferences. Off until set.
 */
public final class Settings {
	private static final String PREFERENCES_NAME = "com.facebook.Settings";
	private static final String KEY_LIMIT_EVENT_AND_DATA_USAGE = "LimitEventAndDataUsage";

	private Settings() {
	}

	public static boolean getLimitEventAndDataUsage(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(KEY_LIMIT_EVENT_AND_DATA_USAGE, false);
	}

	public static void setLimitEventAndDataUsage(Context context, boolean limitEventAndDataUsage) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_LIMIT_EVENT_AND_DATA_USAGE, limitEventAndDataUsage).apply();
	}
}
