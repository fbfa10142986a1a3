/*
 * Marks a message thread as viewed up to a given message by sending the thread id and the last
 * seen message id to local/message/view. On success it refreshes the shared status store and then
 * posts the optional success callback. On failure only the error message is relayed.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.StatusDataCenter;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

public class ViewMessageService extends SingleApiService {
	public void requestService(String messageThreadId, String lastSeenMessageId,
			final ApiService.DefaultSuccessCallback successCallback,
			final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/message/view");

		request.addParameter("message_thread_id", messageThreadId);
		request.addParameter("last_seen_id", lastSeenMessageId);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public void handleSuccess(ApiResponse response) {
				// The refresh runs on every success, even when no success callback was given, and
				// it runs before the callback is posted.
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
