/*
 * Only code 0 is a success here; Play services also counts negative codes.
 */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: a status code, 0 meaning success.
 */
public final class Status {
	public static final int SUCCESS = 0;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int ERROR = 13;
	public static final int TIMEOUT = 15;
	public static final int API_NOT_CONNECTED = 17;

	private final int mStatusCode;
	private final String mStatusMessage;

	public Status(int statusCode, String statusMessage) {
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return mStatusCode == SUCCESS;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}";
	}
}
