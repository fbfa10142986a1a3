/*
 * Reports a product by sending its id and a comment to the "local/product/report" endpoint through
 * startService, then passes the outcome to whichever caller callback is non-null. Each callback
 * call is wrapped in a Runnable and given to postRunnable instead of being run inside the
 * ApiCallback. The success response's contents are never read; success only signals that the call
 * completed.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;

public class ReportProductService extends SingleApiService {
    /**
     * Both callbacks are final so the anonymous ApiCallback and Runnable can capture them. Either
     * may be null, and then that outcome is dropped with no other signal.
     */
    public void requestService(String productId, String comment, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest apiRequest = new ApiRequest("local/product/report");
        apiRequest.addParameter("product_id", productId);
        apiRequest.addParameter("comment", comment);
        startService(apiRequest, new ApiService.ApiCallback() {
            @Override
            public void handleFailure(ApiResponse response, final String message) {
                if (failureCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Only the failure text reaches the caller; the ApiResponse passed to
                            // handleFailure is not forwarded.
                            failureCallback.onFailure(message);
                        }
                    });
                }
            }

            @Override
            public void handleSuccess(ApiResponse response) {
                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess();
                        }
                    });
                }
            }

            @Override
            public String getCallIdentifier() {
                // Returns null, so this call gives no identifier to the base service.
                return null;
            }
        });
    }
}
