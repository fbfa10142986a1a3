/*
 * Reads a tag's id and name from JSON with getString, so a tag missing either throws
 * JSONException, and so does the listing that embeds it.
 */
package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category a seller files a listing under. JSON: tag_id and name, both required.
 */
public class WishTag extends BaseModel implements Parcelable {
	private String mTagId;
	private String mName;

	public WishTag(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mTagId = jsonObject.getString("tag_id");
		mName = jsonObject.getString("name");
	}

	public String getTagId() {
		return mTagId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Rebuilds a tag from JSON through the same constructor, so the same two required fields
	 * apply.
	 */
	public static final Parcelable.Creator<WishTag> CREATOR = new JSONCreator<WishTag>() {
		@Override
		protected WishTag create(JSONObject jsonObject) throws JSONException {
			return new WishTag(jsonObject);
		}

		@Override
		public WishTag[] newArray(int size) {
			return new WishTag[size];
		}
	};
}
