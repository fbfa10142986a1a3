/*
 * Adds a product to the user's wishlist by sending its id as contest_id to contest/enter on the
 * multi-call service base, where getSuccessLikeErrorCodes marks one server error code as a
 * success. On success it logs a Facebook analytics event and posts the success callback. Failures
 * are forwarded to the failure callback.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.MultiApiService;
import com.dorrenia.wishlocal.social.facebook.FacebookManager;

public class WishForProductService extends MultiApiService {
	@Override
	protected int[] getSuccessLikeErrorCodes() {
		// Error code 10 is treated as success
		return new int[] { 10 };
	}

	public void requestService(final String productId, final ApiService.DefaultSuccessCallback successCallback,
			final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("contest/enter");
		request.addParameter("contest_id", productId);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public void handleSuccess(ApiResponse response) {
				// The event is logged inside this null check, so a call made without a success
				// callback records no event.
				if (successCallback != null) {
					// logs the event to facebook
					FacebookManager.getInstance().getLogger().logEvent("fb_mobile_add_to_wishlist");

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
				return productId;
			}
		});
	}
}
