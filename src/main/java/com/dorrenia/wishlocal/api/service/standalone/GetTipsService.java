/*
 * Loads the list of tips from "local/message/get-tips" and returns them as WishTips objects.
 * JsonUtil.parseArray reads the "tips" entry of the response data, and the anonymous DataParser
 * turns each JSONObject element into one WishTips. The finished list is handed to onSuccess
 * through postRunnable. Failures pass only the message, and null callbacks are skipped.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishTips;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTipsService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(ArrayList<WishTips> tips);
	}
	
	public void requestService(final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/message/get-tips");
		
		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// The whole list is built before anything is posted, so onSuccess receives every
				// tip at once. A JSONException thrown from parseData leaves handleSuccess without
				// posting.
				final ArrayList<WishTips> tips = JsonUtil.parseArray(response.getData(), "tips", new JsonUtil.DataParser<WishTips, JSONObject>() {
					@Override
					public WishTips parseData(JSONObject object) throws JSONException {
						// Each element is converted independently; the order of the list follows
						// the order in which parseArray hands the elements over.
						return new WishTips(object);
					}
				});
				
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(tips);
						}
					});
				}
			}

			@Override
			public void handleFailure(final ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							// The response code is dropped; DefaultFailureCallback receives only
							// the message.
							failureCallback.onFailure(message);
						}
					});
				}
			}

			
		});
	}
}
