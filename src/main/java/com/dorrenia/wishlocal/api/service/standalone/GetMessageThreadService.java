/*
 * Loads messages of one thread, optionally bounded by message ids and optionally with the thread's
 * own details, for the caller's callback. requestService always sends the thread id and count and
 * adds the other parameters only when they carry a value. The ApiCallback parses the "results"
 * messages, the no_more_items flag and an optional "message_thread" object, then posts them
 * through postRunnable. A failure posts only the error text.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishMessage;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageThreadService extends SingleApiService {
    public interface SuccessCallback {
        void onSuccess(WishMessageThread thread, ArrayList<WishMessage> messages, boolean noMoreItems);
    }

    /**
     * beforeId and afterId are each optional. Passing null omits that parameter, so a call with
     * both null sends neither bound.
     */
    public void requestService(String threadId, String beforeId, String afterId, int count, boolean requestThreadDetails,
                               final SuccessCallback successCallback,
                               final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest request = new ApiRequest("local/message/thread/get");

        request.addParameter("message_thread_id", threadId);
        request.addParameter("count", count);

        if (beforeId != null) {
            request.addParameter("before_id", beforeId);
        }

        if (afterId != null) {
            request.addParameter("after_id", afterId);
        }

        // false is never sent; the request then simply lacks the request_thread_details parameter.
        if (requestThreadDetails) {
            request.addParameter("request_thread_details", requestThreadDetails);
        }

        startService(request, new ApiService.ApiCallback() {
            @Override
            public String getCallIdentifier() {
                return null;
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                final ArrayList<WishMessage> messages = JsonUtil.parseArray(response.getData(), "results", new JsonUtil.DataParser<WishMessage, JSONObject>() {
                    @Override
                    public WishMessage parseData(JSONObject obj) throws JSONException {
                        return new WishMessage(obj);
                    }
                });

                // no_more_items is required: a missing key throws JSONException and nothing is
                // posted.
                final boolean noMoreItems = response.getData().getBoolean("no_more_items");

                // thread is final so the posted Runnable can capture it. It is null whenever
                // JsonUtil.hasValue reports no "message_thread" in the response, so callers of
                // onSuccess must accept a null thread.
                final WishMessageThread thread;
                if (JsonUtil.hasValue(response.getData(), "message_thread")) {
                    thread = new WishMessageThread(response.getData().getJSONObject("message_thread"));
                } else {
                    thread = null;
                }

                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(thread, messages, noMoreItems);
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
