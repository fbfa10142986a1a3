package com.dorrenia.wishlocal.api.datacenter;

import android.os.Bundle;

import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.standalone.GetProfileService;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own profile. Every getter gives null while no profile is held.
 */
public class ProfileDataCenter extends DataCenter {
	private static final String PREFERENCE_SERIALIZATION = "ProfileDataCenter";

	private static ProfileDataCenter sInstance = new ProfileDataCenter();

	private WishUser mUser;
	private GetProfileService mGetProfileService;

	public static ProfileDataCenter getInstance() {
		return sInstance;
	}

	private ProfileDataCenter() {
		clearData();
	}

	public void initializeData(WishUser user) {
		synchronized (this) {
			mUser = user;
		}
		triggerUpdateEvent();
		markForSerialization();
	}

	public synchronized WishUser getUser() {
		return mUser;
	}

	public synchronized String getUserId() {
		return mUser != null ? mUser.getUserId() : null;
	}

	public synchronized String getFirstName() {
		return mUser != null ? mUser.getFirstName() : null;
	}

	public synchronized String getLastName() {
		return mUser != null ? mUser.getLastName() : null;
	}

	public synchronized String getEmail() {
		return mUser != null ? mUser.getEmail() : null;
	}

	public synchronized String getGender() {
		return mUser != null ? mUser.getGender() : null;
	}

	public synchronized WishImage getProfileImage() {
		return mUser != null ? mUser.getProfileImage() : null;
	}

	public synchronized WishLocation getDefaultLocation() {
		return mUser != null ? mUser.getDefaultLocation() : null;
	}

	/**
	 * Reloads the signed-in user's profile; GetProfileService stores it here.
	 */
	@Override
	public void refresh() {
		String userId = AuthenticationDataCenter.getInstance().getUserId();
		if (userId != null) {
			synchronized (this) {
				if (mGetProfileService == null) {
					mGetProfileService = new GetProfileService();
				}
			}
			mGetProfileService.requestService(userId, null, null);
		}
	}

	@Override
	protected synchronized void cancelAllRequests() {
		if (mGetProfileService != null) {
			mGetProfileService.cancelAllRequests();
		}
	}

	@Override
	protected DataCenter.RefreshMode getRefreshMode() {
		return DataCenter.RefreshMode.AUTOMATIC;
	}

	@Override
	protected String getSerializationPreferenceName() {
		return PREFERENCE_SERIALIZATION;
	}

	@Override
	protected String getSerializationFileName() {
		return null;
	}

	@Override
	protected boolean canDeserialize() {
		return !PreferenceUtil.getBoolean("ForceRelogin");
	}

	@Override
	protected synchronized void clearData() {
		mUser = null;
	}

	/**
	 * The user's own JSON, as the server sent it.
	 */
	@Override
	protected synchronized JSONObject getSerializationData() {
		return mUser != null ? mUser.getJSONObject() : null;
	}

	@Override
	protected boolean processSerializedData(JSONObject data, Bundle extraInformation) {
		try {
			initializeData(new WishUser(data));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
