package com.dorrenia.wishlocal.api.model;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the API models. A model keeps the JSON it was built from, so it can be saved back as
 * JSON (preferences, data center serialization) and handed on as a Parcelable: the JSON string is
 * what goes into the parcel, and a model's CREATOR (a JSONCreator) builds it again from that
 * string. A model that changes one of its values keeps the JSON in step through putJSONValue.
 */
public abstract class BaseModel {
	private JSONObject mJSONObject;

	protected BaseModel(JSONObject jsonObject) {
		mJSONObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}

	public String getJSONString() {
		return mJSONObject.toString();
	}

	/**
	 * A null value removes the key, as org.json does.
	 */
	protected void putJSONValue(String key, Object value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			// only thrown for a non-finite number, which no model stores
		}
	}

	/**
	 * Parcelable.describeContents for the models that implement Parcelable.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable.writeToParcel for the models that implement Parcelable.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getJSONString());
	}

	/**
	 * Reads back what writeToParcel wrote.
	 */
	protected static abstract class JSONCreator<T> implements Parcelable.Creator<T> {
		protected abstract T create(JSONObject jsonObject) throws JSONException;

		@Override
		public T createFromParcel(Parcel source) {
			try {
				return create(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new BadParcelableException(e);
			}
		}
	}
}
