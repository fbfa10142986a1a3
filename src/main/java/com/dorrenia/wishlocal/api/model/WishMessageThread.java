package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation of one buyer with the seller about one listing. JSON: message_thread_id,
 * product (a WishProduct), buyer and seller (WishUsers), all required; state (a
 * WishMessageThreadState value), number_shared (a phone number was shared), last_message (a
 * WishMessage, for the thread lists) and is_viewed (the signed-in user has seen the last message).
 */
public class WishMessageThread extends BaseModel implements Parcelable {
	/**
	 * The steps of a deal, in order: price, then meeting place, then meeting time.
	 */
	public enum WishMessageThreadState {
		DEFAULT(0),
		PRICE_ACCEPTED(1),
		LOCATION_ACCEPTED(2),
		TIME_ACCEPTED(3);

		private int mValue;

		WishMessageThreadState(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	private String mMessageThreadId;
	private WishProduct mProduct;
	private WishUser mBuyer;
	private WishUser mSeller;
	private int mState;
	private boolean mNumberShared;
	private WishMessage mLastMessage;
	private boolean mViewed;

	public WishMessageThread(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mMessageThreadId = jsonObject.getString("message_thread_id");
		mProduct = new WishProduct(jsonObject.getJSONObject("product"));
		mBuyer = new WishUser(jsonObject.getJSONObject("buyer"));
		mSeller = new WishUser(jsonObject.getJSONObject("seller"));
		mState = jsonObject.optInt("state", WishMessageThreadState.DEFAULT.getValue());
		mNumberShared = jsonObject.optBoolean("number_shared", false);
		if (JsonUtil.hasValue(jsonObject, "last_message")) {
			mLastMessage = new WishMessage(jsonObject.getJSONObject("last_message"));
		}
		mViewed = jsonObject.optBoolean("is_viewed", true);
	}

	public String getMessageThreadId() {
		return mMessageThreadId;
	}

	public WishProduct getProduct() {
		return mProduct;
	}

	public void setProduct(WishProduct product) {
		mProduct = product;
		putJSONValue("product", product.getJSONObject());
	}

	public WishUser getBuyer() {
		return mBuyer;
	}

	public void setBuyer(WishUser buyer) {
		mBuyer = buyer;
		putJSONValue("buyer", buyer.getJSONObject());
	}

	public WishUser getSeller() {
		return mSeller;
	}

	public void setSeller(WishUser seller) {
		mSeller = seller;
		putJSONValue("seller", seller.getJSONObject());
	}

	/**
	 * One of the WishMessageThreadState values.
	 */
	public int getState() {
		return mState;
	}

	public boolean numberShared() {
		return mNumberShared;
	}

	/**
	 * Null when the thread list did not carry it.
	 */
	public WishMessage getLastMessage() {
		return mLastMessage;
	}

	public boolean isViewed() {
		return mViewed;
	}

	public static final Parcelable.Creator<WishMessageThread> CREATOR = new JSONCreator<WishMessageThread>() {
		@Override
		protected WishMessageThread create(JSONObject jsonObject) throws JSONException {
			return new WishMessageThread(jsonObject);
		}

		@Override
		public WishMessageThread[] newArray(int size) {
			return new WishMessageThread[size];
		}
	};
}
