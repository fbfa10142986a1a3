/*
 * Sends the user's name, gender and location to local/user/update, then parses the user object
 * that the server returns. When that user is the one currently logged in, the shared profile store
 * is reinitialized with it before the success callback is posted with the parsed user. Failures
 * pass the server's error message on. Location text fields are optional, but the coordinates and
 * the three personal fields are added without a check.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

public class UpdateProfileService extends SingleApiService {
	/**
	 * A success callback variant that hands back the updated user parsed from the response.
	 */
	public interface SuccessCallback {
		public void onSuccess(WishUser user);
	}

	public void requestService(String firstName, String lastName, String gender, WishLocation location,
			final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/user/update");
		request.addParameter("first_name", firstName);
		request.addParameter("last_name", lastName);
		request.addParameter("gender", gender);
		// location is dereferenced here with no null check, so callers must pass a non-null
		// location.
		if (location.getName() != null) {
			request.addParameter("location_name", location.getName());
		}
		if (location.getCity() != null) {
			request.addParameter("location_city", location.getCity());
		}
		if (location.getState() != null) {
			request.addParameter("location_state", location.getState());
		}
		if (location.getCountryCode() != null) {
			request.addParameter("location_country_code", location.getCountryCode());
		}
		request.addParameter("location_latitude", location.getLatitude());
		request.addParameter("location_longitude", location.getLongitude());

		startService(request, new ApiService.ApiCallback() {
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// getJSONObject throws JSONException when the response data has no user object,
				// which handleSuccess declares. In that case the success callback is never
				// reached.
				final WishUser user = new WishUser(response.getData().getJSONObject("user"));

				// The stored id is checked for null first so that equals is never called on null.
				// If no user is logged in, or a different user comes back, the profile store is
				// left untouched.
				if (AuthenticationDataCenter.getInstance().getUserId() != null
						&& AuthenticationDataCenter.getInstance().getUserId().equals(user.getUserId())) {
					ProfileDataCenter.getInstance().initializeData(user);
				}

				if (successCallback != null) {
					// user is final so this Runnable can capture it, and the profile store has
					// already been updated by this point.
					postRunnable(new Runnable() {
						@Override
						public void run() {
							successCallback.onSuccess(user);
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
