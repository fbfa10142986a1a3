/*
 * Lets the user pick a location by panning a map whose center is the candidate point, with an
 * optional list of nearby suggestions. Maps initialization happens in initialize(); the map
 * arrives asynchronously, and only then is a first location loaded, from saved state or through
 * LocationPickerServiceFragment. Lookups run in the service fragment, which calls back into the
 * handle* methods; these set mSelectedLocation and the address bar. Camera moves made by the user
 * are debounced and then trigger a reverse address lookup and a nearby-places fetch. Camera moves
 * made by the code are skipped through mRequestedCameraChangeIgnored.
 */
package com.dorrenia.wishlocal.activity.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.location.search.LocationSearchActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Map screen for choosing a location, with an optional suggestions list. The activity result is
 * RESULT_OK with "ExtraLocation" when a place is picked, RESULT_CANCELED on back, and
 * RESULT_MAP_ERROR with "ExtraMapErrorCode" when the maps library fails to initialize.
 */
public class LocationPickerFragment extends UiFragment<LocationPickerActivity> implements GoogleMap.OnCameraChangeListener {
	/**
	 * Bundle key under which the current pick survives recreation, so loadFirstLocation can reuse
	 * it instead of asking for the user's position again.
	 */
	private static final String SAVED_STATE_LOCATION = "SavedStateLocation";

	/**
	 * Item id given to the Done action bar item and matched in handleActionBarItemSelected.
	 */
	private static final int ACTION_ID_DONE = -3001;

	/**
	 * Analytics extra key that carries the picked location's types string.
	 */
	private static final String TRACKING_TYPE_KEY = "location_types";

	/**
	 * Debounce delay in milliseconds between the last camera change and the address refresh.
	 */
	private static final long REFRESH_LOCATION_DELAY = 500;

	private LocationPickerAdapter mAdapter;

	private TextView mListViewHeader;
	private ListView mListView;

	private GoogleMap mMap;
	private MapView mMapView;

	private View mLoadingView;
	private View mAddressBackground;
	private TextView mAddressText;

	/**
	 * Current pick, returned by Done. It is null while an address lookup for a new camera position
	 * is pending, so Done does nothing in that window.
	 */
	private WishLocation mSelectedLocation;

	/**
	 * Pending debounced refresh. It is kept so the next camera change or onDestroy can remove it
	 * from the handler.
	 */
	private Runnable mRefreshPositionAction;

