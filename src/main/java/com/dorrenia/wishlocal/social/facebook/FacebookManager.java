package com.dorrenia.wishlocal.social.facebook;

import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.facebook.AppEventsLogger;
import com.facebook.LoginSession;

/**
 * Singleton. Facebook sign-in and the Facebook app event logger.
 */
public class FacebookManager {
	public interface LoginCallback {
		void onSuccess(String facebookId, String accessToken, String name, String email);
		void onFailure(String errorMessage);
	}

	private static FacebookManager sInstance = new FacebookManager();
	public static FacebookManager getInstance() { return sInstance; }
	private FacebookManager() {
	}

	private AppEventsLogger mLogger;

	public AppEventsLogger getLogger() {
		if (mLogger == null) {
			mLogger = AppEventsLogger.newLogger(WishLocalApplication.getInstance());
		}
		return mLogger;
	}

	/**
	 * Signs in with the Facebook account of this device. The callback runs later on the main
	 * thread, never from inside this call.
	 */
	public void login(final LoginCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LoginSession session = LoginSession.open(WishLocalApplication.getInstance());
				if (callback != null) {
					callback.onSuccess(session.getUserId(), session.getAccessToken(), session.getName(), session.getEmail());
				}
			}
		});
	}

	public void logout() {
		LoginSession.close(WishLocalApplication.getInstance());
	}
}
