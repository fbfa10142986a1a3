package com.dorrenia.wishlocal.location;

/**
 * A location callback its owner can call off: once cancelled, LocationManager reports nothing to
 * it.
 */
public abstract class CancellableLocationManagerCallback implements LocationManager.LocationManagerCallback {
	private volatile boolean mCancelled;

	public void setCancelled(boolean cancelled) {
		mCancelled = cancelled;
	}

	@Override
	public boolean isLocationRequestCancelled() {
		return mCancelled;
	}
}
