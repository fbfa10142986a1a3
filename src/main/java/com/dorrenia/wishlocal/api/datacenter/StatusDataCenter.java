package com.dorrenia.wishlocal.api.datacenter;

import android.os.Bundle;

import com.dorrenia.wishlocal.api.service.standalone.GetStatusService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's unviewed counts, refreshed from the server at start, after sign-in and
 * whenever a message or notification is viewed.
 */
public class StatusDataCenter extends DataCenter {
	private static final String PREFERENCE_SERIALIZATION = "StatusDataCenter";

	private static final String KEY_UNVIEWED_BUYER_MESSAGE_COUNT = "unviewedBuyerMessageCount";
	private static final String KEY_UNVIEWED_SELLER_MESSAGE_COUNT = "unviewedSellerMessageCount";
	private static final String KEY_UNVIEWED_NOTIFICATION_COUNT = "unviewedNotificationCount";

	private static StatusDataCenter sInstance = new StatusDataCenter();

	private int mUnviewedBuyerMessageCount;
	private int mUnviewedSellerMessageCount;
	private int mUnviewedNotificationCount;
	private GetStatusService mGetStatusService;

	public static StatusDataCenter getInstance() {
		return sInstance;
	}

	private StatusDataCenter() {
		clearData();
	}

	public void initializeData(int unviewedBuyerMessageCount, int unviewedSellerMessageCount, int unviewedNotificationCount) {
		synchronized (this) {
			mUnviewedBuyerMessageCount = unviewedBuyerMessageCount;
			mUnviewedSellerMessageCount = unviewedSellerMessageCount;
			mUnviewedNotificationCount = unviewedNotificationCount;
		}
		triggerUpdateEvent();
		markForSerialization();
	}

	/**
	 * Unviewed messages in the threads where the signed-in user is the buyer.
	 */
	public synchronized int getUnviewedBuyerMessageCount() {
		return mUnviewedBuyerMessageCount;
	}

	/**
	 * Unviewed messages in the threads where the signed-in user is the seller.
	 */
	public synchronized int getUnviewedSellerMessageCount() {
		return mUnviewedSellerMessageCount;
	}

	public synchronized int getUnviewedNotificationCount() {
		return mUnviewedNotificationCount;
	}

	/**
	 * May be called from any thread; a failed refresh keeps the counts held.
	 */
	@Override
	public void refresh() {
		if (!AuthenticationDataCenter.getInstance().isLoggedIn()) {
			return;
		}
		synchronized (this) {
			if (mGetStatusService == null) {
				mGetStatusService = new GetStatusService();
			}
		}
		mGetStatusService.requestService(new GetStatusService.SuccessCallback() {
			@Override
			public void onSuccess(int unviewedBuyerMessageCount, int unviewedSellerMessageCount, int unviewedNotificationCount) {
				initializeData(unviewedBuyerMessageCount, unviewedSellerMessageCount, unviewedNotificationCount);
			}
		}, null);
	}

	@Override
	protected synchronized void cancelAllRequests() {
		if (mGetStatusService != null) {
			mGetStatusService.cancelAllRequests();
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
		return true;
	}

	@Override
	protected synchronized void clearData() {
		mUnviewedBuyerMessageCount = 0;
		mUnviewedSellerMessageCount = 0;
		mUnviewedNotificationCount = 0;
	}

	@Override
	protected synchronized JSONObject getSerializationData() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_UNVIEWED_BUYER_MESSAGE_COUNT, mUnviewedBuyerMessageCount);
			json.put(KEY_UNVIEWED_SELLER_MESSAGE_COUNT, mUnviewedSellerMessageCount);
			json.put(KEY_UNVIEWED_NOTIFICATION_COUNT, mUnviewedNotificationCount);
		} catch (JSONException e) {
			// int values do not fail
		}
		return json;
	}

	@Override
	protected boolean processSerializedData(JSONObject data, Bundle extraInformation) {
		try {
			initializeData(data.getInt(KEY_UNVIEWED_BUYER_MESSAGE_COUNT), data.getInt(KEY_UNVIEWED_SELLER_MESSAGE_COUNT),
					data.getInt(KEY_UNVIEWED_NOTIFICATION_COUNT));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
