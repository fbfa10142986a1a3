/*
 * Fetches the users recorded as buyers of one product and reports them as WishUser objects.
 * requestService sends the product id to the buyer-list endpoint. The ApiCallback parses the
 * "users" array and posts the list through postRunnable, or posts the error message on failure,
 * each only when the matching callback is non-null.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductBuyerListService extends SingleApiService {
    public interface SuccessCallback {
        void onSuccess(ArrayList<WishUser> buyerList);
    }

    public void requestService(String productId,
                               final GetProductBuyerListService.SuccessCallback successCallback,
                               final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest request = new ApiRequest("local/product/buyer-list");

        // productId is passed as given; this method does not check for null or empty ids.
        request.addParameter("product_id", productId);

        startService(request, new ApiService.ApiCallback() {
            @Override
            public String getCallIdentifier() {
                return null;
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                // Unlike the other list services here, the array is read from the "users" key, not
                // "results". A JSONException from parsing propagates out of handleSuccess and
                // nothing is posted.
                final ArrayList<WishUser> users = JsonUtil.parseArray(response.getData(), "users", new JsonUtil.DataParser<WishUser, JSONObject>() {
                    @Override
                    public WishUser parseData(JSONObject obj) throws JSONException {
                        return new WishUser(obj);
                    }
                });

                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // users is captured by the Runnable and given to the caller as is.
                            successCallback.onSuccess(users);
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
        });
    }
}
