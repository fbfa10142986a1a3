/*
 * Retrieves the categories available for the product feed and reports them as WishFeedOption
 * objects. The request carries no parameters. The ApiCallback parses the "categories" array and
 * posts the list through postRunnable on success, and posts only the error message on failure.
 * Each callback may be null and is then skipped.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductFeedCategoriesService extends SingleApiService {
    public interface SuccessCallback {
        void onSuccess(ArrayList<WishFeedOption> categories);
    }

    public void requestService(final SuccessCallback successCallback,
                               final ApiService.DefaultFailureCallback failureCallback) {
        // No parameters are added, so every call sends the same request.
        ApiRequest request = new ApiRequest("local/product/feed/categories");

        startService(request, new ApiService.ApiCallback() {
            @Override
            public String getCallIdentifier() {
                return null;
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                // Each element of "categories" becomes one WishFeedOption. A JSONException from
                // parsing leaves handleSuccess before successCallback is posted.
                final ArrayList<WishFeedOption> categories = JsonUtil.parseArray(response.getData(), "categories", new JsonUtil.DataParser<WishFeedOption, JSONObject>() {
                    @Override
                    public WishFeedOption parseData(JSONObject obj) throws JSONException {
                        return new WishFeedOption(obj);
                    }
                });

                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(categories);
                        }
                    });
                }
            }

            @Override
            public void handleFailure(ApiResponse response, final String errorMessage) {
                // Failure ignores the response object and forwards only errorMessage.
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
