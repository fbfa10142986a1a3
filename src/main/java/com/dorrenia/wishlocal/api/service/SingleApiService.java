package com.dorrenia.wishlocal.api.service;

/**
 * Runs one request at a time: starting a new request cancels the pending one, so only the latest
 * request calls back.
 */
public abstract class SingleApiService extends ApiService {
	@Override
	protected void onStartingRequest(String callIdentifier) {
		cancelAllRequests();
	}
}
