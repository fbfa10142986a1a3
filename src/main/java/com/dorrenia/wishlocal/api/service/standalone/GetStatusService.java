/*
 * Requests the three unviewed counts, reads them inside handleSuccess and posts them together to
 * the success callback in the order buyer, seller, notification; a failure posts the server's
 * message.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

/**
 * Fetches the signed-in user's unviewed counts: messages in threads where the user buys, messages
 * in threads where the user sells, and notifications.
 */
public class GetStatusService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(int unviewedBuyerMessageCount, int unviewedSellerMessageCount, int unviewedNotificationCount);
	}

	public void requestService(final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/status/get");

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// All three keys are read with getInt, so each one is required: if any is missing,
				// the JSONException stops the method before the callback is posted, and no partial
				// set of counts is ever delivered.
				final int buyerCount = response.getData().getInt("unviewed_buyer_message_count");
				final int sellerCount = response.getData().getInt("unviewed_seller_message_count");
				final int notificationCount = response.getData().getInt("unviewed_notification_count");

				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(buyerCount, sellerCount, notificationCount);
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
