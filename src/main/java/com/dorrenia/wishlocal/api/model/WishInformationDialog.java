package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server-defined dialog (InformationDialogFragment). JSON: dialog_id (required), title, message,
 * image (a WishImage), button_text, button_action and secondary_button_text,
 * secondary_button_action (deep links), button_event_id, secondary_button_event_id,
 * impression_event_id (analytics events; -1 or absent: none) and silence_interval_seconds (how
 * long the dialog is not shown again; 0 or absent: no silence).
 */
public class WishInformationDialog extends BaseModel implements Parcelable {
	private String mDialogId;
	private String mTitle;
	private String mMessage;
	private WishImage mImage;
	private String mButtonText;
	private String mButtonAction;
	private int mButtonEventId;
	private String mSecondaryButtonText;
	private String mSecondaryButtonAction;
	private int mSecondaryButtonEventId;
	private int mImpressionEventId;
	private long mSilenceIntervalSeconds;

	public WishInformationDialog(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mDialogId = jsonObject.getString("dialog_id");
		mTitle = JsonUtil.optString(jsonObject, "title");
		mMessage = JsonUtil.optString(jsonObject, "message");
		if (JsonUtil.hasValue(jsonObject, "image")) {
			mImage = new WishImage(jsonObject.getJSONObject("image"));
		}
		mButtonText = JsonUtil.optString(jsonObject, "button_text");
		mButtonAction = JsonUtil.optString(jsonObject, "button_action");
		mButtonEventId = jsonObject.optInt("button_event_id", -1);
		mSecondaryButtonText = JsonUtil.optString(jsonObject, "secondary_button_text");
		mSecondaryButtonAction = JsonUtil.optString(jsonObject, "secondary_button_action");
		mSecondaryButtonEventId = jsonObject.optInt("secondary_button_event_id", -1);
		mImpressionEventId = jsonObject.optInt("impression_event_id", -1);
		mSilenceIntervalSeconds = jsonObject.optLong("silence_interval_seconds", 0);
	}

	public String getDialogId() {
		return mDialogId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public WishImage getImage() {
		return mImage;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public String getButtonAction() {
		return mButtonAction;
	}

	public int getButtonEventId() {
		return mButtonEventId;
	}

	public String getSecondaryButtonText() {
		return mSecondaryButtonText;
	}

	public String getSecondaryButtonAction() {
		return mSecondaryButtonAction;
	}

	public int getSecondaryButtonEventId() {
		return mSecondaryButtonEventId;
	}

	public int getImpressionEventId() {
		return mImpressionEventId;
	}

	public long getSilenceIntervalSeconds() {
		return mSilenceIntervalSeconds;
	}

	public static final Parcelable.Creator<WishInformationDialog> CREATOR = new JSONCreator<WishInformationDialog>() {
		@Override
		protected WishInformationDialog create(JSONObject jsonObject) throws JSONException {
			return new WishInformationDialog(jsonObject);
		}

		@Override
		public WishInformationDialog[] newArray(int size) {
			return new WishInformationDialog[size];
		}
	};
}
