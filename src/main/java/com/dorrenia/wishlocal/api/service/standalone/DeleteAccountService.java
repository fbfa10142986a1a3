/*
 * Asks the server to delete the account with a parameterless "account/delete" request. Nothing in
 * the response is read. The optional success or failure callback is posted through postRunnable,
 * and a null callback means that outcome goes unreported.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

public class DeleteAccountService extends SingleApiService {

	public void requestService(final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("account/delete");
		
		startService(request, new ApiService.ApiCallback() {
			
			@Override
			public void handleSuccess(ApiResponse response) {
				// Success carries no data, so callers learn only that the call completed.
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
