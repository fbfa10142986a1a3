/*
 * Fetches a user profile by id from "local/profile/get" and returns the parsed WishUser. When the
 * returned user is the signed-in one, it first refreshes the shared ProfileDataCenter and only
 * then posts onSuccess. Failures pass the message and the response code through postRunnable, or
 * -1 when there is no response. Null callbacks are skipped.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

public class GetProfileService extends SingleApiService {
	public static final int ERROR_CODE_USER_DELETED = 21;
	
	public interface SuccessCallback {
		public void onSuccess(WishUser user);
	}
	
	public void requestService(String userId, final SuccessCallback successCallback, final ApiService.DefaultCodeFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/profile/get");
		request.addParameter("user_id", userId);
		
		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				final WishUser user = new WishUser(response.getData().getJSONObject("user"));
				
				// Checking for null first means a signed-out state, with no user id, skips
				// caching. Only a match with the signed-in id refreshes shared state; other users'
				// profiles are just returned.
				if (AuthenticationDataCenter.getInstance().getUserId() != null && AuthenticationDataCenter.getInstance().getUserId().equals(user.getUserId())) {
					// This runs inside handleSuccess itself rather than in the posted Runnable, so
					// the data center already holds this profile by the time onSuccess executes.
					ProfileDataCenter.getInstance().initializeData(user);
				}
				
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(user);
						}
					});
				}
			}

			@Override
			public void handleFailure(final ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							// -1 marks a failure without a response. Otherwise callers receive the
							// server code, which they can compare against ERROR_CODE_USER_DELETED.
							failureCallback.onFailure(message, response != null ? response.getCode() : -1);
						}
					});
				}
			}
			
			
		});
	}
}
