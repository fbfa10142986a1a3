package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps Marker: a marker the map keeps, with whether its info
 * window (the title) is shown.
 */
public final class Marker {
	private final MarkerOptions mOptions;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
