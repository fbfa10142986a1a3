/*
 * Sends the product id, the optional buyer and the selling price to the mark-sold endpoint, parses
 * the product from the reply inside handleSuccess and posts it to the success callback so the
 * caller can show the server's updated state.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

/**
 * The seller marks a listing sold, optionally to one of its buyers; the server replies with the
 * updated product.
 */
public class MarkProductSoldService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(WishProduct product);
	}

	/**
	 * A null buyerUserId (sold to someone outside the app) leaves buyer_id out.
	 */
	public void requestService(String productId, String buyerUserId, double sellingPrice, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/product/mark-sold");
		request.addParameter("product_id", productId);
		request.addParameter("buyer_id", buyerUserId);
		// sellingPrice is always sent, as a double, with no range check here.
		request.addParameter("selling_price", sellingPrice);

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// A reply without a product object throws JSONException here, so the success
				// callback is not posted.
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
