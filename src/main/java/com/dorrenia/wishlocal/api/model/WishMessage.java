package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation. JSON: message_id and user (the sender, a WishUser), both
 * required; message_thread_id, type (a MessageType value: "text", "image", "location", "offer",
 * "offer_accept", "location_suggestion", "location_accept", "time_suggestion", "time_accept",
 * "phone_number"; unknown: text), text, timestamp (seconds since the epoch), and by type:
 * image_url, location (a WishLocation), offer_value (a WishLocalizedCurrencyValue) with
 * is_counter_offer, suggested_meeting_location (a WishLocation), suggested_meeting_time (seconds
 * since the epoch).
 */
public class WishMessage extends BaseModel implements Parcelable {
	public enum MessageType {
		Text("text"),
		Image("image"),
		Location("location"),
		Offer("offer"),
		OfferAccept("offer_accept"),
		LocationSuggestion("location_suggestion"),
		LocationAccept("location_accept"),
		TimeSuggestion("time_suggestion"),
		TimeAccept("time_accept"),
		PhoneNumber("phone_number");

		private String mValue;

		MessageType(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}

		public static MessageType fromValue(String value) {
			for (MessageType type : values()) {
				if (type.mValue.equals(value)) {
					return type;
				}
			}
			return Text;
		}
	}

	private String mMessageId;
	private String mMessageThreadId;
	private MessageType mType;
	private WishUser mUser;
	private String mText;
	private Date mTimestamp;
	private String mImageUrl;
	private WishLocation mLocation;
	private WishLocalizedCurrencyValue mOfferValue;
	private boolean mCounterOffer;
	private WishLocation mSuggestedMeetingLocation;
	private Date mSuggestedMeetingTime;

	public WishMessage(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mMessageId = jsonObject.getString("message_id");
		mMessageThreadId = JsonUtil.optString(jsonObject, "message_thread_id");
		mType = MessageType.fromValue(JsonUtil.optString(jsonObject, "type"));
		mUser = new WishUser(jsonObject.getJSONObject("user"));
		mText = JsonUtil.optString(jsonObject, "text");
		mTimestamp = new Date(jsonObject.optLong("timestamp") * 1000);
		mImageUrl = JsonUtil.optString(jsonObject, "image_url");
		if (JsonUtil.hasValue(jsonObject, "location")) {
			mLocation = new WishLocation(jsonObject.getJSONObject("location"));
		}
		if (JsonUtil.hasValue(jsonObject, "offer_value")) {
			mOfferValue = new WishLocalizedCurrencyValue(jsonObject.getJSONObject("offer_value"));
		}
		mCounterOffer = jsonObject.optBoolean("is_counter_offer", false);
		if (JsonUtil.hasValue(jsonObject, "suggested_meeting_location")) {
			mSuggestedMeetingLocation = new WishLocation(jsonObject.getJSONObject("suggested_meeting_location"));
		}
		if (JsonUtil.hasValue(jsonObject, "suggested_meeting_time")) {
			mSuggestedMeetingTime = new Date(jsonObject.getLong("suggested_meeting_time") * 1000);
		}
	}

	public String getMessageId() {
		return mMessageId;
	}

	public String getMessageThreadId() {
		return mMessageThreadId;
	}

	public MessageType getType() {
		return mType;
	}

	public WishUser getUser() {
		return mUser;
	}

	public String getText() {
		return mText;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public WishLocation getLocation() {
		return mLocation;
	}

	public WishLocalizedCurrencyValue getOfferValue() {
		return mOfferValue;
	}

	public boolean isCounterOffer() {
		return mCounterOffer;
	}

	public WishLocation getSuggestedMeetingLocation() {
		return mSuggestedMeetingLocation;
	}

	public Date getSuggestedMeetingTime() {
		return mSuggestedMeetingTime;
	}

	public static final Parcelable.Creator<WishMessage> CREATOR = new JSONCreator<WishMessage>() {
		@Override
		protected WishMessage create(JSONObject jsonObject) throws JSONException {
			return new WishMessage(jsonObject);
		}

		@Override
		public WishMessage[] newArray(int size) {
			return new WishMessage[size];
		}
	};
}
