package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger. Nothing is sent anywhere: each event is written
 * to the Android log, noting whether the user has limited event and data usage.
 */
public final class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	private final Context mContext;

	private AppEventsLogger(Context context) {
		mContext = context;
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context.getApplicationContext());
	}

	public void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Log.d(TAG, eventName + (parameters != null ? " " + parameters : "")
				+ (Settings.getLimitEventAndDataUsage(mContext) ? " (usage limited)" : ""));
	}
}
