/*
 * Only stores the switches; no gesture or control is affected by them.
 */
package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps UiSettings: keeps the switches the app sets.
 */
public final class UiSettings {
	private boolean mMyLocationButtonEnabled = true;
	private boolean mMapToolbarEnabled = true;
	private boolean mAllGesturesEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mMapToolbarEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGesturesEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}

	public boolean isMapToolbarEnabled() {
		return mMapToolbarEnabled;
	}

	public boolean isAllGesturesEnabled() {
		return mAllGesturesEnabled;
	}
}
