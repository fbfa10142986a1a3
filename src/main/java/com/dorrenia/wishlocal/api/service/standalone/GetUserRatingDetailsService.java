/*
 * Fetches one user's rating summary from "local/ratings/get-single", returning the user record
 * together with an optional rating. handleSuccess always builds the WishUser, but builds a
 * WishUserRating only when a "rating" value is present and passes null otherwise. onSuccess must
 * therefore accept a null rating. Failures pass the message and the response code, or -1 without a
 * response, so callers can match ERROR_CODE_USER_DELETED.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.model.WishUserRating;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;

public class GetUserRatingDetailsService extends SingleApiService {
	/**
	 * Callers compare this against the code given to the failure callback; the class itself never
	 * reads it.
	 */
	public static final int ERROR_CODE_USER_DELETED = 21;
	
	public interface SuccessCallback {
		public void onSuccess(WishUser user, WishUserRating rating);
	}
	
	public void requestService(String userId, final SuccessCallback successCallback, final ApiService.DefaultCodeFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/ratings/get-single");
		request.addParameter("user_id", userId);
		
		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// The "user" object is required: if it is missing, getJSONObject throws before the
				// rating is examined or anything is posted.
				final WishUser user = new WishUser(response.getData().getJSONObject("user"));
				// JsonUtil.hasValue decides between parsing the rating and passing null. A
				// response without a rating still counts as a success.
				final WishUserRating rating = JsonUtil.hasValue(response.getData(), "rating") ? new WishUserRating(response.getData().getJSONObject("rating")) : null;

				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(user, rating);
						}
					});
				}
			}

			@Override
			public void handleFailure(final ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							// -1 stands for a failure with no response to read a code from.
							failureCallback.onFailure(message, response != null ? response.getCode() : -1);
						}
					});
				}
			}
			
			
		});
	}
}
