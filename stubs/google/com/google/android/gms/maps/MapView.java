/*
 * Keeps lifecycle state for reading back; getMapAsync gives every caller one lazily made map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' MapView: a plain FrameLayout that keeps the lifecycle state
 * its host passes on and hands its one GoogleMap to getMapAsync callers on the main thread. No map
 * is drawn.
 */
public class MapView extends FrameLayout {
	public static final int STATE_NONE = 0;
	public static final int STATE_CREATED = 1;
	public static final int STATE_RESUMED = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_DESTROYED = 4;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private GoogleMap mMap;
	private int mState = STATE_NONE;
	private boolean mLowMemory;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onCreate(Bundle savedInstanceState) {
		mState = STATE_CREATED;
	}

	public void onResume() {
		mState = STATE_RESUMED;
	}

	public void onPause() {
		mState = STATE_PAUSED;
	}

	public void onDestroy() {
		mState = STATE_DESTROYED;
	}

	/**
	 * Only sets a flag; Play services frees map resources here.
	 */
	public void onLowMemory() {
		mLowMemory = true;
	}

	public int getState() {
		return mState;
	}

	public boolean isLowMemory() {
		return mLowMemory;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (mMap != null) {
			mMap.handleClick();
		}
		return handled;
	}
}
