package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image by URL. JSON: url (the original; required), and optional small_url, medium_url and
 * large_url for resized copies; a size without its own URL falls back to the original.
 */
public class WishImage extends BaseModel implements Parcelable {
	public enum ImageSize {
		SMALL("small_url"),
		MEDIUM("medium_url"),
		LARGE("large_url"),
		ORIGINAL("url");

		private String mKey;

		ImageSize(String key) {
			mKey = key;
		}
	}

	public WishImage(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// The original is required.
		jsonObject.getString(ImageSize.ORIGINAL.mKey);
	}

	/**
	 * An image known only by its original URL, e.g. one just uploaded.
	 */
	public WishImage(String url) {
		super(new JSONObject());
		putJSONValue(ImageSize.ORIGINAL.mKey, url);
	}

	public String getUrlString(ImageSize size) {
		String url = JsonUtil.optString(getJSONObject(), size.mKey);
		return url != null ? url : JsonUtil.optString(getJSONObject(), ImageSize.ORIGINAL.mKey);
	}

	public static final Parcelable.Creator<WishImage> CREATOR = new JSONCreator<WishImage>() {
		@Override
		protected WishImage create(JSONObject jsonObject) throws JSONException {
			return new WishImage(jsonObject);
		}

		@Override
		public WishImage[] newArray(int size) {
			return new WishImage[size];
		}
	};
}
