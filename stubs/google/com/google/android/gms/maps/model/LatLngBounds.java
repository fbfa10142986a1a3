package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' maps LatLngBounds: the south-west and north-east corners of a
 * rectangle. Parcelable because the location picker hands the visible bounds to the search screen
 * in an intent.
 */
public final class LatLngBounds implements Parcelable {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(southwest.latitude);
		dest.writeDouble(southwest.longitude);
		dest.writeDouble(northeast.latitude);
		dest.writeDouble(northeast.longitude);
	}

	public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {
		@Override
		public LatLngBounds createFromParcel(Parcel in) {
			LatLng southwest = new LatLng(in.readDouble(), in.readDouble());
			LatLng northeast = new LatLng(in.readDouble(), in.readDouble());
			return new LatLngBounds(southwest, northeast);
		}

		@Override
		public LatLngBounds[] newArray(int size) {
			return new LatLngBounds[size];
		}
	};
}
