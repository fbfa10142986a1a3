/*
 * Tells the server, through "notification/clicked", that the user opened a notification and
 * whether it came from a push. The response body is ignored: success or failure only triggers the
 * matching optional callback, and each callback is posted through postRunnable.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

public class ClickNotificationService extends SingleApiService {

	/**
	 * notificationNumber and bucketNumber go out under different parameter names, so keep the
	 * mapping when editing.
	 */
	public void requestService(int notificationNumber, int bucketNumber, boolean fromPush, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("notification/clicked");
		request.addParameter("bucket_num", bucketNumber);
		request.addParameter("notification_num", notificationNumber);
		// fromPush is sent as a boolean "from_push" flag alongside the two numbers.
		request.addParameter("from_push", fromPush);
	
		startService(request, new ApiService.ApiCallback() {
			
			@Override
			public void handleSuccess(ApiResponse response) {
				// Null callbacks are allowed, and in that case no runnable is posted.
				if (successCallback != null) {
					postRunnable(new Runnable() {
						
						@Override
						public void run() {
							successCallback.onSuccess();
						}
					});
				}
			}
			
			@Override
			public void handleFailure(ApiResponse response, final String errorMessage) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						
						@Override
						public void run() {
							failureCallback.onFailure(errorMessage);
						}
					});
				}
			}

			@Override
			public String getCallIdentifier() {
				return null;
			}
		});
	}
}
