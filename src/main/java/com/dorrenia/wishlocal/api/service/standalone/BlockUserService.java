/*
 * Blocks or unblocks another user through the "local/user/block" request and reports the outcome
 * through callbacks. requestService builds the request, and the anonymous callback turns the
 * response's "user" object into a WishUser, handing each callback to postRunnable rather than
 * calling it directly. The two error-code constants are also given to the base class through
 * getSuccessLikeErrorCodes.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

public class BlockUserService extends SingleApiService {
	
	public interface SuccessCallback {
		void onSuccess(WishUser updatedUser);
	}
	
	public static final int ERROR_CODE_USER_ALREADY_BLOCKED = 11;
	public static final int ERROR_CODE_USER_ALREADY_UNBLOCKED = 12;
	
	/**
	 * shouldBlock picks the direction: true blocks blockeeId, false unblocks it.
	 */
	public void requestService(String blockeeId, boolean shouldBlock, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/user/block");
		request.addParameter("blockee_id", blockeeId);
		request.addParameter("should_block", shouldBlock);
		
		startService(request, new ApiService.ApiCallback() {
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				if (successCallback != null) {
					// has() alone would accept an explicit JSON null, but isNull() sends that case
					// to the onSuccess(null) path, so callers must accept a null user.
					if (response.getData().has("user") && !response.getData().isNull("user")) {
						// The WishUser is built before posting, so a JSONException comes out of
						// handleSuccess rather than out of the posted runnable.
						final WishUser updatedUser = new WishUser(response.getData().getJSONObject("user"));
						postRunnable(new Runnable() {
							
							@Override
							public void run() {
								successCallback.onSuccess(updatedUser);
							}
						});
					} else {
						postRunnable(new Runnable() {
							
							@Override
							public void run() {
								successCallback.onSuccess(null);
							}
						});
					}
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

	@Override
	protected int[] getSuccessLikeErrorCodes() {
		// Gives the base class the already-blocked (11) and already-unblocked (12) codes as its
		// answer to the success-like error-code query.
		return new int[] { ERROR_CODE_USER_ALREADY_BLOCKED, ERROR_CODE_USER_ALREADY_UNBLOCKED };
	}
}
