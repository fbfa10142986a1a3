/*
 * Reports a notification as viewed by sending its number and bucket to notification/viewed. A
 * successful reply refreshes the shared status store before the optional success callback is
 * posted. A failure just forwards the error message to the failure callback when one is present.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.StatusDataCenter;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

public class ViewNotificationService extends SingleApiService {
	public void requestService(int notificationNumber, int bucket,
			final ApiService.DefaultSuccessCallback successCallback,
			final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("notification/viewed");

		// Both values are plain ints, so there is no null case here. The bucket goes out as
		// bucket_num and the number as notification_num.
		request.addParameter("bucket_num", bucket);
		request.addParameter("notification_num", notificationNumber);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public void handleSuccess(ApiResponse response) {
				StatusDataCenter.getInstance().refresh();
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
