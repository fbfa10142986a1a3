package com.dorrenia.wishlocal.social.google;

import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.google.android.gms.auth.SignInAccount;

/**
 * Singleton. Google sign-in, and whether Google Play services may be used at all.
 */
public class GoogleManager {
	public interface LoginCallback {
		void onSuccess(String googleId, String accessToken, String name, String email);
		void onFailure(String errorMessage);
	}

	private static GoogleManager sInstance = new GoogleManager();
	public static GoogleManager getInstance() { return sInstance; }
	private GoogleManager() {
	}

	/**
	 * Play services features (push registration, places, maps) are allowed on every build.
	 */
	public static boolean isGooglePlayServicesAllowed() {
		return true;
	}

	/**
	 * Signs in with the Google account of this device. The callback runs later on the main thread,
	 * never from inside this call.
	 */
	public void login(final LoginCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SignInAccount account = SignInAccount.signIn(WishLocalApplication.getInstance());
				if (callback != null) {
					callback.onSuccess(account.getId(), account.getAccessToken(), account.getDisplayName(), account.getEmail());
				}
			}
		});
	}

	public void logout() {
		SignInAccount.signOut(WishLocalApplication.getInstance());
	}
}
