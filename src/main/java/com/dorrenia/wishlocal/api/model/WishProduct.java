package com.dorrenia.wishlocal.api.model;

import android.os.Parcelable;

import com.dorrenia.wishlocal.util.JsonUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A listing. JSON: product_id, price (a WishLocalizedCurrencyValue), location (a WishLocation) and
 * seller (a WishUser), all required; name, description, images (WishImages, the first is the main
 * one), main_image_width and main_image_height (pixels), last_update_timestamp (seconds since the
 * epoch), tag (a WishTag), share_url, related_product_request_id (the feed request id of related
 * listings; absent: none), is_active (false once removed), is_sold and is_saved (saved by the
 * signed-in user).
 */
public class WishProduct extends BaseModel implements Parcelable {
	private String mProductId;
	private String mName;
	private String mDescription;
	private WishLocalizedCurrencyValue mPrice;
	private ArrayList<WishImage> mImages;
	private int mMainImageWidth;
	private int mMainImageHeight;
	private Date mLastUpdateTimestamp;
	private WishLocation mLocation;
	private WishUser mSeller;
	private WishTag mTag;
	private String mShareUrl;
	private String mRelatedProductRequestId;
	private boolean mActive;
	private boolean mSold;
	private boolean mSaved;

	public WishProduct(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mProductId = jsonObject.getString("product_id");
		mName = JsonUtil.optString(jsonObject, "name");
		mDescription = JsonUtil.optString(jsonObject, "description");
		mPrice = new WishLocalizedCurrencyValue(jsonObject.getJSONObject("price"));
		if (JsonUtil.hasValue(jsonObject, "images")) {
			mImages = JsonUtil.parseArray(jsonObject, "images", new JsonUtil.DataParser<WishImage, JSONObject>() {
				@Override
				public WishImage parseData(JSONObject data) throws JSONException {
					return new WishImage(data);
				}
			});
		} else {
			mImages = new ArrayList<WishImage>();
		}
		mMainImageWidth = jsonObject.optInt("main_image_width", -1);
		mMainImageHeight = jsonObject.optInt("main_image_height", -1);
		mLastUpdateTimestamp = new Date(jsonObject.optLong("last_update_timestamp") * 1000);
		mLocation = new WishLocation(jsonObject.getJSONObject("location"));
		mSeller = new WishUser(jsonObject.getJSONObject("seller"));
		if (JsonUtil.hasValue(jsonObject, "tag")) {
			mTag = new WishTag(jsonObject.getJSONObject("tag"));
		}
		mShareUrl = JsonUtil.optString(jsonObject, "share_url");
		mRelatedProductRequestId = JsonUtil.optString(jsonObject, "related_product_request_id");
		mActive = jsonObject.optBoolean("is_active", true);
		mSold = jsonObject.optBoolean("is_sold", false);
		mSaved = jsonObject.optBoolean("is_saved", false);
	}

	public String getProductId() {
		return mProductId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public WishLocalizedCurrencyValue getPrice() {
		return mPrice;
	}

	public ArrayList<WishImage> getImages() {
		return mImages;
	}

	/**
	 * The first image, or null for a listing without images.
	 */
	public WishImage getMainImage() {
		return mImages.size() > 0 ? mImages.get(0) : null;
	}

	/**
	 * Width over height of the main image; 1 when its size is unknown.
	 */
	public double getAspectRatio() {
		if (mMainImageWidth > 0 && mMainImageHeight > 0) {
			return (double) mMainImageWidth / mMainImageHeight;
		}
		return 1;
	}

	/**
	 * The main image's height in pixels, or -1 when unknown.
	 */
	public int getMainImageHeight() {
		return mMainImageHeight;
	}

	public Date getLastUpdateTimestamp() {
		return mLastUpdateTimestamp;
	}

	public WishLocation getLocation() {
		return mLocation;
	}

	public WishUser getSeller() {
		return mSeller;
	}

	public WishTag getTag() {
		return mTag;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public String getRelatedProductRequestId() {
		return mRelatedProductRequestId;
	}

	public boolean isActive() {
		return mActive;
	}

	public boolean isSold() {
		return mSold;
	}

	/**
	 * True when the signed-in user is the seller.
	 */
	public boolean isSoldByLoggedInUser() {
		return mSeller.isLoggedInUser();
	}

	public boolean isSaved() {
		return mSaved;
	}

	public void markSaved(boolean saved) {
		mSaved = saved;
		putJSONValue("is_saved", saved);
	}

	public static final Parcelable.Creator<WishProduct> CREATOR = new JSONCreator<WishProduct>() {
		@Override
		protected WishProduct create(JSONObject jsonObject) throws JSONException {
			return new WishProduct(jsonObject);
		}

		@Override
		public WishProduct[] newArray(int size) {
			return new WishProduct[size];
		}
	};
}
