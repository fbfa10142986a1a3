/*
 * Sends a location suggestion: the product id, an optional thread id, six fields from a
 * WishLocation and optional text are added to a request for
 * "local/message/send/location-suggestion", which is then started. The "message_thread_id" from a
 * successful response goes to SuccessCallback, and failures forward the server message. Both
 * callbacks go through postRunnable and are ignored when null.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

import org.json.JSONException;

public class SendLocationSuggestionMessageService extends SingleApiService {
    /**
     * locationSuggestion is dereferenced before the request starts, so it must be non-null. The
     * thread id and message are optional.
     */
    public void requestService(String productId, String messageThreadId, WishLocation locationSuggestion, String message, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest apiRequest = new ApiRequest("local/message/send/location-suggestion");
        apiRequest.addParameter("product_id", productId);
        if (messageThreadId != null) {
            apiRequest.addParameter("message_thread_id", messageThreadId);
        }
        apiRequest.addParameter("location_name", locationSuggestion.getName());
        apiRequest.addParameter("location_city", locationSuggestion.getCity());
        apiRequest.addParameter("location_state", locationSuggestion.getState());
        apiRequest.addParameter("location_country_code", locationSuggestion.getCountryCode());
        apiRequest.addParameter("location_latitude", locationSuggestion.getLatitude());
        apiRequest.addParameter("location_longitude", locationSuggestion.getLongitude());
        // The caller's optional text is sent under the key "text". With a null thread id and a
        // null message, only product_id and the six location fields are sent.
        if (message != null) {
            apiRequest.addParameter("text", message);
        }
        startService(apiRequest, new ApiService.ApiCallback() {
            // In this method, message is the failure text from the server, because the parameter
            // shadows requestService's message argument.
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
                // A missing "message_thread_id" makes getString throw JSONException before any
                // callback is posted.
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
     * Called with the thread id read from the response data.
     */
    public interface SuccessCallback {
        void onSuccess(String messageThreadId);
    }
}
