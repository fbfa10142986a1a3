package com.dorrenia.wishlocal.api.service;

/**
 * Runs several requests at once. A new request cancels only the pending one with the same call
 * identifier; requests without an identifier never cancel each other.
 */
public abstract class MultiApiService extends ApiService {
	@Override
	protected void onStartingRequest(String callIdentifier) {
		if (callIdentifier != null) {
			cancelRequests(callIdentifier);
		}
	}
}
