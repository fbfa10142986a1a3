/*
 * Builds a log request from an event type, an optional param and a map of extra information
 * flattened into separate parameters, and runs it on a MultiApiService; the shorter overload just
 * passes null for the map. The callbacks are posted through postRunnable and learn only whether
 * the request succeeded.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.MultiApiService;

import java.util.HashMap;
import java.util.Map;

/**
 * Records one analytics event on the server. Events run side by side, so none cancels another.
 */
public class LogService extends MultiApiService {
	public void requestService(int eventType, String param, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		requestService(eventType, param, null, successCallback, failureCallback);
	}

	/**
	 * param and each extraInfo entry are optional; an entry goes out as extra_info[key].
	 */
	public void requestService(int eventType, String param, HashMap<String, String> extraInfo, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("mobile/log");
		request.addParameter("event_type", eventType);
		request.addParameter("param", param);
		if (extraInfo != null) {
			// Each key is spliced into the parameter name, so a map entry "source" → "feed"
			// becomes the parameter extra_info[source] with the value feed. An empty map adds
			// nothing, and the order follows HashMap iteration, which is unspecified.
			for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
				request.addParameter("extra_info[" + entry.getKey() + "]", entry.getValue());
			}
		}

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) {
				// The reply body is not read; success only means the server accepted the event.
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess();
						}
					});
				}
			}

			@Override
			public void handleFailure(ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							failureCallback.onFailure(message);
						}
					});
				}
			}
		});
	}
}
