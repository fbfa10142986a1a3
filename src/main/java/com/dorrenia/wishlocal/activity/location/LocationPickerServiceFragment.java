/*
 * Runs the picker's background work, namely the device location, reverse address lookups and
 * nearby-place requests, and posts each result to the LocationPickerFragment found under the
 * main-content tag. At most one cancellable callback is held per lookup kind. Starting a new
 * lookup flags the previous callback of that kind cancelled, so a stale reply should not override
 * a newer request. cancelAllRequests stops both services and both callbacks, so initializeServices
 * must have created the services before it runs.
 */
package com.dorrenia.wishlocal.activity.location;

import android.location.Location;
import android.os.Bundle;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.service.ExternalJsonApiService;
import com.dorrenia.wishlocal.api.service.compound.GetLocationBiasedAddressesFromNameService;
import com.dorrenia.wishlocal.api.service.standalone.GetNearbyPlacesExternalService;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LocationPickerServiceFragment extends ServiceFragment<LocationPickerActivity> {
	private static final int SUGGESTION_COUNT = 30;

	/**
	 * Callback for the first-location request; replaced on each loadFirstLocation.
	 */
	private CancellableLocationManagerCallback mLocationManagerCallback;
	/**
	 * Shared by fetchUpdatedLocationAddress and fetchLocationAddress, so starting either one
	 * cancels a pending lookup from the other.
	 */
	private CancellableLocationManagerCallback mAddressFromLocationCallback;

	private GetLocationBiasedAddressesFromNameService mGetLocationBiasedAddressesFromNameService;
	private GetNearbyPlacesExternalService mGetNearbyPlacesExternalService;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeServices() {
		super.initializeServices();

		mGetLocationBiasedAddressesFromNameService = new GetLocationBiasedAddressesFromNameService();
		mGetNearbyPlacesExternalService = new GetNearbyPlacesExternalService();
	}
	
	@Override
	protected void cancelAllRequests() {
		super.cancelAllRequests();

		mGetLocationBiasedAddressesFromNameService.cancelAllRequests();
		mGetNearbyPlacesExternalService.cancelAllRequests();

		cleanupLocationManagerCallback();
		cleanupAddressFromLocationCallback();
	}

	private void cleanupLocationManagerCallback() {
		if (mLocationManagerCallback != null) {
			// The callback is flagged cancelled and the reference dropped, so the next request
			// starts fresh.
			mLocationManagerCallback.setCancelled(true);
			mLocationManagerCallback = null;
		}
	}

	private void cleanupAddressFromLocationCallback() {
		if (mAddressFromLocationCallback != null) {
			mAddressFromLocationCallback.setCancelled(true);
			mAddressFromLocationCallback = null;
		}
	}

	public void loadFirstLocation() {
		// Any earlier first-location request is cancelled before a new one starts.
		cleanupLocationManagerCallback();

		mLocationManagerCallback = new CancellableLocationManagerCallback() {
			@Override
			public void onLocationLoaded(final WishLocation location) {
				withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
						uiFragment.handleFirstLocationLoaded(location);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}

			@Override
			public void onLocationLoadFailed(final WishLocation defaultLocation) {
				withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
					// On failure the supplied default location goes through the same handler, so
					// the map still gets a first position and nearby suggestions.
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
						uiFragment.handleFirstLocationLoaded(defaultLocation);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}
		};

		// get the user's location, with a remote default location as fallback
		LocationManager.getInstance().getLocation(false, false, mLocationManagerCallback,
				new LocationManager.RemoteDefaultLocationProvider());
	}

	public void fetchUpdatedLocationAddress(LatLng latLong) {
		cleanupAddressFromLocationCallback();
		
		// The Location object only carries coordinates for the address lookup; its provider name
		// is left empty.
		Location location = new Location("");
		location.setLatitude(latLong.latitude);
		location.setLongitude(latLong.longitude);

		mAddressFromLocationCallback = new CancellableLocationManagerCallback() {
			@Override
			public void onLocationLoaded(final WishLocation location) {
				withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
						// Success and failure both end in handleUpdatedLocationLoaded, which sets
						// the pick and the address text without moving the camera.
						uiFragment.handleUpdatedLocationLoaded(location);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}

			@Override
			public void onLocationLoadFailed(final WishLocation defaultLocation) {
				withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
						uiFragment.handleUpdatedLocationLoaded(defaultLocation);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}
		};

		LocationManager.getInstance().getAddressFromLocation(location, mAddressFromLocationCallback);
	}

	public void fetchLocationAddress(final GooglePlace place) {
		cleanupAddressFromLocationCallback();

		Location location = new Location("");
		location.setLatitude(place.getLatitude());
		location.setLongitude(place.getLongitude());

		mAddressFromLocationCallback = new CancellableLocationManagerCallback() {
			@Override
			public void onLocationLoaded(final WishLocation location) {
				withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
						// The place's name replaces the geocoded one. Its types are copied only
						// when non-empty, otherwise the geocoded location's own types stay.
						location.setName(place.getName());
						if (place.getTypes() != null &&
								!place.getTypes().isEmpty()) {
							location.setTypes(place.getTypes());
						}
						// This goes through handleGoogleLocationLoaded so the map moves to the
						// chosen place.
						uiFragment.handleGoogleLocationLoaded(location);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}

			@Override
			public void onLocationLoadFailed(final WishLocation defaultLocation) {
				withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
						// On failure the default location is shown without moving the camera.
						uiFragment.handleUpdatedLocationLoaded(defaultLocation);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}
		};

		LocationManager.getInstance().getAddressFromLocation(location, mAddressFromLocationCallback);
	}

	public void fetchNearbyLocations(LatLng latLong) {
		// This request is not tracked by a cancellable callback; each call issues a new request
		// through the service.
		mGetNearbyPlacesExternalService.requestService(
				latLong.latitude,
				latLong.longitude,
				new GetNearbyPlacesExternalService.SuccessCallback() {
					@Override
					public void onSuccess(final List<GooglePlace> places) {
						withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
							@Override
							public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
								uiFragment.handleLocationSuggestionsFound(places, false);
							}
						}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
					}
				}, new ExternalJsonApiService.DefaultFailureCallback() {
					@Override
					public void onFailure(String errorMessage) {
						withUiFragment(new UiTask<BaseActivity, LocationPickerFragment>() {
							@Override
							public void performTask(BaseActivity baseActivity, LocationPickerFragment uiFragment) {
								// Failure passes null, which makes handleLocationSuggestionsFound
								// hide the list.
								uiFragment.handleLocationSuggestionsFound(null, true);
							}
						}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
					}
				});
	}
}
