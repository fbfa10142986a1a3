package com.dorrenia.wishlocal.api.model;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item another user sold, shown on a profile with no listings to invite the user to sell. JSON:
 * message (required), image_url (the item's image) and seller_profile_url (the seller's profile
 * image).
 */
public class WishSellAdvertisingInfo {
	private String mMessage;
	private String mImageUrl;
	private String mSellerProfileUrl;

	public WishSellAdvertisingInfo(JSONObject jsonObject) throws JSONException {
		mMessage = jsonObject.getString("message");
		mImageUrl = JsonUtil.optString(jsonObject, "image_url");
		mSellerProfileUrl = JsonUtil.optString(jsonObject, "seller_profile_url");
	}

	public String getMessage() {
		return mMessage;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getSellerProfileUrl() {
		return mSellerProfileUrl;
	}
}
