/*
 * Supplies a push registration id for GoogleCloudMessaging, reusing the one saved in preferences
 * when it was stored under the current app version code, and registering anew otherwise.
 * requestService checks Play Services first, then consults getPushRegistrationId. On a miss,
 * LocalApiService runs processRequest to register and processResult to store and report the
 * result. Unlike the network services, callbacks here are invoked directly, with no postRunnable,
 * and the failure message is always null.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.social.google.GoogleManager;
import com.dorrenia.wishlocal.util.PreferenceUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GetPushRegistrationIdService extends LocalApiService<String> {
	public interface SuccessCallback {
		public void onSuccess(String registrationId);
	}
	
	/**
	 * Returns null when the token is missing or empty, or when the stored version code differs
	 * from the running one. For example, a token saved under version 12 is treated as absent once
	 * the app reports version 13.
	 */
	private String getPushRegistrationId() {
		String registrationId = PreferenceUtil.getString("PushToken");
		if (registrationId == null || registrationId.isEmpty()) {
			registrationId = null;
		} else {
			// check that the version is equal
			int version = PreferenceUtil.getInt("PushAppVersion", Integer.MIN_VALUE);
			int currentVersion = WishLocalApplication.getInstance().getVersionCode();
			
			if (version != currentVersion) {
				registrationId = null;
			}
		}
		
		return registrationId;
	}
	
	public void requestService(final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		// Without Play Services the cache is never read; failure is reported at once with a null
		// message.
		if (!GoogleManager.isGooglePlayServicesAllowed()) {
			if (failureCallback != null) {
				failureCallback.onFailure(null);
			}
			
			return;
		}
		
		String registrationId = getPushRegistrationId();
		if (registrationId != null) {
			if (successCallback != null) {
				// A cached id is delivered synchronously on the calling thread, before
				// requestService returns.
				successCallback.onSuccess(registrationId);
			}
		} else {
			startService(new LocalApiService.LocalApiCallback<String>() {
				@Override
				public String processRequest() {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(WishLocalApplication.getInstance());
					String regId = null;
					try {
						// Any Throwable from register is swallowed and leaves regId null.
						// processResult then turns that null into a failure callback.
						regId = gcm.register(WishLocalApplication.getInstance().getString(R.string.gcm_sender_id));
					} catch (Throwable t) {
					}
					return regId;
				}

				@Override
				public void processResult(String data) {
					if (data != null) {
						// Token and version are written together, so later calls to
						// getPushRegistrationId accept this token until the version code changes.
						PreferenceUtil.setString("PushToken", data);
						PreferenceUtil.setInt("PushAppVersion", WishLocalApplication.getInstance().getVersionCode());
					    if (successCallback != null) {
					    	successCallback.onSuccess(data);
					    }
					} else {
					    if (failureCallback != null) {
					    	failureCallback.onFailure(null);
					    }
					}
				}
			});
		}
	}
}
