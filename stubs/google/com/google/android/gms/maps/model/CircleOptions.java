package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps CircleOptions: centre, radius in metres, fill colour and
 * stroke width of a circle to add.
 */
public final class CircleOptions {
	private LatLng mCenter;
	private double mRadius;
	private int mFillColor;
	private float mStrokeWidth = 10;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}
}
