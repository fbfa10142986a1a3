/*
 * Sends a product's fields and location to local/product/submit through the inherited single-call
 * service. Description, tag, product id and the four location text fields are sent only when
 * non-null. The other fields are added without a check: name, image URLs, price, coordinates and
 * the device upload source. The response body is ignored, and each outcome is posted to the
 * matching callback only when that callback was supplied.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.DeviceUtil;

import java.util.ArrayList;

import org.json.JSONException;

public class SubmitProductService extends SingleApiService {
	public void requestService(String productId, String name, String description, ArrayList<String> imageUrls,
			String tagId, double price, WishLocation location, final ApiService.DefaultSuccessCallback successCallback,
			final ApiService.DefaultFailureCallback failureCallback) {
		// location must be non-null, because its getters are called below with no null check.
		ApiRequest request = new ApiRequest("local/product/submit");

		// When productId is null the product_id parameter is left out entirely rather than sent
		// empty.
		if (productId != null) {
			request.addParameter("product_id", productId);
		}

		// Required parameters
		request.addParameter("name", name);
		if (description != null) {
			request.addParameter("description", description);
		}
		if (tagId != null) {
			request.addParameter("tag_id", tagId);
		}
		// The whole list is added as one parameter under a key ending in []; it is not checked
		// here for null or emptiness.
		request.addParameter("image_urls[]", imageUrls);
		request.addParameter("price", price);

		// Location parameters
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

		// Upload source parameter
		request.addParameter("upload_source", DeviceUtil.getClientUploadSource());

		startService(request, new ApiService.ApiCallback() {
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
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
