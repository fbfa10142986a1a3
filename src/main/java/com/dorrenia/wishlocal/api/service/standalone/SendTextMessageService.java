/*
 * Sends a plain text message by posting the product id, an optional thread id and the text to
 * "local/message/send/text" via startService. On success the "message_thread_id" from the response
 * data is handed to SuccessCallback, so later messages can join that thread. Failures forward the
 * server message. Both callbacks are posted through postRunnable and ignored when null.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

public class SendTextMessageService extends SingleApiService {
    public void requestService(String productId, String messageThreadId, String text, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest apiRequest = new ApiRequest("local/message/send/text");
        apiRequest.addParameter("product_id", productId);
        // A null thread id is omitted rather than sent, so the request then has only product_id
        // and text.
        if (messageThreadId != null) {
            apiRequest.addParameter("message_thread_id", messageThreadId);
        }
        apiRequest.addParameter("text", text);
        startService(apiRequest, new ApiService.ApiCallback() {
            @Override
            public void handleFailure(ApiResponse response, final String message) {
                if (failureCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            failureCallback.onFailure(message);
                        }
                    });
                }
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                // org.json's getString throws JSONException if the key is missing, so the success
                // callback is never posted for such a response.
                final String messageThreadId = response.getData().getString("message_thread_id");
                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(messageThreadId);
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

    /**
     * Called with the thread id read from the server response.
     */
    public interface SuccessCallback {
        void onSuccess(String messageThreadId);
    }
}
