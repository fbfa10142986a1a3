/*
 * Asks "local/get-sell-advertising" for an optional sold-item advert and returns it as a
 * WishSellAdvertisingInfo. handleSuccess calls back only when the response data contains
 * "sold_item". handleFailure passes just the message, without a code. Both callbacks are delivered
 * through postRunnable, and a null callback is skipped.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishSellAdvertisingInfo;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSellAdvertisingService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(WishSellAdvertisingInfo info);
	}
	
	public void requestService(final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/get-sell-advertising");
		
		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				final JSONObject responseData = response.getData();
				// Without a "sold_item" key the success path ends quietly: neither onSuccess nor
				// onFailure is called, so a caller waiting for a reply hears nothing.
				if (responseData.has("sold_item")) {
					// A "sold_item" value that is present but not a JSON object makes
					// getJSONObject throw, so nothing is posted in that case either.
					final WishSellAdvertisingInfo info = new WishSellAdvertisingInfo(responseData.getJSONObject("sold_item"));
		
					if (successCallback != null) {
						postRunnable(new Runnable() {
							public void run() {
								successCallback.onSuccess(info);
							}
						});
					}
				}
			}

			@Override
			public void handleFailure(final ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							// Only the message is passed on, because DefaultFailureCallback takes
							// no response code.
							failureCallback.onFailure(message);
						}
					});
				}
			}
		});
	}
}
