/*
 * Runs sign-up, sign-in and sign-out through one private AuthenticationApiService, and stores in
 * preferences what the static isUsing checks and a later relogin read. requestService sends an
 * email login at once; a Facebook or Google login first waits on the provider's manager, guarded
 * by the mPendingSocialLogin token, and only then posts the provider's id and access token.
 * requestService, requestSignUp and logout each begin with cancelAllRequests, so starting one flow
 * drops a pending provider answer and reaches the running request. On a successful reply,
 * requestLogin parses the user, the new_user flag and a Config in handleSuccess, then fills the
 * data centers and writes the preferences inside the posted runnable.
 */
package com.dorrenia.wishlocal.api.service.compound;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.datacenter.DataCenter;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.datacenter.StatusDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.api.service.standalone.ClearDirectoryService;
import com.dorrenia.wishlocal.api.service.standalone.DownloadImageService;
import com.dorrenia.wishlocal.api.service.standalone.GetConfigService;
import com.dorrenia.wishlocal.cache.RuntimeCache;
import com.dorrenia.wishlocal.http.HttpCookieManager;
import com.dorrenia.wishlocal.social.facebook.FacebookManager;
import com.dorrenia.wishlocal.social.google.GoogleManager;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import org.json.JSONException;

/**
 * Signs a user up, in (by email, Facebook or Google) and out. Facebook and Google first sign in
 * through their managers, whose tokens then sign in to the server. A successful sign-in fills the
 * data centers from the reply and remembers the user's name, image and login mode for relogin.
 */
public class AuthenticationService {
	/**
	 * Its name() is the string stored under PREFERENCE_LOGIN_MODE and compared by the three
	 * isUsing checks, so renaming a constant makes a mode stored by an earlier login match none of
	 * them.
	 */
	public enum LoginMode {
		EMAIL,
		FACEBOOK,
		GOOGLE
	}

	/**
	 * isNewUser comes from the reply's optional new_user flag and is false when the reply lacks
	 * it.
	 */
	public interface SuccessCallback {
		void onSuccess(WishUser user, boolean isNewUser);
	}

	/**
	 * In this class the deleted flag is only ever written, as false, on each successful login; the
	 * other three keys are written on login and again on logout.
	 */
	private static final String PREFERENCE_LOGIN_MODE = "LoginMode";
	private static final String PREFERENCE_LOGGED_IN_USER_NAME = "LoggedInUserName";
	private static final String PREFERENCE_LOGGED_IN_USER_IMAGE = "LoggedInUserImage";
	private static final String PREFERENCE_LOGGED_IN_USER_DELETED = "LoggedInUserDeleted";

	/**
	 * One instance serves sign-in, sign-up and sign-out alike, so cancelAllRequests reaches
	 * whichever of them is running.
	 */
	private AuthenticationApiService mApiService = new AuthenticationApiService();

	/**
	 * Set while a Facebook or Google sign-in is waiting for its manager; cancelAllRequests clears
	 * it, so a late manager answer is dropped.
	 */
	private Object mPendingSocialLogin;

	/**
	 * The mode is written on login and left in place on logout, so this answers for the last user
	 * who signed in, not only for a live session. Any stored value other than the exact constant
	 * name gives false.
	 */
	public static boolean isUsingGoogleLogin() {
		return LoginMode.GOOGLE.name().equals(PreferenceUtil.getString(PREFERENCE_LOGIN_MODE));
	}

	public static boolean isUsingFacebookLogin() {
		return LoginMode.FACEBOOK.name().equals(PreferenceUtil.getString(PREFERENCE_LOGIN_MODE));
	}

	public static boolean isUsingEmailLogin() {
		return LoginMode.EMAIL.name().equals(PreferenceUtil.getString(PREFERENCE_LOGIN_MODE));
	}

	/**
	 * Clearing the token first means that a provider answer arriving later fails the identity
	 * check in its callback and is ignored, with neither the success nor the failure callback run.
	 */
	public void cancelAllRequests() {
		mPendingSocialLogin = null;
		mApiService.cancelAllRequests();
	}

