/*
 * Records what the app sets so it can be read back; the padding and camera feed getProjection.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap. Nothing is drawn: the map keeps the camera, markers,
 * circles, settings and listeners it is given. A camera move reports to the camera change listener
 * on the main thread afterwards, and a click on the map view reports the camera target to the map
 * click listener.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mMapView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private final ArrayList<CircleOptions> mCircles = new ArrayList<CircleOptions>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private int[] mPadding = new int[4];
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap(MapView mapView) {
		mMapView = mapView;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No location permission is checked here, unlike Play services, which throws
		// SecurityException without one.
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		mPadding = new int[] { left, top, right, bottom };
	}

	public void setMapType(int mapType) {
		mMapType = mapType;
	}

	public int getMapType() {
		return mMapType;
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.mPosition;
		final CameraPosition position = mCameraPosition;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	/**
	 * The region inside the padding of the map view, at the current camera.
	 */
	public Projection getProjection() {
		float density = mMapView.getResources().getDisplayMetrics().density;
		int width = Math.max(0, mMapView.getWidth() - mPadding[0] - mPadding[2]);
		int height = Math.max(0, mMapView.getHeight() - mPadding[1] - mPadding[3]);
		return new Projection(mCameraPosition, width / density, height / density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * Returns nothing, where Play services returns the added Circle.
	 */
	public void addCircle(CircleOptions options) {
		mCircles.add(options);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<CircleOptions> getCircles() {
		return new ArrayList<CircleOptions>(mCircles);
	}

	public void clear() {
		mMarkers.clear();
		mCircles.clear();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
		mMapView.setClickable(listener != null);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		// Kept but never called, since no marker can be tapped; Play services calls it on a marker
		// tap.
		mOnMarkerClickListener = listener;
	}

	/**
	 * Called by MapView when it is clicked.
	 */
	void handleClick() {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(mCameraPosition.target);
		}
	}
}
