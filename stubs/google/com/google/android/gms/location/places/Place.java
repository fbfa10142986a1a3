package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' Place: a place's id, name, address and position.
 */
public final class Place {
	private final String mId;
	private final String mName;
	private final String mAddress;
	private final LatLng mLatLng;

	public Place(String id, String name, String address, LatLng latLng) {
		mId = id;
		mName = name;
		mAddress = address;
		mLatLng = latLng;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}
}
