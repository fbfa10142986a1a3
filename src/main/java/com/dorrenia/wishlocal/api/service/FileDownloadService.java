/*
 * Downloads one HTTP resource into a file built from the constructor's directory and file name,
 * and reports the outcome through a callback. startService cancels whatever this instance had
 * running, wraps the caller's callback in a CancellableDownloadCallback kept in mDownloadCallback,
 * and hands the request to WishHttpClient; the returned Call is kept in mRequestCall.
 * cancelAllRequests flags the wrapper so a late outcome is dropped, cancels the Call and empties
 * the main-thread Handler's queue. Each instance tracks one download at a time.
 */
package com.dorrenia.wishlocal.api.service;

import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.WishHttpClient;
import com.dorrenia.wishlocal.util.NetworkUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FileDownloadService {
	/**
	 * Bound to the main looper; postRunnable queues onto it and cancelAllRequests empties its
	 * queue.
	 */
	protected Handler mHandler;

	private Call mRequestCall;
	private String mDownloadPath;
	private String mFileName;
	private CancellableDownloadCallback mDownloadCallback;

	public FileDownloadService(String downloadPath, String fileName) {
		mHandler = new Handler(Looper.getMainLooper());
		
		mDownloadPath = downloadPath;
		mFileName = fileName;
	}

	/**
	 * Flagging the wrapper matters because the HTTP callback can still arrive after the Call is
	 * cancelled, and the flag turns that arrival into a no-op.
	 */
	public void cancelAllRequests() {
		if (mDownloadCallback != null) {
			mDownloadCallback.cancel();
			mDownloadCallback = null;
		}
		if (mRequestCall != null) {
			WishHttpClient.getInstance().cancelRequest(mRequestCall);
			mRequestCall = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * True from startService until a non-cancelled success or failure clears mRequestCall, or
	 * until cancelAllRequests runs.
	 */
	public boolean isPending() {
		return mRequestCall != null;
	}

	protected void postRunnable(Runnable runnable) {
		mHandler.post(runnable);
	}

	protected Call startService(Request request, final FileDownloadCallback downloadCallback) {
		// Makes sure an earlier download's callback cannot fire for this new request.
		cancelAllRequests();

		// Both outcomes clear the shared fields before calling the caller, so isPending is already
		// false inside the caller's callback.
		CancellableDownloadCallback wrappedCallback = new CancellableDownloadCallback() {
			@Override
			public void handleFailure(String error) {
				if (!isCancelled()) {
					mRequestCall = null;
					mDownloadCallback = null;
					downloadCallback.handleFailure(error);
				}
			}

			@Override
			public void handleSuccess(File file) {
				if (!isCancelled()) {
					mRequestCall = null;
					mDownloadCallback = null;
					downloadCallback.handleSuccess(file);
				}
			}
		};
		// Stored before the request starts, so a cancel issued at any later point can find and
		// flag it.
		mDownloadCallback = wrappedCallback;

		Call call = WishHttpClient.getInstance().startRequest(request, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// A device-lost-network message is sent when the device is offline; otherwise the
				// message is null.
				if (!NetworkUtil.isNetworkAvailable()) {
					wrappedCallback.handleFailure(WishLocalApplication.getInstance().getString(R.string.device_lost_network));
				} else {
					wrappedCallback.handleFailure(null);
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				File outputFile = new File(mDownloadPath);
				// Creates missing directories and ignores the result, so a failure here shows up
				// later as an exception from FileOutputStream, which the catch turns into a
				// failure report.
				outputFile.mkdirs();
				outputFile = new File(outputFile, mFileName);

				FileOutputStream fileOut = null;
				try {
					// Only HTTP_OK (200) counts as success; any other code, including other 2xx
					// codes, is reported as a failure.
					if (response.code() == HttpURLConnection.HTTP_OK) {
						fileOut = new FileOutputStream(outputFile);
						InputStream is = response.body().byteStream();
						// Copies the body in 1024-byte chunks until read returns -1 at end of
						// stream.
						byte[] buff = new byte[1024];
						int read = -1;
						while((read = is.read(buff)) != -1) {
							fileOut.write(buff, 0, read);
						}
					} else {
						outputFile = null;
					}
				} catch (Throwable e) {
					// Any error while writing leaves outputFile null, so the report below treats
					// it the same as a non-200 code.
					outputFile = null;
				} finally {
					// The file and the response body are closed in separate try blocks so that one
					// failing close does not skip the other.
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (Throwable ignored) {}
					} 
					if (response != null && response.body() != null) {
						try {
							response.body().close();
						} catch (Throwable ignored) {}
					}
				}

				// Uses the same message choice as onFailure.
				if (outputFile == null) {
					if (!NetworkUtil.isNetworkAvailable()) {
						wrappedCallback.handleFailure(WishLocalApplication.getInstance().getString(R.string.device_lost_network));
					} else {
						wrappedCallback.handleFailure(null);
					}
				} else {
					wrappedCallback.handleSuccess(outputFile);
				}
			}
		});
		mRequestCall = call;
		return call;
	}

	protected interface FileDownloadCallback {
		public void handleSuccess(File file);
		public void handleFailure(String message);
	}

	public interface DefaultSuccessCallback {
		public void onSuccess(File file);
	}

	public interface DefaultFailureCallback {
		public void onFailure(String message);
	}

	public abstract class CancellableDownloadCallback implements FileDownloadCallback {
		private boolean mCancelled;

		public void cancel() {
			mCancelled = true;
		}

		public boolean isCancelled() {
			return mCancelled;
		}
	}
}
