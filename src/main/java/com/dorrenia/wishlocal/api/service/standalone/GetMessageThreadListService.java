/*
 * Fetches one page of message threads, seen either as buyer or as seller, and reports the parsed
 * threads with paging data. requestService maps the ListType to its wire string, adds offset and
 * count, and starts the call. The ApiCallback turns the "results" array into WishMessageThread
 * objects and reads next_offset and no_more_items. It posts all three to the success callback,
 * while a failure posts only the error message.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageThreadListService extends SingleApiService {
    public interface SuccessCallback {
        void onSuccess(ArrayList<WishMessageThread> messageThreads, int nextOffset, boolean noMoreItems);
    }

    /**
     * Each constant is sent as a lowercase string: BUYER as "buyer", SELLER as "seller".
     */
    public enum ListType {
        BUYER, SELLER;
    }

    public void requestService(ListType listType, int offset, int count,
                               final SuccessCallback successCallback,
                               final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest request = new ApiRequest("local/message/thread/get-list");

        // A null listType matches neither branch, so strListType stays null and is still passed to
        // addParameter.
        String strListType = null;
        if (listType == ListType.BUYER) {
            strListType = "buyer";
        } else if (listType == ListType.SELLER) {
            strListType = "seller";
        }
        request.addParameter("list_type", strListType);
        request.addParameter("offset", offset);
        request.addParameter("count", count);

        startService(request, new ApiService.ApiCallback() {
            @Override
            public String getCallIdentifier() {
                return null;
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                // Each element of the "results" array becomes one WishMessageThread through the
                // parser below. A JSONException from any element aborts the whole success path.
                final ArrayList<WishMessageThread> messageThreads = JsonUtil.parseArray(response.getData(), "results", new JsonUtil.DataParser<WishMessageThread, JSONObject>() {

                    @Override
                    public WishMessageThread parseData(JSONObject obj) throws JSONException {
                        return new WishMessageThread(obj);
                    }
                });

                // Both paging values are required: getInt and getBoolean throw JSONException when
                // the key is absent, and then no callback is posted. They are handed to the caller
                // unchanged for its next page request.
                final int nextOffset = response.getData().getInt("next_offset");
                final boolean noMoreItems = response.getData().getBoolean("no_more_items");

                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(messageThreads, nextOffset, noMoreItems);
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
