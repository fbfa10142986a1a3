/*
 * Fetches place autocomplete predictions from the Google Places GeoDataApi and caches them per
 * search string. The constructor builds and connects a GoogleApiClient once. requestService either
 * answers straight from mCache, or starts a local task whose processRequest blocks on the Places
 * call and fills the cache, after which processResult passes the list on. Every request to the
 * same instance shares the cache, and the cache is never trimmed.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class GetAddressesAutocompleteService extends LocalApiService<List<GooglePlace>> {
	
	public interface SuccessCallback {
		void onSuccess(List<GooglePlace> places);
	}
	/**
	 * Keyed by the query text alone, so the same query with different bounds returns the results
	 * found for the first bounds; only successful lookups are stored.
	 */
	private ConcurrentHashMap<String, ArrayList<GooglePlace>> mCache = new ConcurrentHashMap<String, ArrayList<GooglePlace>>();
	private GoogleApiClient mGoogleApiClient;
	
	public GetAddressesAutocompleteService() {
		super();
		mGoogleApiClient = new GoogleApiClient.Builder(WishLocalApplication.getInstance())
        .addApi(Places.GEO_DATA_API)
        .build();
		// connect() returns before the connection is established, and the client stays connected
		// for the life of the service.
		mGoogleApiClient.connect();
	}
	
	public void requestService(final String searchQuery, final LatLngBounds bounds, final SuccessCallback successCallback) {
		// A cache hit calls successCallback directly inside requestService, without going through
		// startService. A null searchQuery throws NullPointerException here, because
		// ConcurrentHashMap rejects null keys.
		if (mCache.containsKey(searchQuery)) {
			ArrayList<GooglePlace> cachedPlaces = mCache.get(searchQuery);
			if (successCallback != null && cachedPlaces != null) {
				successCallback.onSuccess(cachedPlaces);
			}
		} else {
			startService(new LocalApiCallback<List<GooglePlace>>() {

				@Override
				public List<GooglePlace> processRequest() {
					ArrayList<GooglePlace> addresses = null;
					PendingResult<AutocompletePredictionBuffer> results =
			                Places.GeoDataApi
			                        .getAutocompletePredictions(mGoogleApiClient, searchQuery,
			                               bounds, null);
			        AutocompletePredictionBuffer autocompletePredictions = results
			                .await(10, TimeUnit.SECONDS);
			        final Status status = autocompletePredictions.getStatus();
			        if (!status.isSuccess()) {
			            autocompletePredictions.release();
			            // A failed lookup returns null, is not cached and produces no callback, so
			            // the next identical query tries the API again.
			            return null;
			        }
			        addresses = new ArrayList<GooglePlace>();
			        for (AutocompletePrediction prediction : autocompletePredictions) {
			            addresses.add(new GooglePlace(prediction));
			        }
			        mCache.put(searchQuery, addresses);
			        // The buffer is released only after every prediction has been copied into a
			        // GooglePlace.
			        autocompletePredictions.release();
			        return addresses;
				}

				@Override
				public void processResult(List<GooglePlace> result) {
					if (successCallback != null && result != null) {
						successCallback.onSuccess(result);
					}
				}
				
			});
		}
	}
}
