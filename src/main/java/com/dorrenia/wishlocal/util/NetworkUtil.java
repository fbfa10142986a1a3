/*
 * Reports whether the device has a connected network, asking the system connectivity service
 * through the application context.
 */
package com.dorrenia.wishlocal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * Network state. Needs the ACCESS_NETWORK_STATE permission.
 */
public class NetworkUtil {

	/**
	 * True when there is a connected network.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) WishLocalApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as offline.
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}
}