	/**
	 * email and password are used only for EMAIL.
	 */
	public void requestService(final LoginMode mode, String email, String password,
			final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		// An earlier login, sign-up or logout still in progress is dropped before this one starts.
		cancelAllRequests();

		// Email login has no provider step, so the token stays null after cancelAllRequests and
		// any late provider answer is dropped.
		if (mode == LoginMode.EMAIL) {
			ApiRequest request = new ApiRequest("local/user/login/email");
			request.addParameter("email", email);
			request.addParameter("password", password);
			mApiService.requestLogin(request, mode, successCallback, failureCallback);
			return;
		}

		// A fresh object for each attempt, compared by identity: if attempt A is followed by a
		// retry B, then A's late onSuccess finds mPendingSocialLogin == B and does nothing.
		final Object socialLogin = new Object();
		mPendingSocialLogin = socialLogin;
		if (mode == LoginMode.FACEBOOK) {
			FacebookManager.getInstance().login(new FacebookManager.LoginCallback() {
				@Override
				public void onSuccess(String facebookId, String accessToken, String name, String email) {
					// The token is cleared before sending, so a second answer from the manager for
					// the same attempt cannot send a second login.
					if (mPendingSocialLogin == socialLogin) {
						mPendingSocialLogin = null;
						ApiRequest request = new ApiRequest("local/user/login/facebook");
						request.addParameter("fb_uid", facebookId);
						request.addParameter("fb_access_token", accessToken);
						request.addParameter("name", name);
						request.addParameter("email", email);
						mApiService.requestLogin(request, mode, successCallback, failureCallback);
					}
				}

				@Override
				public void onFailure(String errorMessage) {
					handleSocialLoginFailure(socialLogin, errorMessage, failureCallback);
				}
			});
		} else {
			// Any mode other than EMAIL and FACEBOOK lands here, which with three constants means
			// GOOGLE.
			GoogleManager.getInstance().login(new GoogleManager.LoginCallback() {
				@Override
				public void onSuccess(String googleId, String accessToken, String name, String email) {
					if (mPendingSocialLogin == socialLogin) {
						mPendingSocialLogin = null;
						ApiRequest request = new ApiRequest("local/user/login/google");
						request.addParameter("google_id", googleId);
						request.addParameter("google_access_token", accessToken);
						request.addParameter("name", name);
						request.addParameter("email", email);
						mApiService.requestLogin(request, mode, successCallback, failureCallback);
					}
				}

				@Override
				public void onFailure(String errorMessage) {
					handleSocialLoginFailure(socialLogin, errorMessage, failureCallback);
				}
			});
		}
	}

	/**
	 * Reports a provider failure only for the attempt still pending; a cancelled or replaced
	 * attempt fails silently. Clearing the token also turns any repeated answer into a no-op.
	 */
	private void handleSocialLoginFailure(Object socialLogin, String errorMessage, ApiService.DefaultFailureCallback failureCallback) {
		if (mPendingSocialLogin == socialLogin) {
			mPendingSocialLogin = null;
			if (failureCallback != null) {
				failureCallback.onFailure(errorMessage);
			}
		}
	}

	/**
	 * Creates an email account and signs it in.
	 */
	public void requestSignUp(String firstName, String lastName, String email, String password,
			final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		// The sign-up reply is handled by requestLogin with EMAIL, so a new account ends up signed
		// in and remembered as an email login.
		cancelAllRequests();

		ApiRequest request = new ApiRequest("local/user/signup");
		request.addParameter("first_name", firstName);
		request.addParameter("last_name", lastName);
		request.addParameter("email", email);
		request.addParameter("password", password);
		mApiService.requestLogin(request, LoginMode.EMAIL, successCallback, failureCallback);
	}

