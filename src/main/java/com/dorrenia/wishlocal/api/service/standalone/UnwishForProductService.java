/*
 * Asks the server to hide a product for the current user by sending its id as cid to
 * user/profile/hide/contest, using the multi-call service base. An error code listed by
 * getSuccessLikeErrorCodes is handled like a success, and both outcomes are relayed to the
 * optional callbacks through postRunnable.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.MultiApiService;

public class UnwishForProductService extends MultiApiService {
	@Override
	protected int[] getSuccessLikeErrorCodes() {
		// Error code 10 is treated as success
		return new int[] { 10 };
	}

	public void requestService(final String productId, final ApiService.DefaultSuccessCallback successCallback,
			final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("user/profile/hide/contest");
		request.addParameter("cid", productId);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public void handleSuccess(ApiResponse response) {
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
				// productId is declared final so this anonymous class can return it as the call's
				// identifier.
				return productId;
			}
		});
	}
}
