/*
 * Holds app configuration as a process-wide singleton: a local notification, settings, resized
 * image paths, top-level tags, currency code, feed sort and distance options, and invite text.
 * Data enters only through initializeData, either from outside callers or when
 * processSerializedData restores the stored JSON. Each initializeData call replaces every field,
 * raises a data-center-updated event and marks the state for saving. The base class's
 * serialization hooks persist this state under the "ConfigDataCenter" preference name. refresh and
 * cancelAllRequests do nothing and the refresh mode is manual, so no fetching happens here.
 */
package com.dorrenia.wishlocal.api.datacenter;

import android.os.Bundle;

import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.model.WishLocalNotification;
import com.dorrenia.wishlocal.api.model.WishSettingItem;
import com.dorrenia.wishlocal.api.model.WishTag;
import com.dorrenia.wishlocal.application.ApplicationEventManager;
import com.dorrenia.wishlocal.util.JsonUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDataCenter extends DataCenter {
	private static final String PREFERENCE_SERIALIZATION = "ConfigDataCenter";

	/**
	 * Created eagerly; the constructor's clearData call ensures every list exists before any
	 * getter runs.
	 */
	private static ConfigDataCenter sInstance = new ConfigDataCenter();

	private static final String KEY_LOCAL_NOTIFICATION = "localNotification";
	private static final String KEY_SETTINGS = "settings";
	private static final String KEY_RESIZED_PRODUCT_IMAGE_PATHS = "resizedProductImagePaths";
	private static final String KEY_TOP_LEVEL_TAGS = "topLevelTags";
	private static final String KEY_CURRENCY_CODE = "currencyCode";
	private static final String KEY_FEED_SORT_OPTIONS = "feedSortOptions";
	private static final String KEY_FEED_DISTANCE_OPTIONS = "feedDistanceOptions";
	private static final String KEY_INVITE_MESSAGE = "inviteMessage";
	private static final String KEY_INVITE_DEEP_LINK = "inviteDeepLink";

	/**
	 * Guards the list fields and the initialized flag. The string and notification getters read
	 * their fields without it.
	 */
	private Object mLock = new Object();
	private boolean mDataInitialized;

	private WishLocalNotification mLocalNotification;
	private ArrayList<WishSettingItem> mSettings;
	private ArrayList<String> mResizedProductImagePaths;
	private ArrayList<WishTag> mTopLevelTags;
	private String mCurrencyCode;
	private ArrayList<WishFeedOption> mFeedSortOptions;
	private ArrayList<WishFeedOption> mFeedDistanceOptions;
	private String mInviteMessage;
	private String mInviteDeepLink;

	public static ConfigDataCenter getInstance() {
		return sInstance;
	}

	/**
	 * Starts with empty lists that initializeData later refills in place.
	 */
	private ConfigDataCenter() {
		clearData();
	}

	@Override
	public void refresh() {}

	public WishLocalNotification getLocalNotification() {
		return mLocalNotification;
	}

	public boolean isDataInitialized() {
		return mDataInitialized;
	}

	/**
	 * Every list argument must be non-null, because its contents are copied into the held lists
	 * with addAll. The event is raised and serialization is marked after the lock is released, so
	 * listeners can call the synchronized getters without waiting.
	 */
	public void initializeData(WishLocalNotification localNotification,
							   ArrayList<WishSettingItem> settings,
							   ArrayList<String> resizedProductImagePaths,
							   ArrayList<WishTag> topLevelTags,
							   String currencyCode,
							   ArrayList<WishFeedOption> feedSortOptions,
							   ArrayList<WishFeedOption> feedDistanceOptions,
							   String inviteMessage,
							   String inviteDeepLink) {
		synchronized (mLock) {
			mLocalNotification = localNotification;
			mSettings.clear();
			mSettings.addAll(settings);
			mResizedProductImagePaths.clear();
			mResizedProductImagePaths.addAll(resizedProductImagePaths);
			mTopLevelTags.clear();
			mTopLevelTags.addAll(topLevelTags);
			mCurrencyCode = currencyCode;
			mFeedSortOptions.clear();
			mFeedSortOptions.addAll(feedSortOptions);
			mFeedDistanceOptions.clear();
			mFeedDistanceOptions.addAll(feedDistanceOptions);
			mInviteMessage = inviteMessage;
			mInviteDeepLink = inviteDeepLink;

			mDataInitialized = true;
		}
		ApplicationEventManager.getInstance().triggerEvent(ApplicationEventManager.EventType.DATA_CENTER_UPDATED, getClass().toString(), null);
		markForSerialization();
	}

	/**
	 * Returns a shallow copy: the caller may change the list, but the element objects are shared
	 * with this holder.
	 */
	public ArrayList<String> getResizedProductImagePaths() {
		synchronized (mLock) {
			ArrayList<String> clonedData = null;
			if (mResizedProductImagePaths != null) {
				clonedData = (ArrayList<String>) mResizedProductImagePaths.clone();
			}
			return clonedData;
		}
	}

	public ArrayList<WishSettingItem> getSettings() {
		synchronized (mLock) {
			ArrayList<WishSettingItem> clonedData = null;
			if (mResizedProductImagePaths != null) {
				clonedData = (ArrayList<WishSettingItem>) mSettings.clone();
			}
			return clonedData;
		}
	}

	public ArrayList<WishTag> getTopLevelTags() {
		synchronized (mLock) {
			ArrayList<WishTag> clonedData = null;
			if (mResizedProductImagePaths != null) {
				clonedData = (ArrayList<WishTag>) mTopLevelTags.clone();
			}
			return clonedData;
		}
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public ArrayList<WishFeedOption> getFeedSortOptions() {
		synchronized (mLock) {
			ArrayList<WishFeedOption> clonedData = null;
			if (mResizedProductImagePaths != null) {
				clonedData = (ArrayList<WishFeedOption>) mFeedSortOptions.clone();
			}
			return clonedData;
		}
	}

	/**
	 * Returns the first option flagged as default, in stored order, or null when none is flagged
	 * or the list is empty.
	 */
	public WishFeedOption getDefaultFeedSortOption() {
		for (WishFeedOption option : getFeedSortOptions()) {
			if (option.isDefault()) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Matches by equals on each option's id and returns the first match, or null when nothing
	 * matches.
	 */
	public WishFeedOption getFeedSortOption(String optionId) {
		for (WishFeedOption option : getFeedSortOptions()) {
			if (option.getOptionId().equals(optionId)) {
				return option;
			}
		}
		return null;
	}

	public ArrayList<WishFeedOption> getFeedDistanceOptions() {
		synchronized (mLock) {
			ArrayList<WishFeedOption> clonedData = null;
			if (mResizedProductImagePaths != null) {
				clonedData = (ArrayList<WishFeedOption>) mFeedDistanceOptions.clone();
			}
			return clonedData;
		}
	}

	public WishFeedOption getFeedDistanceOption(String optionId) {
		for (WishFeedOption option : getFeedDistanceOptions()) {
			if (option.getOptionId().equals(optionId)) {
				return option;
			}
		}
		return null;
	}

	public WishFeedOption getDefaultFeedDistanceOption() {
		for (WishFeedOption option : getFeedDistanceOptions()) {
			if (option.isDefault()) {
				return option;
			}
		}
		return null;
	}

	public String getInviteMessage() {
		return mInviteMessage;
	}

	public String getInviteDeepLink() {
		return mInviteDeepLink;
	}

	@Override
	protected void cancelAllRequests() {}

	@Override
	protected DataCenter.RefreshMode getRefreshMode() {
		return DataCenter.RefreshMode.MANUAL;
	}

	@Override
	protected String getSerializationPreferenceName() {
		return PREFERENCE_SERIALIZATION;
	}

	@Override
	protected String getSerializationFileName() {
		return null;
	}

	/**
	 * When the "ForceRelogin" preference is true, the stored configuration is not restored.
	 */
	@Override
	protected boolean canDeserialize() {
		return !PreferenceUtil.getBoolean("ForceRelogin");
	}

	/**
	 * Assigns new lists rather than clearing the old ones, and resets the initialized flag. Unlike
	 * initializeData, it neither raises an event nor marks the state for saving.
	 */
	@Override
	protected void clearData() {
		synchronized (mLock) {
			mLocalNotification = null;
			mSettings = new ArrayList<WishSettingItem>();
			mResizedProductImagePaths = new ArrayList<String>();
			mTopLevelTags = new ArrayList<WishTag>();
			mCurrencyCode = null;
			mFeedSortOptions = new ArrayList<WishFeedOption>();
			mFeedDistanceOptions = new ArrayList<WishFeedOption>();
			mInviteMessage = null;
			mInviteDeepLink = null;

			mDataInitialized = false;
		}
	}

	/**
	 * Putting a null value with org.json removes the key. A null currency code, invite message or
	 * deep link is therefore absent from the output, and restore reads it back as null.
	 */
	@Override
	protected JSONObject getSerializationData() {
		synchronized (mLock) {
			JSONObject json = null;

			try {
				json = new JSONObject();
				JSONArray jsonSettings = new JSONArray();
				for (WishSettingItem setting : mSettings) {
					jsonSettings.put(setting.getJSONObject());
				}
				json.put(KEY_SETTINGS, jsonSettings);

				JSONArray jsonImagePaths = new JSONArray();
				for (String path : mResizedProductImagePaths) {
					jsonImagePaths.put(path);
				}
				json.put(KEY_RESIZED_PRODUCT_IMAGE_PATHS, jsonImagePaths);

				JSONArray jsonTopLevelTags = new JSONArray();
				for (WishTag tag : mTopLevelTags) {
					jsonTopLevelTags.put(tag.getJSONObject());
				}
				json.put(KEY_TOP_LEVEL_TAGS, jsonTopLevelTags);

				json.put(KEY_CURRENCY_CODE, mCurrencyCode);

				// The notification key is written only when a notification exists; restore checks
				// for the key before parsing.
				if (mLocalNotification != null) {
					json.put(KEY_LOCAL_NOTIFICATION, mLocalNotification.getJSONObject());
				}

				JSONArray jsonSortOptions = new JSONArray();
				for (WishFeedOption option : mFeedSortOptions) {
					jsonSortOptions.put(option.getJSONObject());
				}
				json.put(KEY_FEED_SORT_OPTIONS, jsonSortOptions);

				JSONArray jsonDistanceOptions = new JSONArray();
				for (WishFeedOption option : mFeedDistanceOptions) {
					jsonDistanceOptions.put(option.getJSONObject());
				}
				json.put(KEY_FEED_DISTANCE_OPTIONS, jsonDistanceOptions);

				json.put(KEY_INVITE_MESSAGE, mInviteMessage);
				json.put(KEY_INVITE_DEEP_LINK, mInviteDeepLink);
			} catch (Throwable t) {
				// Keep whatever was written before the failure
			}
			return json;
		}
	}

	@Override
	protected boolean processSerializedData(JSONObject data, Bundle extraInformation) {
		try {
			WishLocalNotification localNotification = null;
			// An absent notification key restores a null notification rather than throwing.
			if (JsonUtil.hasValue(data, KEY_LOCAL_NOTIFICATION)) {
				localNotification = new WishLocalNotification(data.getJSONObject(KEY_LOCAL_NOTIFICATION));
			}
			ArrayList<WishSettingItem> settings = JsonUtil
					.parseArray(data, KEY_SETTINGS, new JsonUtil.DataParser<WishSettingItem, JSONObject>() {
						@Override
						public WishSettingItem parseData(JSONObject object) throws JSONException {
							return new WishSettingItem(object);
						}
					});
			ArrayList<String> resizedProductImagePaths = JsonUtil
					.parseArray(data, KEY_RESIZED_PRODUCT_IMAGE_PATHS, new JsonUtil.DataParser<String, Object>() {
						@Override
						public String parseData(Object data) throws JSONException {
							return String.valueOf(data);
						}
					});
			ArrayList<WishTag> topLevelTags = JsonUtil
					.parseArray(data, KEY_TOP_LEVEL_TAGS, new JsonUtil.DataParser<WishTag, JSONObject>() {
						@Override
						public WishTag parseData(JSONObject data) throws JSONException {
							return new WishTag(data);
						}
					});
			String currencyCode = JsonUtil.optString(data, KEY_CURRENCY_CODE);
			ArrayList<WishFeedOption> sortOptions = JsonUtil
					.parseArray(data, KEY_FEED_SORT_OPTIONS, new JsonUtil.DataParser<WishFeedOption, JSONObject>() {
						@Override
						public WishFeedOption parseData(JSONObject data) throws JSONException {
							return new WishFeedOption(data);
						}
					});
			ArrayList<WishFeedOption> distanceOptions = JsonUtil
					.parseArray(data, KEY_FEED_DISTANCE_OPTIONS, new JsonUtil.DataParser<WishFeedOption, JSONObject>() {
						@Override
						public WishFeedOption parseData(JSONObject data) throws JSONException {
							return new WishFeedOption(data);
						}
					});
			String inviteMessage = JsonUtil.optString(data, KEY_INVITE_MESSAGE);
			String inviteDeepLink = JsonUtil.optString(data, KEY_INVITE_DEEP_LINK);

			// Restoring goes through initializeData, so it also raises the updated event and marks
			// the data for saving again.
			initializeData(localNotification, settings, resizedProductImagePaths, topLevelTags, currencyCode,
					sortOptions,
					distanceOptions, inviteMessage, inviteDeepLink);

			return true;
		} catch (Throwable t) {}
		return false;
	}
}
