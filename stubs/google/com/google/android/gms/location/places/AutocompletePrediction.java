package com.google.android.gms.location.places;

/**
 * Stand-in for Google Play services' AutocompletePrediction: one suggestion of the place
 * autocomplete, its text and the id to look the place up with.
 */
public final class AutocompletePrediction {
	private final String mDescription;
	private final String mPlaceId;

	public AutocompletePrediction(String description, String placeId) {
		mDescription = description;
		mPlaceId = placeId;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPlaceId() {
		return mPlaceId;
	}
}
