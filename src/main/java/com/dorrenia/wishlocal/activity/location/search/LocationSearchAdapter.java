/*
 * Backs the location search list by merging the current location, up to three recent places stored
 * in preferences, the intent's suggested places and autocomplete results into one displayed list.
 * updateList rebuilds that list from the stored sources according to the mode, and both the
 * location callback and autocomplete responses call it when new data arrives. getView styles each
 * row by its position relative to mIndexSuggestion, so it relies on updateList having set that
 * index for the same list. A selected place is passed to the fragment, after a lookup by place id
 * when it has no coordinates.
 */
package com.dorrenia.wishlocal.activity.location.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.service.standalone.GetAddressesAutocompleteService;
import com.dorrenia.wishlocal.api.service.standalone.GetPlaceByIdService;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSearchAdapter extends BaseAdapter {
	
	/**
	 * DEFAULT shows the current, recent and suggested places; AUTOCOMPLETE shows the current
	 * location plus query results, and falls back to the DEFAULT layout while there are no
	 * results.
	 */
	public static enum Mode {
		AUTOCOMPLETE, DEFAULT
	} 

	private LocationSearchActivity mBaseActivity;
	private LocationSearchFragment mFragment;
	private ArrayList<GooglePlace> mDisplayedPlaces;
	private ArrayList<GooglePlace> mSuggestedPlaces;
	private ArrayList<GooglePlace> mRecentPlaces;
	private ArrayList<GooglePlace> mAutocompletePlaces;
	private Mode mMode;
	private GooglePlace mCurrentLocation;
	
	/**
	 * Position of the first suggested place in mDisplayedPlaces; getView treats place rows before
	 * it as recent and draws the section header on it.
	 */
	private int mIndexSuggestion = 0;
	private int mIndexRecent = 0;
	
	private CancellableLocationManagerCallback mLocationManagerCallback;
	private GetAddressesAutocompleteService mGetAddressAutocompleteService;
	private GetPlaceByIdService mGetPlaceByIdService;
	
	public LocationSearchAdapter(LocationSearchActivity activity, LocationSearchFragment fragment) {
		super();
		
		mMode = Mode.DEFAULT;
		
		mBaseActivity = activity;
		mFragment = fragment;
		
		// Keeps at most three recent places. Entries that fail to parse are skipped and do not
		// count toward the three, and mRecentPlaces stays null when the stored array is empty.
		ArrayList<JSONObject> json = PreferenceUtil.getJsonObjectArray("RecentLocations");
		if (json.size() > 0) {
			mRecentPlaces = new ArrayList<GooglePlace>();
			for (JSONObject jsonObject : json) {
				try {
					WishLocation location = new WishLocation(jsonObject);
					GooglePlace place = new GooglePlace(location);
					mRecentPlaces.add(place);
					
					if (mRecentPlaces.size() == 3)
						break;
				} catch (JSONException e) {
					continue;
				}
			}
		}
		
		mSuggestedPlaces =  activity.getSuggestedPlaces();
		
		mAutocompletePlaces = new ArrayList<GooglePlace>();
		mDisplayedPlaces = new ArrayList<GooglePlace>();
		
		cleanupLocationManagerCallback();
		// Either outcome sets mCurrentLocation, the failure case using the default location it is
		// handed, so row 0 becomes the current-location row once either one fires.
		mLocationManagerCallback = new CancellableLocationManagerCallback() {
			
			@Override
			public void onLocationLoaded(WishLocation location) {
				mCurrentLocation = new GooglePlace(location);
				
				updateList();
			}

			@Override
			public void onLocationLoadFailed(WishLocation defaultLocation) {
				mCurrentLocation = new GooglePlace(defaultLocation);
				
				updateList();
			}
        };
        	
        LocationManager.getInstance().getLocation(false, false, mLocationManagerCallback, 
        		new LocationManager.RemoteDefaultLocationProvider());
        
		mGetAddressAutocompleteService = new GetAddressesAutocompleteService();
		mGetPlaceByIdService = new GetPlaceByIdService();
	}
	
	public void updateList() {
		
		// Example: with a current location, two recent places and three suggested places, the list
		// becomes [current, r1, r2, s1, s2, s3] with mIndexRecent 1 and mIndexSuggestion 3;
		// without a current location the indexes are 0 and 2.
		if (mMode == Mode.DEFAULT || 
				(mMode == Mode.AUTOCOMPLETE && mAutocompletePlaces.size() == 0)) {
			
			// reset list starting with current location
			mDisplayedPlaces.clear();
			mIndexRecent = 0;
			mIndexSuggestion = 0;
			
			if (mCurrentLocation != null) {
				mDisplayedPlaces.add(mCurrentLocation);
			}
			
			if (mRecentPlaces != null) {
				mIndexRecent = mDisplayedPlaces.size();
				mDisplayedPlaces.addAll(mRecentPlaces);
			}
			
			mIndexSuggestion = mDisplayedPlaces.size();
			if (mSuggestedPlaces != null) {
				mDisplayedPlaces.addAll(mSuggestedPlaces);
			}
			
		} else if (mMode == Mode.AUTOCOMPLETE) {
			// The indexes are not reset here, since getView does not consult them while
			// autocomplete results exist.
			mDisplayedPlaces.clear();
			
			if (mCurrentLocation != null) {
				mDisplayedPlaces.add(mCurrentLocation);
			}
			
			mDisplayedPlaces.addAll(mAutocompletePlaces);
		}
		
		notifyDataSetChanged();
	}
	
	public void searchForPlaces(String query) {
		// Only the latest query may answer, so an older, slower one cannot overwrite it.
		mGetAddressAutocompleteService.cancelAllRequests();
		mGetAddressAutocompleteService.requestService(query, mBaseActivity.getMapBounds(),
				new GetAddressesAutocompleteService.SuccessCallback() {
			
			@Override
			public void onSuccess(List<GooglePlace> googlePlaces) {
				// An empty response leaves the previous autocomplete results and the list
				// untouched.
				if (googlePlaces.size() > 0) {
					mAutocompletePlaces.clear();
					mAutocompletePlaces.addAll(googlePlaces);
					
					updateList();
				}
			}
			
		});
	}
	
	/**
	 * Marks the pending location callback as cancelled and drops the reference to it.
	 */
	private void cleanupLocationManagerCallback() {
		if (mLocationManagerCallback != null) {
			mLocationManagerCallback.setCancelled(true);
			mLocationManagerCallback = null;
		}
	}
	
	/**
	 * Only stores the mode; callers follow it with updateList or searchForPlaces for the list to
	 * change.
	 */
	public void setMode(Mode mode) {
		mMode = mode;
	}

	@Override
	public int getCount() {
		return mDisplayedPlaces.size();
	}

	@Override
	public GooglePlace getItem(int position) {
		// Positions past the end give null instead of throwing.
		if (position < mDisplayedPlaces.size())
			return mDisplayedPlaces.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ItemRowHolder holder;
		if (row == null) {
        	LayoutInflater li = mBaseActivity.getLayoutInflater();
			
			holder = new ItemRowHolder();
        	row = li.inflate(R.layout.location_search_fragment_row, parent, /* attachToRoot */false);

        	holder.rowImage = (ImageView) row.findViewById(R.id.location_search_fragment_image);
        	holder.rowHeaderText = (TextView) row.findViewById(R.id.location_search_fragment_row_header);
        	holder.rowMainText = (TextView) row.findViewById(R.id.location_search_fragment_row_text);
        	holder.rowSubtitleText = (TextView) row.findViewById(R.id.location_search_fragment_row_subtitle);
        	
			row.setTag(holder);
		} else {
			holder = (ItemRowHolder) row.getTag();
		}
		
		// Rows are recycled, so every part is hidden first and only the parts for this position
		// are shown again; otherwise a reused row would keep the image, header or subtitle from
		// its last position.
		holder.rowImage.setVisibility(View.GONE);
		holder.rowHeaderText.setVisibility(View.GONE);
		holder.rowMainText.setVisibility(View.GONE);
		holder.rowSubtitleText.setVisibility(View.GONE);
		
		GooglePlace place = getItem(position);
		// Row 0 is a place too while no current location is known.
		boolean placeRow = position > 0 || mCurrentLocation == null;
		
		// The current-location row shows only an icon and a fixed label, never the place's own
		// name or address.
		if (position == 0 && mCurrentLocation != null) { 
			holder.rowImage.setVisibility(View.VISIBLE);
			holder.rowMainText.setVisibility(View.VISIBLE);
			
			holder.rowImage.setImageResource(R.drawable.current_location);
			holder.rowMainText.setText(R.string.current_location);
			
		}
		
		if (place != null) {
			// Example with a current location and mIndexSuggestion 3: positions 1 and 2 show the
			// history icon with name and address, position 3 adds the header, and positions from 4
			// on show name and address with no icon.
			if (mMode == Mode.DEFAULT || 
					(mMode == Mode.AUTOCOMPLETE && mAutocompletePlaces.size() == 0)) {
				
				// Place rows before mIndexSuggestion are recent places. Rows from mIndexSuggestion on
				// are suggestions, and only the first suggestion shows the header.
				if (placeRow && position < mIndexSuggestion) {
					// recent items
					holder.rowImage.setVisibility(View.VISIBLE);
					holder.rowMainText.setVisibility(View.VISIBLE);
					holder.rowSubtitleText.setVisibility(View.VISIBLE);
					
					holder.rowImage.setImageResource(R.drawable.history);
					holder.rowMainText.setText(place.getName());
					holder.rowSubtitleText.setText(place.getAddress());
					
				} else if (placeRow) {
					// suggested items
					if (position == mIndexSuggestion) 
						holder.rowHeaderText.setVisibility(View.VISIBLE);
					
					holder.rowMainText.setVisibility(View.VISIBLE);
					holder.rowSubtitleText.setVisibility(View.VISIBLE);
					
					holder.rowMainText.setText(place.getName());
					holder.rowSubtitleText.setText(place.getAddress());
				}
			} else if (mMode == Mode.AUTOCOMPLETE) {
				// With autocomplete results present, only the name is shown, with no icon or
				// address.
				if (placeRow) {
					holder.rowMainText.setVisibility(View.VISIBLE);
					holder.rowMainText.setText(place.getName());
				}
			}
		}
		
		return row;
	}
	
	public void handleSelectPlace(int position) {
		GooglePlace place = getItem(position);
		
		// A place with zero coordinates and a place id is fetched by id before it is returned.
		// Pending lookups are cancelled so only the latest selection reports back.
		if (place.getLatitude() == 0 && place.getLongitude() == 0 && place.getPlaceId() != null) {
			mGetPlaceByIdService.cancelAllRequests();
			mGetPlaceByIdService.requestService(place.getPlaceId(), new GetPlaceByIdService.SuccessCallback() {
				
				@Override
				public void onSuccess(GooglePlace place) {
					mFragment.handlePlaceFound(place);
				}
			});
		} else {
			// Places that already have coordinates, or that lack a place id, go straight to the
			// fragment.
			mFragment.handlePlaceFound(place);
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so that findViewById runs only when the row is
	 * first inflated.
	 */
	static class ItemRowHolder {
		ImageView rowImage;
		TextView rowMainText;
		TextView rowHeaderText;
		TextView rowSubtitleText;
	}
}