	/**
	 * False means the next camera change was caused by this code and must be swallowed. It starts
	 * false, so the first camera change after creation is also ignored.
	 */
	private boolean mRequestedCameraChangeIgnored;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.location_picker_fragment;
	}

	@Override
	protected void initialize() {
		getBaseActivity().getActionBarManager().clearActionBarItems();
		getBaseActivity().getActionBarManager().addActionBarItem(
				new ActionBarItem(WishLocalApplication.getInstance().getString(R.string.done), ACTION_ID_DONE, R.drawable.action_bar_apply));

		mLoadingView = findViewById(R.id.location_picker_fragment_loading_view);
		mLoadingView.setVisibility(View.VISIBLE);

		// On failure the library's code is passed back through RESULT_MAP_ERROR and setup stops.
		// mMapView then stays null, so the lifecycle overrides skip the map.
		final int initializationResult = MapsInitializer.initialize(getBaseActivity());
		if (initializationResult != ConnectionResult.SUCCESS) {
			withActivity(new ActivityTask<LocationPickerActivity>() {
				@Override
				public void performTask(LocationPickerActivity baseActivity) {
					Intent errorIntent = new Intent();
					errorIntent.putExtra(LocationPickerActivity.EXTRA_MAP_ERROR_CODE, initializationResult);
					baseActivity.setResult(LocationPickerActivity.RESULT_MAP_ERROR, errorIntent);
					baseActivity.finishActivity();
				}
			});
			return;
		}
		
		mListViewHeader = (TextView) findViewById(R.id.location_picker_fragment_listview_header);
		mListView = (ListView) findViewById(R.id.location_picker_fragment_listview);
		// When suggestions are not allowed, mAdapter stays null, and every later use of it checks
		// for that.
		if (getBaseActivity().getSuggestionAllowed()) {
			mAdapter = new LocationPickerAdapter(getBaseActivity(), this);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectSuggestedAddress(position);
				}
			});
			if (getBaseActivity().getSuggestionText() != null) {
				mListViewHeader.setText(getBaseActivity().getSuggestionText());
			}
		} else {
			mListViewHeader.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}

		mAddressBackground = findViewById(R.id.location_picker_fragment_text_background);

		mAddressText = (TextView) findViewById(R.id.location_picker_fragment_pick_address_text);
		mAddressText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSearchLocation();
			}
		});

		mMapView = (MapView) findViewById(R.id.location_picker_fragment_map);
		try {
			// A null bundle means the map view restores none of its own state; the picked location
			// is restored separately through SAVED_STATE_LOCATION.
			mMapView.onCreate(null);
		} catch (Throwable t) {
			// just catch errors from the map view library
		}
		try {
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					withActivity(new ActivityTask<LocationPickerActivity>() {
						@Override
						public void performTask(final LocationPickerActivity baseActivity) {
							// mMap is assigned only here, so moveMapToLocation and updateLocation
							// do nothing until the map is ready.
							mMap = googleMap;
							mMap.setMyLocationEnabled(true);
							mMap.getUiSettings().setMyLocationButtonEnabled(true);
							// Top padding is 10dp plus the address bar height, so the map's own
							// controls sit below the overlay. For example, at density 2 with a
							// 96px bar the padding is 20 + 96 = 116px.
							int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
									getResources().getDisplayMetrics());
							offset += mAddressBackground.getHeight();
							mMap.setPadding(0, offset, 0, 0);

							mMap.setOnCameraChangeListener(LocationPickerFragment.this);
							// The first location is loaded only now, because moving the camera
							// needs mMap.
							loadFirstLocation();
						}
					});
				}
			});
		} catch (Throwable t) {
			// just catch errors from the map view library
		}


		// The list stays hidden until handleLocationSuggestionsFound receives a non-empty result.
		hideSuggestionView();
	}

	private void loadFirstLocation() {
		// use the location from the previous frag state if it's available instead of pulling the user's location
		// AGAIN from the API.
		WishLocation location = null;
		if (getSavedInstanceState() != null) {
			location = getSavedInstanceState().getParcelable(SAVED_STATE_LOCATION);
		}

		if (location != null) {
			moveMapToLocation(location);
		} else {
			withServiceFragment(new ServiceTask<BaseActivity, LocationPickerServiceFragment>() {
				@Override
				public void performTask(BaseActivity baseActivity, LocationPickerServiceFragment serviceFragment) {
					serviceFragment.loadFirstLocation();
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(SAVED_STATE_LOCATION, mSelectedLocation);
	}

	private void selectSuggestedAddress(int position) {
		final GooglePlace selectedPlace = mAdapter.getItem(position);
		// A missing adapter item is ignored.
		if (selectedPlace == null) {
			return;
		}

		withServiceFragment(new ServiceTask<BaseActivity, LocationPickerServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, LocationPickerServiceFragment serviceFragment) {
				// The place's address is resolved in the service fragment and comes back through
				// handleGoogleLocationLoaded, which moves the map to it.
				serviceFragment.fetchLocationAddress(selectedPlace);
			}
		});
	}

	public void handleLocationSuggestionsFound(List<GooglePlace> results, boolean serviceUnavailable) {
		if (mAdapter != null) {
			// A null or empty list hides the suggestions, and so does a failed request, which
			// arrives as null.
			if (results != null && results.size() > 0) {
				mAdapter.updateResults(results);
				showSuggestionView();
			} else {
				hideSuggestionView();
			}
		}
	}

	public void handleFirstLocationLoaded(final WishLocation location) {
		moveMapToLocation(location);
		withServiceFragment(new ServiceTask<BaseActivity, LocationPickerServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, LocationPickerServiceFragment serviceFragment) {
				// Nearby suggestions are fetched here only for the first location; later ones come
				// from refreshCameraPosition.
				serviceFragment.fetchNearbyLocations(new LatLng(location.getLatitude(), location.getLongitude()));
			}
		});
	}

	private void pickLocation() {
		// Done is ignored while no location is selected, whether still loading or after a pan
		// whose lookup has not returned.
		if (mSelectedLocation == null) {
			return;
		}

		withActivity(new ActivityTask<LocationPickerActivity>() {
			@Override
			public void performTask(LocationPickerActivity baseActivity) {
				if (mSelectedLocation.getTypes() != null &&
						!mSelectedLocation.getTypes().isEmpty()) {
					HashMap<String, String> extraInfo = new HashMap<>();
					extraInfo.put(TRACKING_TYPE_KEY, mSelectedLocation.getTypes());

					WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_PICK_LOCATION.getValue(), null, extraInfo);
				} else {
					WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_PICK_LOCATION);
				}

				// The pick is put at the front of the stored recent list, newest first.
				ArrayList<JSONObject> locations = PreferenceUtil.getJsonObjectArray("RecentLocations");
				locations.add(0, mSelectedLocation.getJSONObject());
				PreferenceUtil.setJsonObjectArray("RecentLocations", locations);

				Intent resultIntent = new Intent();
				IntentUtil.putParcelableExtra(resultIntent, LocationPickerActivity.EXTRA_LOCATION, mSelectedLocation);

				baseActivity.setResult(Activity.RESULT_OK, resultIntent);
				baseActivity.finishActivity();
			}
		});
	}

	private LatLng getMapCoordinates() {
		return mMap != null ? mMap.getCameraPosition().target : null;
	}

	private void moveMapToLocation(WishLocation location) {
		if (mMap != null) {
			// updateLocation has to run first because the camera target below is read from
			// mSelectedLocation.
			updateLocation(location);
			// Resetting the flag makes onCameraChange swallow the change caused by moveCamera, so
			// the code's own move does not start a new lookup.
			mRequestedCameraChangeIgnored = false;

			// The fixed zoom level 15 is used for every programmatic move.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(
							mSelectedLocation.getLatitude(),
							mSelectedLocation.getLongitude()), 15);
			mMap.moveCamera(cameraUpdate);
		}
	}

	private void updateLocation(WishLocation location) {
		if (mMap != null) {
			mSelectedLocation = location;
			mAddressText.setText(mSelectedLocation.getName());
			// The loading overlay is hidden the first time a location is shown.
			mLoadingView.setVisibility(View.GONE);
		}
	}
	
	public void handleUpdatedLocationLoaded(WishLocation location) {
		updateLocation(location);
	}

	public void handleGoogleLocationLoaded(WishLocation location) {
		// The camera move is swallowed by onCameraChange. The following updateLocation sets the
		// same location that moveMapToLocation already set.
		moveMapToLocation(location);
		updateLocation(location);
	}

	private void refreshCameraPosition() {
		if (mMap != null) {
			LatLng currentLocation = getMapCoordinates();
			// Exact double comparison is used. If the camera target still equals the selected
			// coordinates, for instance after a gesture that ended where it began, no lookup is
			// made.
			if (mSelectedLocation == null ||
					(currentLocation.latitude != mSelectedLocation.getLatitude() ||
							currentLocation.longitude != mSelectedLocation.getLongitude())) {
				// The selection is cleared so Done is ignored until handleUpdatedLocationLoaded
				// supplies the new address.
				mSelectedLocation = null;
				mAddressText.setText(null);
				if (mAdapter != null) {
					mAdapter.showLoadingView();
				}

				withServiceFragment(new ServiceTask<BaseActivity, LocationPickerServiceFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, LocationPickerServiceFragment serviceFragment) {
						// Two independent requests are made: the address for the bar, and fresh
						// suggestions for the list.
						serviceFragment.fetchUpdatedLocationAddress(currentLocation);
						serviceFragment.fetchNearbyLocations(currentLocation);
					}
				});
			}
		}
	}

	private void hideSuggestionView() {
		// When suggestions are not allowed the views were already hidden in initialize, so this
		// does nothing.
		if (getBaseActivity().getSuggestionAllowed()) {
			mListViewHeader.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
	}

	private void showSuggestionView() {
		if (getBaseActivity().getSuggestionAllowed()) {
			mListViewHeader.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	private void handleSearchLocation() {
		withActivity(new ActivityTask<LocationPickerActivity>() {
			@Override
			public void performTask(LocationPickerActivity baseActivity) {
				Intent locationSearchIntent = new Intent();
				locationSearchIntent.setClass(baseActivity, LocationSearchActivity.class);
				if (getBaseActivity().getSuggestionAllowed() &&
						mAdapter != null &&
						mAdapter.getItems().size() > 0) {
					// The current suggestions are handed to the search screen.
					locationSearchIntent.putParcelableArrayListExtra(LocationSearchActivity.EXTRA_SUGGESTED_PLACES, mAdapter.getItems());
				}

				// Until the map arrives there are no bounds, and the search is not biased.
				if (mMap != null) {
					// The visible map region is passed so the search can be biased toward it.
					LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
					locationSearchIntent.putExtra(LocationSearchActivity.EXTRA_MAP_BOUNDS, bounds);
				}

				// The activity keeps the callback and hands back the request code under which its
				// result will be delivered.
				int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
					@Override
					public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
						// RESULT_CANCELED means the search was cancelled. RESULT_OK carries the chosen
						// place, whose address is then looked up.
						if (resultCode == Activity.RESULT_CANCELED) {
							// nothing to do
						} else if (resultCode == Activity.RESULT_OK) {
							// The chosen place goes through fetchLocationAddress, like a tapped
							// suggestion, and ends with the map moving to it.
							final GooglePlace place = (GooglePlace) IntentUtil.getParcelableExtra(data, LocationSearchActivity.EXTRA_LOCATION);
							withServiceFragment(new ServiceTask<BaseActivity, LocationPickerServiceFragment>() {
								@Override
								public void performTask(BaseActivity baseActivity, LocationPickerServiceFragment serviceFragment) {
									serviceFragment.fetchLocationAddress(place);
								}
							});
						}
					}
				});
				baseActivity.startActivityForResult(locationSearchIntent, requestCode);
			}
		});
	}

	@Override
	public void handleResume() {
		super.handleResume();
		if (mMapView != null) {
			try {
				mMapView.onResume();
			} catch (Throwable t) {
				// just catch errors from the map view library
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMapView != null) {
			try {
				mMapView.onPause();
			} catch (Throwable t) {
				// just catch errors from the map view library
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending refresh stops it from running after the fragment is destroyed.
		getHandler().removeCallbacks(mRefreshPositionAction);

        if (mMap != null) {
            try {
                // The map is cleared and set to no map type before the map view itself is
                // destroyed.
                mMap.clear();
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            } catch (Throwable t) {
                // just catch errors from the map view library
            }
        }

		if (mMapView != null) {
			try {
				mMapView.onDestroy();
			} catch (Throwable t) {
				// just catch errors from the map view library
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (mMapView != null) {
			try {
				mMapView.onLowMemory();
			} catch (Throwable t) {
				// just catch errors from the map view library
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		withActivity(new ActivityTask<LocationPickerActivity>() {
			@Override
			public void performTask(LocationPickerActivity baseActivity) {
				// Back always reports cancellation and consumes the event.
				baseActivity.setResult(Activity.RESULT_CANCELED);
				baseActivity.finishActivity();
			}
		});

		return true;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// This swallows exactly one change after each moveMapToLocation, then arms the flag so
		// later user pans are handled.
		if (!mRequestedCameraChangeIgnored) {
			mRequestedCameraChangeIgnored = true;
			return;
		}

		// Each change restarts the timer, so the refresh runs only once the camera has rested. For
		// example, changes at 0, 200 and 400 ms lead to one refresh at 900 ms.
		if (mRefreshPositionAction != null) {
			// a refresh is already pending, so reset the timer we were waiting on
			getHandler().removeCallbacks(mRefreshPositionAction);
			mRefreshPositionAction = null;
		}

		mRefreshPositionAction = new Runnable() {
			@Override
			public void run() {
				// The field is cleared first so the next camera change does not try to remove a
				// callback that has already run.
				mRefreshPositionAction = null;
				refreshCameraPosition();
			}
		};
		getHandler().postDelayed(mRefreshPositionAction, REFRESH_LOCATION_DELAY);
	}
	
	@Override
	public void restoreImages() {	
	}

	@Override
	public void releaseImages() {	
	}

	@Override
	public boolean handleActionBarItemSelected(int itemId) {
		// Only the Done item is handled here; other ids return false for other handlers.
		if (itemId == ACTION_ID_DONE) {
			pickLocation();
			return true;
		}

		return false;
	}

}
