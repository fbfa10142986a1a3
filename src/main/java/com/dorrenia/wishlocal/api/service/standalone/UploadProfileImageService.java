/*
 * Builds the upload through UploadImageService.buildImageUploadRequest, so the bitmap travels as a
 * JPEG part beside the request's form fields, and sends it with startService. On success the
 * "user" object of the response data becomes a WishUser, the stored profile is refreshed when it
 * is the signed-in user, and the user is posted to the success callback through postRunnable. On
 * failure only the message is posted to the failure callback.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import android.graphics.Bitmap;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

/**
 * Uploads a new profile image for the signed-in user, sent like UploadImageService sends an image;
 * the server replies with the updated user.
 */
public class UploadProfileImageService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(WishUser user);
	}

	public void requestService(Bitmap image, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/user/upload-profile-image");

		// The request adds no parameters of its own, so the only form parts are the ones
		// buildRequest puts in the body, plus the "image" part.
		startService(UploadImageService.buildImageUploadRequest(request, image), new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// A missing "user" object throws JSONException here, which leaves handleSuccess
				// before the profile update and before any callback is posted.
				final WishUser user = new WishUser(response.getData().getJSONObject("user"));

				// As in UpdateProfileService, the stored profile follows the signed-in user's
				// change before the callback sees it.
				if (AuthenticationDataCenter.getInstance().getUserId() != null
						&& AuthenticationDataCenter.getInstance().getUserId().equals(user.getUserId())) {
					ProfileDataCenter.getInstance().initializeData(user);
				}

				// Either callback may be null; the stored profile is updated even when no success
				// callback is given.
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(user);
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
