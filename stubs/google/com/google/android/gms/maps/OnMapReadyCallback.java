package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps OnMapReadyCallback, called by MapView.getMapAsync.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
