/*
 * Parses one notification from its JSON into fields read through getters, and hands that JSON to
 * the base model. markViewed and markClicked set a flag and write it back into the JSON. CREATOR
 * rebuilds a notification from JSON through the same constructor.
 */
package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the notifications list. JSON: notification_num and bucket_num (identify it to the
 * server; required), message, image (a WishImage), action_button_text, target (the deep link it
 * opens), timestamp (seconds since the epoch), is_new, is_viewed and is_clicked.
 */
public class WishNotification extends BaseModel implements Parcelable {
	private int mNotificationNumber;
	private int mBucketNumber;
	private String mMessage;
	private WishImage mImage;
	private String mActionButtonText;
	private String mTarget;
	private Date mTimestamp;
	private boolean mNew;
	private boolean mViewed;
	private boolean mClicked;

	public WishNotification(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// Both numbers are read with getInt, so a notification missing either throws JSONException
		// and is not built at all.
		mNotificationNumber = jsonObject.getInt("notification_num");
		mBucketNumber = jsonObject.getInt("bucket_num");
		mMessage = JsonUtil.optString(jsonObject, "message");
		// mImage stays null when image has no value, so callers of getImage must handle null.
		if (JsonUtil.hasValue(jsonObject, "image")) {
			mImage = new WishImage(jsonObject.getJSONObject("image"));
		}
		mActionButtonText = JsonUtil.optString(jsonObject, "action_button_text");
		mTarget = JsonUtil.optString(jsonObject, "target");
		// Seconds become milliseconds, so 1500000000 becomes 1500000000000; an absent timestamp
		// gives optLong's 0, which is the epoch itself.
		mTimestamp = new Date(jsonObject.optLong("timestamp") * 1000);
		mNew = jsonObject.optBoolean("is_new", false);
		mViewed = jsonObject.optBoolean("is_viewed", false);
		mClicked = jsonObject.optBoolean("is_clicked", false);
	}

	public int getNotificationNumber() {
		return mNotificationNumber;
	}

	public int getBucketNumber() {
		return mBucketNumber;
	}

	public String getMessage() {
		return mMessage;
	}

	public WishImage getImage() {
		return mImage;
	}

	public String getActionButtonText() {
		return mActionButtonText;
	}

	public String getTarget() {
		return mTarget;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public boolean isNew() {
		return mNew;
	}

	public boolean isViewed() {
		return mViewed;
	}

	public void markViewed() {
		mViewed = true;
		// Writes the flag into the JSON as well, so an object rebuilt from that JSON keeps it.
		putJSONValue("is_viewed", true);
	}

	public boolean isClicked() {
		return mClicked;
	}

	public void markClicked() {
		mClicked = true;
		// Like markViewed, this updates both the field and the JSON.
		putJSONValue("is_clicked", true);
	}

	public static final Parcelable.Creator<WishNotification> CREATOR = new JSONCreator<WishNotification>() {
		@Override
		protected WishNotification create(JSONObject jsonObject) throws JSONException {
			return new WishNotification(jsonObject);
		}

		@Override
		public WishNotification[] newArray(int size) {
			return new WishNotification[size];
		}
	};
}
