package com.dorrenia.wishlocal.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetAddressesFromLocationExternalService;
import com.dorrenia.wishlocal.api.service.standalone.GetAddressesFromLocationService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.LocationUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Singleton. Finds where the user is: the place picked for browsing, else the device location
 * (android.location, named by reverse geocoding), else a default. The last device location is
 * kept for the requests to send. Callbacks run on the main thread, never from inside the call.
 */
public class LocationManager {
	public interface LocationManagerCallback {
		void onLocationLoaded(WishLocation location);

		/**
		 * No device location could be found; defaultLocation stands in for it.
		 */
		void onLocationLoadFailed(WishLocation defaultLocation);

		/**
		 * Checked before each report; true drops the request.
		 */
		boolean isLocationRequestCancelled();
	}

	public interface DefaultLocationProvider {
		WishLocation getDefaultLocation();
	}

	/**
	 * The signed-in user's default location from the server profile, else the country of the
	 * device's locale.
	 */
	public static class RemoteDefaultLocationProvider implements DefaultLocationProvider {
		@Override
		public WishLocation getDefaultLocation() {
			WishLocation profileLocation = ProfileDataCenter.getInstance().getDefaultLocation();
			return profileLocation != null ? profileLocation : LocationUtil.getDefaultLocation(Locale.getDefault().getCountry());
		}
	}

	private interface DeviceLocationCallback {
		void onDeviceLocation(Location location);
	}

	private static final String PREFERENCE_LOCAL_LOCATION = "LocalLocationPreference";
	private static final long LOCATION_MAX_AGE_MS = 10 * 60 * 1000;
	private static final long DEVICE_LOCATION_TIMEOUT_MS = 15 * 1000;

	private static LocationManager sInstance = new LocationManager();

