/*
 * Queries the Google Places nearby-search web endpoint for stores around a coordinate, ranked by
 * distance, and reports them as GooglePlace objects. requestService reads the Maps API key from
 * the app's manifest metadata. It builds the URL from baseUrl, the formatted coordinates and fixed
 * query parameters, and gives an OkHttp Request to startService. The ExternalJsonApiCallback
 * parses the "results" array and posts the list on success, or posts the error message on failure.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.service.ExternalJsonApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.util.JsonUtil;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNearbyPlacesExternalService extends ExternalJsonApiService {
    /**
     * Built once per instance from the configured Google host. The trailing "?" lets the query
     * parameters be appended directly.
     */
    private final String baseUrl = "https://" + ServerConfig.getInstance().getGoogleHost() + "/maps/api/place/nearbysearch/json?";

    public interface SuccessCallback {
        void onSuccess(List<GooglePlace> nearbyPlaces);
    }

    public void requestService(double lat,
                               double lon,
                               final SuccessCallback successCallback,
                               final ExternalJsonApiService.DefaultFailureCallback failureCallback) {
        String apiKey;
        // The key comes from the manifest meta-data entry com.google.android.geo.API_KEY. If the
        // lookup throws, including when the metaData bundle is null, the method returns before any
        // request starts and neither callback runs.
        try {
            ApplicationInfo ai = WishLocalApplication.getInstance().getPackageManager().getApplicationInfo(WishLocalApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apiKey = bundle.getString("com.google.android.geo.API_KEY");
        } catch (Exception e) {
            return;
        }

        // Locale.US keeps a dot as the decimal separator, so the comma between latitude and
        // longitude stays unambiguous. For example, 37.42199987 and -122.084 become "37.422000"
        // and "-122.084000".
        String strLat = String.format(Locale.US, "%.6f", lat);
        String strLon = String.format(Locale.US, "%.6f", lon);

        // With those values the query reads
        // location=37.422000,-122.084000&type=store&rankby=distance&key= followed by the key as
        // read, with no further encoding.
        String finalUrl = baseUrl + "location=" + strLat + "," + strLon + "&type=store&rankby=distance&key=" + apiKey;

        Request request = new Request.Builder().url(finalUrl).build();

        startService(request, new ExternalJsonApiCallback() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                final ArrayList<GooglePlace> nearbyPlaces = JsonUtil.parseArray(response, "results", new JsonUtil.DataParser<GooglePlace, JSONObject>() {
                    @Override
                    public GooglePlace parseData(JSONObject obj) throws JSONException {
                        return new GooglePlace(obj);
                    }
                });

                if (successCallback != null) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(nearbyPlaces);
                        }
                    });
                }
            }

            @Override
            public void handleFailure(final String errorMessage) {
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
