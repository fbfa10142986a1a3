package com.dorrenia.wishlocal.api.model;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification the app posts on the device itself, from the server config. JSON: message and
 * delay_seconds (how long after the app was last used it is posted), both required; title and
 * target (the deep link it opens).
 */
public class WishLocalNotification extends BaseModel {
	private String mTitle;
	private String mMessage;
	private String mTarget;
	private long mDelaySeconds;

	public WishLocalNotification(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mTitle = JsonUtil.optString(jsonObject, "title");
		mMessage = jsonObject.getString("message");
		mTarget = JsonUtil.optString(jsonObject, "target");
		mDelaySeconds = jsonObject.getLong("delay_seconds");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getTarget() {
		return mTarget;
	}

	public long getDelaySeconds() {
		return mDelaySeconds;
	}
}
