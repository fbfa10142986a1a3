/*
 * Fetches the server configuration and hands the reply's data to Config, whose constructor parses
 * every field inside handleSuccess and whose apply pushes them into the data centers inside the
 * posted runnable. Splitting parse from apply means a malformed reply throws before anything is
 * applied. Config is public and static so that the sign-in flow can parse and apply the same
 * fields from its own reply, with the same order: construct, then apply.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ExperimentDataCenter;
import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.model.WishInformationDialog;
import com.dorrenia.wishlocal.api.model.WishLocalNotification;
import com.dorrenia.wishlocal.api.model.WishSettingItem;
import com.dorrenia.wishlocal.api.model.WishTag;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reloads the server configuration into ConfigDataCenter, and the experiment buckets into
 * ExperimentDataCenter when the reply has them. An information dialog in it is shown to the user.
 */
public class GetConfigService extends SingleApiService {
	public void requestService(final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/config/get");

		startService(request, new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				// A reply without a config object throws JSONException here, so nothing is applied
				// and the success callback is not posted.
				final Config config = new Config(response.getData());

				postRunnable(new Runnable() {
					public void run() {
						// apply runs before the callback, so the callback already sees the new
						// configuration.
						config.apply();
						if (successCallback != null) {
							successCallback.onSuccess();
						}
					}
				});
			}

			@Override
			public void handleFailure(ApiResponse response, final String message) {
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
	 * The configuration of a reply whose data holds "config" (and optionally "experiments", an
	 * object of experiment name to bucket), as the config and the sign-in replies do. Parsed on
	 * the worker thread, applied to the data centers on the main thread.
	 */
	public static class Config {
		/**
		 * The notification and the dialog stay null when their keys are absent; the other fields
		 * hold whatever JsonUtil returns for a missing key.
		 */
		private WishLocalNotification mLocalNotification;
		private WishInformationDialog mInformationDialog;
		private ArrayList<WishSettingItem> mSettings;
		private ArrayList<String> mResizedProductImagePaths;
		private ArrayList<WishTag> mTopLevelTags;
		private String mCurrencyCode;
		private ArrayList<WishFeedOption> mFeedSortOptions;
		private ArrayList<WishFeedOption> mFeedDistanceOptions;
		private String mInviteMessage;
		private String mInviteDeepLink;
		private JSONObject mExperiments;

		public Config(JSONObject data) throws JSONException {
			JSONObject config = data.getJSONObject("config");
			// Built only when JsonUtil.hasValue accepts the key; otherwise the field stays null
			// and apply shows no dialog.
			if (JsonUtil.hasValue(config, "local_notification")) {
				mLocalNotification = new WishLocalNotification(config.getJSONObject("local_notification"));
			}
			if (JsonUtil.hasValue(config, "information_dialog")) {
				mInformationDialog = new WishInformationDialog(config.getJSONObject("information_dialog"));
			}
			mSettings = JsonUtil.parseArray(config, "settings", new JsonUtil.DataParser<WishSettingItem, JSONObject>() {
				@Override
				public WishSettingItem parseData(JSONObject object) throws JSONException {
					return new WishSettingItem(object);
				}
			});
			// Each entry is turned into text with String.valueOf, so a number becomes its decimal
			// string and a JSON null becomes "null".
			mResizedProductImagePaths = JsonUtil.parseArray(config, "resized_product_image_paths", new JsonUtil.DataParser<String, Object>() {
				@Override
				public String parseData(Object object) {
					return String.valueOf(object);
				}
			});
			mTopLevelTags = JsonUtil.parseArray(config, "top_level_tags", new JsonUtil.DataParser<WishTag, JSONObject>() {
				@Override
				public WishTag parseData(JSONObject object) throws JSONException {
					return new WishTag(object);
				}
			});
			mCurrencyCode = JsonUtil.optString(config, "currency_code");
			// One parser instance serves both option lists, since both hold WishFeedOption
			// objects.
			JsonUtil.DataParser<WishFeedOption, JSONObject> optionParser = new JsonUtil.DataParser<WishFeedOption, JSONObject>() {
				@Override
				public WishFeedOption parseData(JSONObject object) throws JSONException {
					return new WishFeedOption(object);
				}
			};
			mFeedSortOptions = JsonUtil.parseArray(config, "feed_sort_options", optionParser);
			mFeedDistanceOptions = JsonUtil.parseArray(config, "feed_distance_options", optionParser);
			mInviteMessage = JsonUtil.optString(config, "invite_message");
			mInviteDeepLink = JsonUtil.optString(config, "invite_deep_link");
			// Read from data, not from config, because experiments sit beside config in the reply;
			// optJSONObject yields null when the key is absent or not an object, and apply then
			// leaves the experiments alone.
			mExperiments = data.optJSONObject("experiments");
		}

		public void apply() {
			// All nine values go in one call in this fixed order; the dialog and the experiments
			// are handled separately below.
			ConfigDataCenter.getInstance().initializeData(mLocalNotification, mSettings, mResizedProductImagePaths,
					mTopLevelTags, mCurrencyCode, mFeedSortOptions, mFeedDistanceOptions, mInviteMessage, mInviteDeepLink);
			if (mInformationDialog != null) {
				BaseActivity.showInformationDialog(mInformationDialog);
			}
			if (mExperiments != null) {
				try {
					// The config is already applied by this point, so a malformed experiments
					// object affects only the experiments.
					ExperimentDataCenter.getInstance().initializeData(mExperiments);
				} catch (JSONException e) {
					// the buckets held so far stay
				}
			}
		}
	}
}
