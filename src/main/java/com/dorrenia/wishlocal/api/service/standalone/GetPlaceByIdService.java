/*
 * Looks up a single place by its id through the Google Play services Places GeoDataApi and returns
 * it as a GooglePlace. The constructor builds a GoogleApiClient on the application context and
 * connects it. Each requestService call reuses that client and registers a ResultCallback on the
 * pending lookup.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

public class GetPlaceByIdService extends LocalApiService<GooglePlace> {
    private GoogleApiClient mGoogleApiClient;

    public GetPlaceByIdService() {
        super();

        mGoogleApiClient = new GoogleApiClient.Builder(WishLocalApplication.getInstance())
                .addApi(Places.GEO_DATA_API)
                .build();
        mGoogleApiClient.connect();
    }

    public interface SuccessCallback {
        void onSuccess(GooglePlace place);
    }

    public void requestService(String placeId,
                               final SuccessCallback successCallback) {
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
        ResultCallback<PlaceBuffer> callback = new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                // There is no failure callback: a failed status or an empty buffer ends with only
                // the buffer release below.
                if (places.getStatus().isSuccess() && places.getCount() > 0) {
                    // The Place is copied into a GooglePlace before release, because entries of a
                    // Play services data buffer are not usable after the buffer is released.
                    // successCallback is called directly here, not through postRunnable as in the
                    // other services.
                    final Place place = places.get(0);
                    final GooglePlace googlePlace = new GooglePlace(place);

                    if (successCallback != null) {
                        successCallback.onSuccess(googlePlace);
                    }
                }

                // Runs on every result, successful or not, so each returned buffer is released
                // exactly once.
                places.release();
            }
        };
        placeResult.setResultCallback(callback);
    }
}
