package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services' maps Projection. The visible region is worked out from the
 * camera and the size of the map view on a Web Mercator map, where the whole world is 256dp wide
 * at zoom 0 and doubles with each zoom level.
 */
public final class Projection {
	private final CameraPosition mCamera;
	private final float mWidthDp;
	private final float mHeightDp;

	Projection(CameraPosition camera, float widthDp, float heightDp) {
		mCamera = camera;
		mWidthDp = widthDp;
		mHeightDp = heightDp;
	}

	public VisibleRegion getVisibleRegion() {
		double worldDp = 256 * Math.pow(2, mCamera.zoom);
		double halfLongitudeSpan = mWidthDp / worldDp * 180;
		double centerY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(mCamera.target.latitude) / 2));
		double halfYSpan = mHeightDp / worldDp * Math.PI;
		LatLng southwest = new LatLng(toLatitude(centerY - halfYSpan),
				Math.max(-180, mCamera.target.longitude - halfLongitudeSpan));
		LatLng northeast = new LatLng(toLatitude(centerY + halfYSpan),
				Math.min(180, mCamera.target.longitude + halfLongitudeSpan));
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	private static double toLatitude(double mercatorY) {
		return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
	}
}
