package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of the feed: a sort order, a distance band or a category. JSON: option_id (e.g.
 * "sort_last_updated", "distance_unlimited") and title, both required; is_default.
 */
public class WishFeedOption extends BaseModel implements Parcelable {
	private String mOptionId;
	private String mTitle;
	private boolean mDefault;

	public WishFeedOption(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mOptionId = jsonObject.getString("option_id");
		mTitle = jsonObject.getString("title");
		mDefault = jsonObject.optBoolean("is_default", false);
	}

	public WishFeedOption(String optionId, String title) {
		super(new JSONObject());
		mOptionId = optionId;
		mTitle = title;
		putJSONValue("option_id", optionId);
		putJSONValue("title", title);
	}

	public String getOptionId() {
		return mOptionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public static final Parcelable.Creator<WishFeedOption> CREATOR = new JSONCreator<WishFeedOption>() {
		@Override
		protected WishFeedOption create(JSONObject jsonObject) throws JSONException {
			return new WishFeedOption(jsonObject);
		}

		@Override
		public WishFeedOption[] newArray(int size) {
			return new WishFeedOption[size];
		}
	};
}
