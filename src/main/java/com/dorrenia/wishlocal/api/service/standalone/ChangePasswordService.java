/*
 * Posts the old and the new password to the change-password endpoint and relays the outcome to the
 * optional callbacks through postRunnable, reading nothing from the reply's data.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

/**
 * Changes the signed-in user's password. The old password may be null, for an account that was
 * created through Facebook or Google and has none yet.
 */
public class ChangePasswordService extends SingleApiService {
	public void requestService(String oldPassword, String newPassword, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/user/change-password");
		// oldPassword goes to addParameter as it is, null included; no check is made here.
		request.addParameter("old_password", oldPassword);
		request.addParameter("new_password", newPassword);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) {
				// Success carries no data from the reply; with a null callback the outcome is
				// simply dropped, though the request still runs.
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess();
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
