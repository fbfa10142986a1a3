/*
 * Sends an email address to the reset endpoint and posts the reply's message to the success
 * callback, or the server's failure message to the failure callback.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

/**
 * Asks the server to send a password reset to an email address. The server's "message" tells the
 * user what happens next.
 */
public class ResetPasswordService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(String successMessage);
	}

	public void requestService(String email, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/user/reset-password");
		// The address is sent as it is, with no format check here.
		request.addParameter("email", email);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) {
				// Read with JsonUtil.optString, so a reply without a message still succeeds and
				// passes on whatever optString yields for a missing key.
				final String successMessage = JsonUtil.optString(response.getData(), "message");

				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(successMessage);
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
