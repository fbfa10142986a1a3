package com.dorrenia.wishlocal.api.model;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One safety tip of a conversation with its two answer buttons. JSON: message (required),
 * left_option, left_id, right_option and right_id (the ids are logged for the chosen button).
 */
public class WishTips {
	private String mMessage;
	private String mLeftOption;
	private String mLeftId;
	private String mRightOption;
	private String mRightId;

	public WishTips(JSONObject jsonObject) throws JSONException {
		mMessage = jsonObject.getString("message");
		mLeftOption = JsonUtil.optString(jsonObject, "left_option");
		mLeftId = JsonUtil.optString(jsonObject, "left_id");
		mRightOption = JsonUtil.optString(jsonObject, "right_option");
		mRightId = JsonUtil.optString(jsonObject, "right_id");
	}

	public String getMessage() {
		return mMessage;
	}

	public String getLeftOption() {
		return mLeftOption;
	}

	public String getLeftId() {
		return mLeftId;
	}

	public String getRightOption() {
		return mRightOption;
	}

	public String getRightId() {
		return mRightId;
	}
}
