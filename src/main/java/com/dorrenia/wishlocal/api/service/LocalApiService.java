package com.dorrenia.wishlocal.api.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the device instead of the server: processRequest runs on a worker thread and
 * processResult on the main thread. One request at a time; starting a new one cancels the pending
 * one, whose result is then dropped.
 */
public abstract class LocalApiService<T> {
	public interface LocalApiCallback<T> {
		public T processRequest();
		public void processResult(T result);
	}

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private Handler mHandler;
	private Object mPendingRequest;

	public LocalApiService() {
		mHandler = new Handler(Looper.getMainLooper());
	}

	public synchronized void cancelAllRequests() {
		mPendingRequest = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	public synchronized boolean isPending() {
		return mPendingRequest != null;
	}

	protected void postRunnable(Runnable runnable) {
		mHandler.post(runnable);
	}

	protected void startService(final LocalApiCallback<T> callback) {
		final Object request = new Object();
		synchronized (this) {
			cancelAllRequests();
			mPendingRequest = request;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A request that throws counts as one with no result.
				T processed = null;
				try {
					processed = callback.processRequest();
				} catch (RuntimeException e) {
					processed = null;
				}
				final T result = processed;
				postRunnable(new Runnable() {
					@Override
					public void run() {
						synchronized (LocalApiService.this) {
							if (mPendingRequest != request) {
								return;
							}
							mPendingRequest = null;
						}
						callback.processResult(result);
					}
				});
			}
		});
	}
}
