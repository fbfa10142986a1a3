package com.dorrenia.wishlocal.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place offered in the location picker and search. Built from a result of Google's nearby search
 * web API (place_id, name, vicinity, geometry.location.lat/lng, types), a Places autocomplete
 * prediction (id and text only: latitude and longitude stay 0 until the place is looked up by id),
 * a Places place, or a WishLocation (recent and current locations).
 */
public class GooglePlace implements Parcelable {
	private String mPlaceId;
	private String mName;
	private String mAddress;
	private double mLatitude;
	private double mLongitude;
	private String mTypes;

	public GooglePlace(JSONObject jsonObject) throws JSONException {
		mPlaceId = JsonUtil.optString(jsonObject, "place_id");
		mName = JsonUtil.optString(jsonObject, "name");
		mAddress = JsonUtil.optString(jsonObject, "vicinity");
		JSONObject location = jsonObject.getJSONObject("geometry").getJSONObject("location");
		mLatitude = location.getDouble("lat");
		mLongitude = location.getDouble("lng");
		if (JsonUtil.hasValue(jsonObject, "types")) {
			JSONArray types = jsonObject.getJSONArray("types");
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < types.length(); i++) {
				builder.append(i > 0 ? "," : "").append(types.getString(i));
			}
			mTypes = builder.toString();
		}
	}

	public GooglePlace(AutocompletePrediction prediction) {
		mPlaceId = prediction.getPlaceId();
		mName = prediction.getDescription();
	}

	public GooglePlace(Place place) {
		mPlaceId = place.getId();
		mName = place.getName();
		mAddress = place.getAddress();
		mLatitude = place.getLatLng().latitude;
		mLongitude = place.getLatLng().longitude;
	}

	public GooglePlace(WishLocation location) {
		mName = location.getName();
		mAddress = location.getVagueName();
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mTypes = location.getTypes();
	}

	private GooglePlace(Parcel source) {
		mPlaceId = source.readString();
		mName = source.readString();
		mAddress = source.readString();
		mLatitude = source.readDouble();
		mLongitude = source.readDouble();
		mTypes = source.readString();
	}

	/**
	 * Null for a place not from Google.
	 */
	public String getPlaceId() {
		return mPlaceId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * The place types, comma separated, or null when unknown.
	 */
	public String getTypes() {
		return mTypes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPlaceId);
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mTypes);
	}

	public static final Parcelable.Creator<GooglePlace> CREATOR = new Parcelable.Creator<GooglePlace>() {
		@Override
		public GooglePlace createFromParcel(Parcel source) {
			return new GooglePlace(source);
		}

		@Override
		public GooglePlace[] newArray(int size) {
			return new GooglePlace[size];
		}
	};
}
