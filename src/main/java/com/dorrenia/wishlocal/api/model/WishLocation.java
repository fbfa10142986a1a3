package com.dorrenia.wishlocal.api.model;

import android.location.Address;
import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;
import com.dorrenia.wishlocal.util.LocationUtil;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place on the map. JSON: latitude, longitude (required), name, vague_name (a coarse name
 * without street detail; when absent it is built from city and state), city, state, country_code,
 * types (the place types, comma separated) and is_default (a country-level fallback, not a real
 * position).
 */
public class WishLocation extends BaseModel implements Parcelable {
	/**
	 * Radius in meters of the circle that stands for a vague location on a map.
	 */
	public static final double VAGUE_LOCATION_RADIUS = 1000;

	private String mName;
	private String mVagueName;
	private String mCity;
	private String mState;
	private String mCountryCode;
	private double mLatitude;
	private double mLongitude;
	private String mTypes;
	private boolean mDefaultLocation;

	public WishLocation(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mLatitude = jsonObject.getDouble("latitude");
		mLongitude = jsonObject.getDouble("longitude");
		mName = JsonUtil.optString(jsonObject, "name");
		mVagueName = JsonUtil.optString(jsonObject, "vague_name");
		mCity = JsonUtil.optString(jsonObject, "city");
		mState = JsonUtil.optString(jsonObject, "state");
		mCountryCode = JsonUtil.optString(jsonObject, "country_code");
		mTypes = JsonUtil.optString(jsonObject, "types");
		mDefaultLocation = jsonObject.optBoolean("is_default", false);
	}

	/**
	 * The country-level default location of LocationUtil.getDefaultLocation, used when no real
	 * position is known: isDefaultLocation is true.
	 */
	public WishLocation(String name, String vagueName, String city, String state, String countryCode,
	                    double latitude, double longitude) {
		this(name, vagueName, city, state, countryCode, latitude, longitude, true);
	}

	/**
	 * The address geocoded for a position, named the way LocationUtil names addresses. The
	 * position is passed apart, since a geocoded Address need not carry one.
	 */
	public WishLocation(Address address, double latitude, double longitude) {
		this(LocationUtil.getDisplayNameForAddress(address), LocationUtil.getVagueNameForAddress(address),
				address.getLocality(), address.getAdminArea(), address.getCountryCode(),
				latitude, longitude, false);
	}

	private WishLocation(String name, String vagueName, String city, String state, String countryCode,
	                     double latitude, double longitude, boolean defaultLocation) {
		super(new JSONObject());
		mName = name;
		mVagueName = vagueName;
		mCity = city;
		mState = state;
		mCountryCode = countryCode;
		mLatitude = latitude;
		mLongitude = longitude;
		mDefaultLocation = defaultLocation;
		putJSONValue("name", name);
		putJSONValue("vague_name", vagueName);
		putJSONValue("city", city);
		putJSONValue("state", state);
		putJSONValue("country_code", countryCode);
		putJSONValue("latitude", latitude);
		putJSONValue("longitude", longitude);
		putJSONValue("is_default", defaultLocation);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
		putJSONValue("name", name);
	}

	/**
	 * The coarse name (e.g. "city, state"), for places shown to other users.
	 */
	public String getVagueName() {
		if (mVagueName != null) {
			return mVagueName;
		} else if (mCity != null && mState != null) {
			return mCity + ", " + mState;
		}
		return mCity != null ? mCity : (mState != null ? mState : mName);
	}

	/**
	 * The full name when there is one, else the coarse name, else the coordinates.
	 */
	public String getMostPreciseName() {
		if (mName != null) {
			return mName;
		} else if (getVagueName() != null) {
			return getVagueName();
		}
		return LocationUtil.getLocationDefaultDisplayName(new LatLng(mLatitude, mLongitude));
	}

	public String getCity() {
		return mCity;
	}

	public String getState() {
		return mState;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getTypes() {
		return mTypes;
	}

	public void setTypes(String types) {
		mTypes = types;
		putJSONValue("types", types);
	}

	public boolean isDefaultLocation() {
		return mDefaultLocation;
	}

	public static final Parcelable.Creator<WishLocation> CREATOR = new JSONCreator<WishLocation>() {
		@Override
		protected WishLocation create(JSONObject jsonObject) throws JSONException {
			return new WishLocation(jsonObject);
		}

		@Override
		public WishLocation[] newArray(int size) {
			return new WishLocation[size];
		}
	};
}