	/**
	 * Signs out on the server, then, whatever its answer, locally: the data centers, the cookies
	 * and the Facebook or Google session are cleared. The name and image, taken again from the
	 * profile as it is now, and the login mode stay for relogin.
	 */
	public void logout(final ApiService.DefaultSuccessCallback successCallback) {
		cancelAllRequests();

		// requestLogout calls back after both a server success and a failure, so the local
		// sign-out below always follows the request's answer.
		mApiService.requestLogout(new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				// The mode is read before anything is cleared, so these checks see the mode of the
				// session that is ending.
				if (isUsingFacebookLogin()) {
					FacebookManager.getInstance().logout();
				} else if (isUsingGoogleLogin()) {
					GoogleManager.getInstance().logout();
				}
				// The profile is read before DataCenter.clearAll below empties the data centers;
				// read after it, there would be no user to take the name and image from.
				if (ProfileDataCenter.getInstance().getUser() != null) {
					storeUserForRelogin(ProfileDataCenter.getInstance().getUser());
				}
				DataCenter.clearAll();
				HttpCookieManager.getInstance().clearCookies();
				// the downloaded images, as files and decoded, are the signed-out user's
				new ClearDirectoryService().requestService(DownloadImageService.getCacheDirectory(), null, null);
				RuntimeCache.getInstance().clearCache();

				if (successCallback != null) {
					successCallback.onSuccess();
				}
			}
		});
	}

	/**
	 * Runs the sign-in and sign-out requests, one at a time.
	 */
	private static class AuthenticationApiService extends SingleApiService {
		/**
		 * The caller's request decides whether this is an email, Facebook or Google login or a
		 * sign-up; mode is only what gets stored for it.
		 */
		public void requestLogin(ApiRequest request, final LoginMode mode, final SuccessCallback successCallback,
				final ApiService.DefaultFailureCallback failureCallback) {
			startService(request, new ApiService.ApiCallback() {
				@Override
				public String getCallIdentifier() {
					return null;
				}

				@Override
				public void handleSuccess(ApiResponse response) throws JSONException {
					// If data.user or data.config is missing, getJSONObject throws JSONException
					// before anything is posted, so the data centers and preferences stay as they
					// were.
					final WishUser user = new WishUser(response.getData().getJSONObject("user"));
					final boolean isNewUser = response.getData().optBoolean("new_user", false);
					final GetConfigService.Config config = new GetConfigService.Config(response.getData());

					// Every state change happens together inside this posted runnable, after all
					// parsing has succeeded.
					postRunnable(new Runnable() {
						public void run() {
							// The caller's callback runs last, so by then the data centers, the
							// config and the stored login are all in place.
							AuthenticationDataCenter.getInstance().initializeData(user.getUserId());
							config.apply();
							ProfileDataCenter.getInstance().initializeData(user);
							storeLoggedInUser(user, mode);
							StatusDataCenter.getInstance().refresh();

							if (successCallback != null) {
								successCallback.onSuccess(user, isNewUser);
							}
						}
					});
				}

				@Override
				public void handleFailure(ApiResponse response, final String message) {
					// A failed login changes neither data centers nor preferences; only the
					// message is passed on.
					if (failureCallback != null) {
						postRunnable(new Runnable() {
							public void run() {
								failureCallback.onFailure(message);
							}
						});
					}
				}
			});
		}

		/**
		 * Calls back on success and on failure alike.
		 */
		public void requestLogout(final ApiService.DefaultSuccessCallback callback) {
			// logout gets one callback for either outcome, and the server's failure message is
			// dropped.
			startService(new ApiRequest("local/user/logout"), new ApiService.ApiCallback() {
				@Override
				public String getCallIdentifier() {
					return null;
				}

				@Override
				public void handleSuccess(ApiResponse response) {
					postCallback();
				}

				@Override
				public void handleFailure(ApiResponse response, String message) {
					postCallback();
				}

				private void postCallback() {
					postRunnable(new Runnable() {
						public void run() {
							callback.onSuccess();
						}
					});
				}
			});
		}

		/**
		 * Beyond what logout stores, a login also resets the deleted flag and records the mode.
		 */
		private static void storeLoggedInUser(WishUser user, LoginMode mode) {
			storeUserForRelogin(user);
			PreferenceUtil.setBoolean(PREFERENCE_LOGGED_IN_USER_DELETED, false);
			PreferenceUtil.setString(PREFERENCE_LOGIN_MODE, mode.name());
		}
	}

	/**
	 * Joins the name parts: first "A" and last "B" give "A B", only last gives "B", only first
	 * gives "A", and neither stores null.
	 */
	private static void storeUserForRelogin(WishUser user) {
		String name = user.getFirstName();
		if (user.getLastName() != null) {
			name = name != null ? name + " " + user.getLastName() : user.getLastName();
		}
		PreferenceUtil.setString(PREFERENCE_LOGGED_IN_USER_NAME, name);
		// A user without a profile image stores null, so the previous user's image is overwritten
		// rather than kept.
		PreferenceUtil.setInsecureJSONObject(PREFERENCE_LOGGED_IN_USER_IMAGE,
				user.getProfileImage() != null ? user.getProfileImage().getJSONObject() : null);
	}
}
