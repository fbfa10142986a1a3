/*
 * Fetches a single product by id from the "local/product/get" endpoint and hands the parsed
 * WishProduct to the caller. requestService builds the request, and startService runs it against
 * the anonymous ApiCallback. handleSuccess parses the "product" object, while handleFailure
 * forwards the message and a numeric code. Both results reach the caller through postRunnable, and
 * a null callback means that outcome is simply dropped.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

public class GetProductService extends SingleApiService {
	/**
	 * Callers compare this against the code passed to DefaultCodeFailureCallback.onFailure;
	 * nothing in this class checks it.
	 */
	public static final int ERROR_CODE_PRODUCT_REMOVED = 21;
	
	public interface SuccessCallback {
		public void onSuccess(WishProduct product);
	}
	
	public void requestService(String productId, final SuccessCallback successCallback, final ApiService.DefaultCodeFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/product/get");
		request.addParameter("product_id", productId);
		
		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// getJSONObject throws JSONException when "product" is absent or not an object, so
				// handleSuccess exits before any callback is posted.
				final WishProduct product = new WishProduct(response.getData().getJSONObject("product"));

				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(product);
						}
					});
				}
			}

			@Override
			public void handleFailure(final ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							// When there is no response to read a code from, -1 is passed, so
							// callers can tell that case apart from a server code such as 21.
							failureCallback.onFailure(message, response != null ? response.getCode() : -1);
						}
					});
				}
			}
			
			
		});
	}
}
