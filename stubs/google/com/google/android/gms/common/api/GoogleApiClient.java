package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiClient. The APIs it is built with are answered over
 * HTTP (see Places), so connecting needs no service binding and is done at once. Requests made
 * through a client that was never connected fail with Status.API_NOT_CONNECTED.
 */
public final class GoogleApiClient {
	private boolean mConnected;

	private GoogleApiClient() {
	}

	public void connect() {
		mConnected = true;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		/**
		 * Every API here works over HTTP with nothing to set up, so the client only needs to exist.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
