/*
 * Requests one bucket of notifications, parses the notifications array and bucket_count inside
 * handleSuccess, and posts both to the success callback; a failure posts the server's message
 * instead.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishNotification;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one bucket (page) of the signed-in user's notifications, newest first. bucketCount is
 * how many buckets the server holds.
 */
public class GetNotificationsService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(ArrayList<WishNotification> notifications, int bucketCount);
	}

	/**
	 * bucket is sent as it is, with no range check here.
	 */
	public void requestService(int bucket, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("notification/get");
		request.addParameter("bucket_num", bucket);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				final ArrayList<WishNotification> notifications = JsonUtil.parseArray(response.getData(), "notifications", new JsonUtil.DataParser<WishNotification, JSONObject>() {
					@Override
					public WishNotification parseData(JSONObject object) throws JSONException {
						return new WishNotification(object);
					}
				});
				// getInt throws JSONException when bucket_count is missing, so the notifications
				// parsed above are dropped and the success callback is not posted.
				final int bucketCount = response.getData().getInt("bucket_count");

				// Parsing runs even with no success callback, so a bad reply fails the same way
				// either way.
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(notifications, bucketCount);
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
