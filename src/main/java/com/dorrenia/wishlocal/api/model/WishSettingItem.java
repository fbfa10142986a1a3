package com.dorrenia.wishlocal.api.model;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A settings entry of the side navigation, from the server config. JSON: setting_id and name (the
 * text shown), both required; target (the deep link the entry opens).
 */
public class WishSettingItem extends BaseModel {
	private String mSettingId;
	private String mName;
	private String mTarget;

	public WishSettingItem(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mSettingId = jsonObject.getString("setting_id");
		mName = jsonObject.getString("name");
		mTarget = JsonUtil.optString(jsonObject, "target");
	}

	public String getSettingId() {
		return mSettingId;
	}

	public String getName() {
		return mName;
	}

	public String getTarget() {
		return mTarget;
	}
}
