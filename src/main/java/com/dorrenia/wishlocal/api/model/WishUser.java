/*
 * Parses a user profile from JSON into fields read through getters, where only user_id is
 * required. Optional objects stay null, and the counts and the blocked flag default to 0 and
 * false. setIsBlocked updates both the field and the stored JSON. isLoggedInUser compares the id
 * with the signed-in id held by AuthenticationDataCenter.
 */
package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's public profile. JSON: user_id (required), first_name, last_name, email, gender,
 * profile_image (a WishImage), default_location (a WishLocation), average_rating, rating_count,
 * selling_count, wishes_count (saved items) and is_blocked (blocked by the signed-in user).
 */
public class WishUser extends BaseModel implements Parcelable {
	private String mUserId;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mGender;
	private WishImage mProfileImage;
	private WishLocation mDefaultLocation;
	private double mAverageRating;
	private int mRatingCount;
	private int mSellingCount;
	private int mWishesCount;
	private boolean mBlocked;

	public WishUser(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// getString throws JSONException without user_id, and any thread, listing or rating that
		// embeds this user then fails to parse as a whole.
		mUserId = jsonObject.getString("user_id");
		mFirstName = JsonUtil.optString(jsonObject, "first_name");
		mLastName = JsonUtil.optString(jsonObject, "last_name");
		mEmail = JsonUtil.optString(jsonObject, "email");
		mGender = JsonUtil.optString(jsonObject, "gender");
		// profile_image and default_location are parsed only when present, so getProfileImage and
		// getDefaultLocation may return null.
		if (JsonUtil.hasValue(jsonObject, "profile_image")) {
			mProfileImage = new WishImage(jsonObject.getJSONObject("profile_image"));
		}
		if (JsonUtil.hasValue(jsonObject, "default_location")) {
			mDefaultLocation = new WishLocation(jsonObject.getJSONObject("default_location"));
		}
		// A zero default can't be told apart from a real zero: a user with no rating fields reads
		// an average of 0 and a count of 0.
		mAverageRating = jsonObject.optDouble("average_rating", 0);
		mRatingCount = jsonObject.optInt("rating_count", 0);
		mSellingCount = jsonObject.optInt("selling_count", 0);
		mWishesCount = jsonObject.optInt("wishes_count", 0);
		mBlocked = jsonObject.optBoolean("is_blocked", false);
	}

	public String getUserId() {
		return mUserId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getGender() {
		return mGender;
	}

	public WishImage getProfileImage() {
		return mProfileImage;
	}

	public WishLocation getDefaultLocation() {
		return mDefaultLocation;
	}

	public double getAverageRating() {
		return mAverageRating;
	}

	public int getRatingCount() {
		return mRatingCount;
	}

	public int getSellingCount() {
		return mSellingCount;
	}

	public int getWishesCount() {
		return mWishesCount;
	}

	public boolean isBlocked() {
		return mBlocked;
	}

	public void setIsBlocked(boolean blocked) {
		mBlocked = blocked;
		// Writing into the JSON too keeps the block state in an object rebuilt from that JSON.
		putJSONValue("is_blocked", blocked);
	}

	public boolean isLoggedInUser() {
		// Calling equals on mUserId makes this return false, without throwing, when the signed-in
		// id is null.
		return mUserId.equals(AuthenticationDataCenter.getInstance().getUserId());
	}

	public static final Parcelable.Creator<WishUser> CREATOR = new JSONCreator<WishUser>() {
		@Override
		protected WishUser create(JSONObject jsonObject) throws JSONException {
			return new WishUser(jsonObject);
		}

		@Override
		public WishUser[] newArray(int size) {
			return new WishUser[size];
		}
	};
}
