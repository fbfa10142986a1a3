/*
 * Loads one page of the local product feed around a location, narrowed by optional sort and
 * distance options, and reports the products with paging data. FeedContext groups the per-feed
 * settings a caller keeps between pages. requestService turns that context, plus offset and count,
 * into request parameters and starts the call. The ApiCallback parses the "results" array into
 * WishProduct objects, reads next_offset and no_more_items, and posts them through postRunnable.
 * Failures post the error message.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductFeedService extends SingleApiService {
    /**
     * A plain mutable holder with public fields; requestService only reads it and never writes to
     * it.
     */
    public static class FeedContext {
        public String requestId;
        public WishFeedOption sortOption;
        public WishFeedOption minDistanceOption;
        public WishFeedOption distanceOption;
        public WishLocation location;
    }

    public interface SuccessCallback {
        void onSuccess(ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems);
    }

    public void requestService(final FeedContext feedContext, int offset, int count,
                               final SuccessCallback successCallback,
                               final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest request = new ApiRequest("local/product/feed/get");

        // requestId is added unconditionally, unlike the option ids below.
        request.addParameter("request_id", feedContext.requestId);

        // Each option is sent by its option id and only when set; a null option leaves its
        // parameter out.
        if (feedContext.sortOption != null) {
            request.addParameter("sort_option_id", feedContext.sortOption.getOptionId());
        }

        if (feedContext.minDistanceOption != null) {
            request.addParameter("min_distance_option_id", feedContext.minDistanceOption.getOptionId());
        }

        if (feedContext.distanceOption != null) {
            request.addParameter("distance_option_id", feedContext.distanceOption.getOptionId());
        }

        // location must be non-null, and so must feedContext. Its getters are called without a
        // check, so a null location throws NullPointerException before the request starts.
        request.addParameter("latitude", feedContext.location.getLatitude());
        request.addParameter("longitude", feedContext.location.getLongitude());

        request.addParameter("offset", offset);
        request.addParameter("count", count);

        startService(request, new ApiService.ApiCallback() {
            @Override
            public String getCallIdentifier() {
                return null;
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                // Each element of "results" becomes one WishProduct. A JSONException from any
                // element stops the success path and nothing is posted.
                final ArrayList<WishProduct> products = JsonUtil.parseArray(response.getData(), "results", new JsonUtil.DataParser<WishProduct, JSONObject>() {
                    @Override
                    public WishProduct parseData(JSONObject obj) throws JSONException {
                        return new WishProduct(obj);
                    }
                });

                // Both paging values are required keys: getInt and getBoolean throw JSONException
                // if either is absent. They are passed to the caller unchanged.
                final int nextOffset = response.getData().getInt("next_offset");
                final boolean noMoreItems = response.getData().getBoolean("no_more_items");
                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(products, nextOffset, noMoreItems);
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
