/*
 * Parses one rating from JSON, building the rated user and its author as full WishUser objects.
 * CREATOR rebuilds a rating the same way from JSON.
 */
package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's rating of another. JSON: user (the rated WishUser), author (the rating WishUser),
 * rating (stars, 1 to 5), all three required; comment and timestamp (seconds since the epoch).
 */
public class WishUserRating extends BaseModel implements Parcelable {
	private WishUser mUser;
	private WishUser mAuthor;
	private int mRating;
	private String mComment;
	private Date mTimestamp;

	public WishUserRating(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// Both users go through WishUser's constructor, so each needs its own user_id, or the
		// whole rating fails with JSONException.
		mUser = new WishUser(jsonObject.getJSONObject("user"));
		mAuthor = new WishUser(jsonObject.getJSONObject("author"));
		// rating is required through getInt, and the constructor applies no range check to it.
		mRating = jsonObject.getInt("rating");
		mComment = JsonUtil.optString(jsonObject, "comment");
		// Multiplying seconds by 1000 gives milliseconds, so an absent timestamp yields the epoch.
		mTimestamp = new Date(jsonObject.optLong("timestamp") * 1000);
	}

	public WishUser getUser() {
		return mUser;
	}

	public WishUser getAuthor() {
		return mAuthor;
	}

	public int getRating() {
		return mRating;
	}

	public String getComment() {
		return mComment;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public static final Parcelable.Creator<WishUserRating> CREATOR = new JSONCreator<WishUserRating>() {
		@Override
		protected WishUserRating create(JSONObject jsonObject) throws JSONException {
			return new WishUserRating(jsonObject);
		}

		@Override
		public WishUserRating[] newArray(int size) {
			return new WishUserRating[size];
		}
	};
}
