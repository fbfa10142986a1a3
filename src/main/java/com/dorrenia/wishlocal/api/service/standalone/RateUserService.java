/*
 * Sends the rated user's id, the rating and the comment to the ratings endpoint and posts only the
 * outcome to the callbacks; the reply's data is not read.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

/**
 * Submits the signed-in user's rating of another user, with an optional comment.
 */
public class RateUserService extends SingleApiService {
	public void requestService(String userId, int rating, String comment, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/ratings/submit");
		request.addParameter("user_id", userId);
		// rating goes out as it is; no range is checked here.
		request.addParameter("rating", rating);
		request.addParameter("comment", comment);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) {
				// Nothing from the reply reaches the caller on success.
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
