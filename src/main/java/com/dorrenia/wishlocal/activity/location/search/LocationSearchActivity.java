/*
 * Hosts LocationSearchFragment as a full-screen screen with no action bar, reachable without
 * authentication but requiring location services. Callers put suggested places and map bounds on
 * the launching intent under EXTRA_SUGGESTED_PLACES and EXTRA_MAP_BOUNDS, and the adapter reads
 * them back through the two getters. The chosen place comes back in the result intent under
 * EXTRA_LOCATION.
 */
package com.dorrenia.wishlocal.activity.location.search;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class LocationSearchActivity extends FullScreenActivity {
	public static String EXTRA_SUGGESTED_PLACES = "ExtraSuggestedPlaces";
	public static String EXTRA_MAP_BOUNDS = "ExtraMapBounds";
	public static String EXTRA_LOCATION = "ExtraLocation";
	
	@Override
	protected UiFragment createMainContentFragment() {
		return new LocationSearchFragment();
	}
	
	@Override
	public final boolean canHaveActionBar() {
		return false;
	}
	
	@Override
	public boolean requiresAuthentication() {
		return false;
	}
	
	public ArrayList<GooglePlace> getSuggestedPlaces() {
		return IntentUtil.getParcelableArrayListExtra(getIntent(), EXTRA_SUGGESTED_PLACES);
	}

	/**
	 * The bounds are read from the intent again for every autocomplete query rather than cached.
	 */
	public LatLngBounds getMapBounds() {
		return (LatLngBounds) IntentUtil.getParcelableExtra(getIntent(), EXTRA_MAP_BOUNDS);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.LOCATION_SEARCH;
	}

	@Override
	public boolean requiresLocationServices() {
		return true;
	}
}
