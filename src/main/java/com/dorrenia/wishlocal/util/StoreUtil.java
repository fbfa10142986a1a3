package com.dorrenia.wishlocal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the app store.
 */
public class StoreUtil {
	private static final String STORE_APP_URL = "market://details?id=";
	private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Uses the store app when one is installed, otherwise the store's web page in a browser.
	 */
	public static void startStoreActivity(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP_URL + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
			} catch (ActivityNotFoundException ignored) {
				// no store and no browser
			}
		}
	}
}
