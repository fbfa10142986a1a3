/*
 * Asks the server for the newest app version for this client and reports it with a flag saying
 * whether it is newer than the installed version. requestService builds the request with the
 * client id and hands it to startService. The anonymous ApiCallback parses the reply and passes
 * success or failure to the caller's callback through postRunnable.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.DeviceUtil;
import com.dorrenia.wishlocal.util.StringUtil;

import org.json.JSONException;

public class GetLatestAppVersionService extends SingleApiService {
    public interface SuccessCallback {
        void onSuccess(String version, boolean newVersionAvailable);
    }

    /**
     * Either callback may be null; a null one is simply skipped.
     */
    public void requestService(
            final SuccessCallback successCallback,
            final ApiService.DefaultFailureCallback failureCallback) {
        ApiRequest request = new ApiRequest("mobile/app/version");

        request.addParameter("type", DeviceUtil.getClientId());

        startService(request, new ApiService.ApiCallback() {
            @Override
            public String getCallIdentifier() {
                return null;
            }

            @Override
            public void handleSuccess(ApiResponse response) throws JSONException {
                // A missing "version" key makes getString throw JSONException, so handleSuccess
                // exits before anything is posted to successCallback.
                final String version = response.getData().getString("version");
                final String currentVersion = WishLocalApplication.getInstance().getVersionNumber();
                // When the installed version number is null the flag stays false. Otherwise the
                // server version is compared against the installed one, and only a positive result
                // marks an update.
                final boolean isNewVersion = currentVersion != null
                        && StringUtil.compareVersionStrings(version, currentVersion) > 0;
                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(version, isNewVersion);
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
