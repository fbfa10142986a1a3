/*
 * Pages through the products a user has saved, using "local/user/get-saved" with an offset and a
 * count. handleSuccess parses the "results" array into WishProduct objects and reads "next_offset"
 * and "no_more_items". The caller feeds those values into its next requestService call to fetch
 * the following page. Results and failure messages reach the caller through postRunnable, and null
 * callbacks are skipped.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProductsSavedService extends SingleApiService {
	public interface SuccessCallback {
		public void onSuccess(ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems);
	}
	
	public void requestService(String userId, int offset, int count, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/user/get-saved");
		request.addParameter("user_id", userId);
		// offset and count are sent exactly as given. For example, a first call with offset 0 and
		// count 20 is followed by a call that uses whatever next_offset this page returned, not
		// necessarily 20.
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		
		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}
			
			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// The products are parsed from "results" before the paging fields are read, using
				// one new WishProduct per element.
				final ArrayList<WishProduct> products = JsonUtil.parseArray(response.getData(), "results", new JsonUtil.DataParser<WishProduct, JSONObject>() {
					@Override
					public WishProduct parseData(JSONObject object) throws JSONException {
						return new WishProduct(object);
					}
				});

				// getInt and getBoolean throw JSONException if either key is missing. Because that
				// happens after the products are parsed, the whole page is then dropped and no
				// callback is posted.
				final int nextOffset = response.getData().getInt("next_offset");
				final boolean noMoreItems = response.getData().getBoolean("no_more_items");
				
				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							// All three values are final locals captured by the Runnable, so the
							// page and its paging state arrive together in a single call.
							successCallback.onSuccess(products, nextOffset, noMoreItems);
						}
					});
				}
			}

			@Override
			public void handleFailure(final ApiResponse response, final String message) {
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
