package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' PendingResult. await blocks the calling thread until the
 * result is there (so it must not be called on the main thread); setResultCallback waits on a
 * background thread and delivers the result on the main thread.
 */
public abstract class PendingResult<R extends Result> {

	/**
	 * Waits with no limit beyond the HTTP client's own timeouts.
	 */
	public R await() {
		return await(0, TimeUnit.MILLISECONDS);
	}

	/**
	 * A time of 0 means no limit beyond the HTTP client's own timeouts.
	 */
	public abstract R await(long time, TimeUnit unit);

	public void setResultCallback(final ResultCallback<R> callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final R result = await();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		}, "PendingResult").start();
	}
}
