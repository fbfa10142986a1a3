package com.dorrenia.wishlocal.api.service;

import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.WishHttpClient;
import com.dorrenia.wishlocal.util.NetworkUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs API calls on the HTTP client's threads. The callbacks of a request run on a worker thread,
 * and they reach the main thread through postRunnable. A cancelled request calls back nothing.
 */
public abstract class ApiService {
	public interface ApiCallback {
		public void handleSuccess(ApiResponse response) throws JSONException;
		/**
		 * response is null when the call failed before a reply envelope could be read.
		 */
		public void handleFailure(ApiResponse response, String errorMessage);
		public String getCallIdentifier();
	}

	public interface DefaultSuccessCallback {
		public void onSuccess();
	}

	public interface DefaultFailureCallback {
		public void onFailure(String errorMessage);
	}

	public interface DefaultCodeFailureCallback {
		public void onFailure(String errorMessage, int errorCode);
	}

	/**
	 * Receives the parsed JSON body of a reply, or the reason there is none.
	 */
	protected interface JsonCallback {
		public void handleJson(JSONObject json) throws JSONException;
		public void handleError(String errorMessage);
	}

	private static class PendingCall {
		private Call mCall;
		private String mIdentifier;
		private volatile boolean mCancelled;
	}

	private Handler mHandler;
	private ArrayList<PendingCall> mPendingCalls;
	// The call whose reply the current thread is handing to its callbacks.
	private final ThreadLocal<PendingCall> mReplyingCall = new ThreadLocal<PendingCall>();

	public ApiService() {
		mHandler = new Handler(Looper.getMainLooper());
		mPendingCalls = new ArrayList<PendingCall>();
	}

	/**
	 * Error codes that reach handleSuccess instead of handleFailure.
	 */
	protected int[] getSuccessLikeErrorCodes() {
		return null;
	}

	/**
	 * Called before a new request starts, with its call identifier.
	 */
	protected void onStartingRequest(String callIdentifier) {}

	/**
	 * A runnable that a reply's callback posts drops the call from the pending list first, so
	 * that it may start the next request.
	 */
	protected void postRunnable(final Runnable runnable) {
		final PendingCall replyingCall = mReplyingCall.get();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (ApiService.this) {
					mPendingCalls.remove(replyingCall);
				}
				runnable.run();
			}
		});
	}

	public synchronized void cancelAllRequests() {
		for (PendingCall pendingCall : mPendingCalls) {
			cancel(pendingCall);
		}
		mPendingCalls.clear();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Cancels the pending requests started with this identifier.
	 */
	protected synchronized void cancelRequests(String callIdentifier) {
		for (int i = mPendingCalls.size() - 1; i >= 0; i--) {
			PendingCall pendingCall = mPendingCalls.get(i);
			if (callIdentifier.equals(pendingCall.mIdentifier)) {
				cancel(pendingCall);
				mPendingCalls.remove(i);
			}
		}
	}

	/**
	 * True from the start of a request until its reply is handed to its callbacks, and false once
	 * it is cancelled.
	 */
	public synchronized boolean isPending() {
		return !mPendingCalls.isEmpty();
	}

	private void cancel(PendingCall pendingCall) {
		pendingCall.mCancelled = true;
		if (pendingCall.mCall != null) {
			WishHttpClient.getInstance().cancelRequest(pendingCall.mCall);
		}
	}

	/**
	 * Reads the reply envelope. An error code outside getSuccessLikeErrorCodes goes to
	 * handleFailure with the server's message, as does a reply that handleSuccess cannot parse.
	 */
	protected void startService(ApiRequest apiRequest, final ApiCallback callback) {
		startService(apiRequest.buildRequest(), callback);
	}

	protected void startService(Request request, final ApiCallback callback) {
		startJsonRequest(request, callback.getCallIdentifier(), new JsonCallback() {
			@Override
			public void handleJson(JSONObject json) {
				ApiResponse response = new ApiResponse(json);
				if (response.isErrorResponse() && !isSuccessLikeErrorCode(response.getCode())) {
					callback.handleFailure(response, response.getMessage());
					return;
				}
				try {
					callback.handleSuccess(response);
				} catch (JSONException e) {
					callback.handleFailure(response, null);
				}
			}

			@Override
			public void handleError(String errorMessage) {
				callback.handleFailure(null, errorMessage);
			}
		});
	}

	private boolean isSuccessLikeErrorCode(int code) {
		int[] codes = getSuccessLikeErrorCodes();
		if (codes != null) {
			for (int successLikeCode : codes) {
				if (successLikeCode == code) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the request and hands its body, parsed as one JSON object, to jsonCallback. A network
	 * failure, a body that is not JSON, or a JSONException from handleJson goes to handleError.
	 */
	protected void startJsonRequest(Request request, String callIdentifier, final JsonCallback jsonCallback) {
		onStartingRequest(callIdentifier);

		final PendingCall pendingCall = new PendingCall();
		pendingCall.mIdentifier = callIdentifier;
		synchronized (this) {
			mPendingCalls.add(pendingCall);
		}
		pendingCall.mCall = WishHttpClient.getInstance().startRequest(request, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				mReplyingCall.set(pendingCall);
				try {
					if (!pendingCall.mCancelled) {
						jsonCallback.handleError(getNetworkErrorMessage());
					}
				} finally {
					mReplyingCall.remove();
					finish(pendingCall);
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				mReplyingCall.set(pendingCall);
				try {
					JSONObject json = null;
					try {
						json = new JSONObject(response.body().string());
					} catch (Throwable t) {
						json = null;
					}
					if (pendingCall.mCancelled) {
						return;
					}
					if (json == null) {
						jsonCallback.handleError(getNetworkErrorMessage());
					} else {
						try {
							jsonCallback.handleJson(json);
						} catch (JSONException e) {
							jsonCallback.handleError(null);
						}
					}
				} finally {
					mReplyingCall.remove();
					finish(pendingCall);
				}
			}
		});
		// A cancel that came in while the call was being created still applies to it.
		if (pendingCall.mCancelled) {
			WishHttpClient.getInstance().cancelRequest(pendingCall.mCall);
		}
	}

	/**
	 * Drops the call from the pending list on the main thread, also when its callbacks posted
	 * nothing.
	 */
	private void finish(final PendingCall pendingCall) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (ApiService.this) {
					mPendingCalls.remove(pendingCall);
				}
			}
		});
	}

	private static String getNetworkErrorMessage() {
		if (!NetworkUtil.isNetworkAvailable()) {
			return WishLocalApplication.getInstance().getString(R.string.device_lost_network);
		}
		return null;
	}
}