	public static LocationManager getInstance() {
		return sInstance;
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private WishLocation mCachedLocation;
	private long mCachedLocationTime;

	private LocationManager() {
	}

	public void getLocation(LocationManagerCallback callback) {
		getLocation(true, true, callback, new RemoteDefaultLocationProvider());
	}

	/**
	 * useLocalLocationPreference: the place stored by storeLocalLocationPreference wins when there
	 * is one. useCachedLocation: a device location found in the last ten minutes is used without
	 * asking the device again.
	 */
	public void getLocation(boolean useLocalLocationPreference, boolean useCachedLocation,
			final LocationManagerCallback callback, final DefaultLocationProvider defaultLocationProvider) {
		WishLocation knownLocation = useLocalLocationPreference ? getLocalLocationPreference() : null;
		if (knownLocation == null && useCachedLocation) {
			synchronized (this) {
				if (mCachedLocation != null && SystemClock.elapsedRealtime() - mCachedLocationTime < LOCATION_MAX_AGE_MS) {
					knownLocation = mCachedLocation;
				}
			}
		}
		if (knownLocation != null) {
			report(callback, knownLocation, true);
			return;
		}

		requestDeviceLocation(new DeviceLocationCallback() {
			@Override
			public void onDeviceLocation(Location location) {
				if (location == null) {
					report(callback, defaultLocationProvider.getDefaultLocation(), false);
					return;
				}
				// A position without a name is still the user's position.
				getAddressFromLocation(location, new LocationManagerCallback() {
					@Override
					public void onLocationLoaded(WishLocation location) {
						cacheLocation(location);
						callback.onLocationLoaded(location);
					}

					@Override
					public void onLocationLoadFailed(WishLocation unnamedLocation) {
						cacheLocation(unnamedLocation);
						callback.onLocationLoaded(unnamedLocation);
					}

					@Override
					public boolean isLocationRequestCancelled() {
						return callback.isLocationRequestCancelled();
					}
				});
			}
		});
	}

	/**
	 * Names a position: the platform geocoder first, then the geocoding web service. When neither
	 * finds an address, onLocationLoadFailed gets the position without a name.
	 */
	public void getAddressFromLocation(Location location, final LocationManagerCallback callback) {
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		new GetAddressesFromLocationService().requestService(latitude, longitude, new GetAddressesFromLocationService.SuccessCallback() {
			@Override
			public void onSuccess(List<Address> addresses) {
				if (!addresses.isEmpty()) {
					report(callback, new WishLocation(addresses.get(0), latitude, longitude), true);
				} else {
					getAddressFromLocationExternal(latitude, longitude, callback);
				}
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				getAddressFromLocationExternal(latitude, longitude, callback);
			}
		});
	}

	private void getAddressFromLocationExternal(final double latitude, final double longitude, final LocationManagerCallback callback) {
		new GetAddressesFromLocationExternalService().requestService(latitude, longitude, new GetAddressesFromLocationExternalService.SuccessCallback() {
			@Override
			public void onSuccess(List<Address> addresses) {
				Address address = addresses.isEmpty() ? new Address(Locale.getDefault()) : addresses.get(0);
				report(callback, new WishLocation(address, latitude, longitude), !addresses.isEmpty());
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				report(callback, new WishLocation(new Address(Locale.getDefault()), latitude, longitude), false);
			}
		});
	}

	/**
	 * The place the user picked to browse around; later lookups that allow it return it.
	 */
	public void storeLocalLocationPreference(WishLocation location) {
		if (location != null) {
			PreferenceUtil.setString(PREFERENCE_LOCAL_LOCATION, location.getJSONString());
		} else {
			PreferenceUtil.remove(PREFERENCE_LOCAL_LOCATION);
		}
	}

	private WishLocation getLocalLocationPreference() {
		String json = PreferenceUtil.getString(PREFERENCE_LOCAL_LOCATION);
		try {
			return json != null ? new WishLocation(new JSONObject(json)) : null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The last device location as JSON, or null when none was found yet.
	 */
	public synchronized String getCachedLocationJson() {
		return mCachedLocation != null ? mCachedLocation.getJSONString() : null;
	}

	private synchronized void cacheLocation(WishLocation location) {
		mCachedLocation = location;
		mCachedLocationTime = SystemClock.elapsedRealtime();
	}

	private void report(final LocationManagerCallback callback, final WishLocation location, final boolean loaded) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback.isLocationRequestCancelled()) {
					return;
				}
				if (loaded) {
					callback.onLocationLoaded(location);
				} else {
					callback.onLocationLoadFailed(location);
				}
			}
		});
	}

	/**
	 * A recent last known location, else one fix from the network or GPS provider, waiting at
	 * most DEVICE_LOCATION_TIMEOUT_MS and then taking the older location (or null).
	 */
	private void requestDeviceLocation(final DeviceLocationCallback callback) {
		Context context = WishLocalApplication.getInstance();
		final android.location.LocationManager systemLocationManager =
				(android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (systemLocationManager == null
				|| (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			postDeviceLocation(callback, null);
			return;
		}

		try {
			Location lastKnownLocation = null;
			List<String> providers = systemLocationManager.getProviders(true);
			for (String provider : providers) {
				Location location = systemLocationManager.getLastKnownLocation(provider);
				if (location != null && (lastKnownLocation == null || location.getTime() > lastKnownLocation.getTime())) {
					lastKnownLocation = location;
				}
			}
			String provider = providers.contains(android.location.LocationManager.NETWORK_PROVIDER)
					? android.location.LocationManager.NETWORK_PROVIDER
					: (providers.contains(android.location.LocationManager.GPS_PROVIDER) ? android.location.LocationManager.GPS_PROVIDER : null);
			if (provider == null || (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.getTime() < LOCATION_MAX_AGE_MS)) {
				postDeviceLocation(callback, lastKnownLocation);
				return;
			}

			final Location fallbackLocation = lastKnownLocation;
			final boolean[] done = new boolean[1];
			final LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (!done[0]) {
						done[0] = true;
						systemLocationManager.removeUpdates(this);
						callback.onDeviceLocation(location);
					}
				}
			};
			systemLocationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!done[0]) {
						done[0] = true;
						systemLocationManager.removeUpdates(listener);
						callback.onDeviceLocation(fallbackLocation);
					}
				}
			}, DEVICE_LOCATION_TIMEOUT_MS);
		} catch (SecurityException e) {
			postDeviceLocation(callback, null);
		}
	}

	private void postDeviceLocation(final DeviceLocationCallback callback, final Location location) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onDeviceLocation(location);
			}
		});
	}
}
