package com.dorrenia.wishlocal.api.service;

import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches plain JSON from a full URL outside the app's API, so the reply has no code/msg/data
 * envelope. One request at a time, like SingleApiService.
 */
public abstract class ExternalJsonApiService extends SingleApiService {
	public interface ExternalJsonApiCallback {
		public void handleSuccess(JSONObject response) throws JSONException;
		public void handleFailure(String errorMessage);
	}

	/**
	 * A network failure, a body that is not JSON, or a JSONException from handleSuccess goes to
	 * handleFailure.
	 */
	protected void startService(Request request, final ExternalJsonApiCallback callback) {
		startJsonRequest(request, null, new JsonCallback() {
			@Override
			public void handleJson(JSONObject json) throws JSONException {
				callback.handleSuccess(json);
			}

			@Override
			public void handleError(String errorMessage) {
				callback.handleFailure(errorMessage);
			}
		});
	}
}
