package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the result code of setting up a library.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
