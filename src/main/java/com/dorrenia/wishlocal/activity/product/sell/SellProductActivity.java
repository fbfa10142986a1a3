/*
 * Hosts both the sell screen and the edit-product screen, pairing SellProductServiceFragment with
 * SellProductFragment. A product extra means an existing product is being edited, and its absence
 * means a new listing; the title is chosen from this. The activity also collects images shared
 * into it through send intents. finishForSuccess reports RESULT_OK to the caller before closing.
 */
package com.dorrenia.wishlocal.activity.product.sell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class SellProductActivity extends FullScreenActivity {
	public static String EXTRA_PRODUCT = "ExtraProduct";
	
	@Override
	protected ServiceFragment createServiceFragment() {
		return new SellProductServiceFragment();
	}
	
	@Override
	protected UiFragment createMainContentFragment() {
		return new SellProductFragment();
	}

	@Override
	protected boolean requiresNoInterruption() {
		return true;
	}

	@Override
	public String getActionBarTitle() {
		// For example, when launched with EXTRA_PRODUCT set the title is the edit string, and when
		// launched from a share intent with no product it is the sell string.
		return (getProduct() != null) ? getString(R.string.edit) : getString(R.string.sell);
	}
	
	/**
	 * The result is set before finishing so that the caller receives it.
	 */
	public void finishForSuccess() {
		setResult(Activity.RESULT_OK);
		finishActivity();
	}
	
	public WishProduct getProduct() {
		return (WishProduct) IntentUtil.getParcelableExtra(getIntent(), EXTRA_PRODUCT);
	}

	/**
	 * Builds a new list on each call. It is empty for intents other than ACTION_SEND and
	 * ACTION_SEND_MULTIPLE, for a null type or one not starting with image/, and when no stream
	 * extra is present. For example, ACTION_SEND_MULTIPLE with type image/jpeg and three stream
	 * URIs yields those three, while ACTION_SEND with text/plain yields none.
	 */
	public ArrayList<Uri> getImageUrisToProcess() {
		ArrayList<Uri> toReturn = new ArrayList<Uri>();

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		try {
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					Uri imageUri = (Uri) IntentUtil.getParcelableExtra(intent, Intent.EXTRA_STREAM);
					if (imageUri != null) {
						toReturn.add(imageUri);
					}
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					ArrayList<Uri> foundImageUris = IntentUtil.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM);
					if (foundImageUris != null) {
						toReturn.addAll(foundImageUris);
					}
				}
			}
		} catch (Throwable t) {}

		return toReturn;
	}
	
	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.SELL_PRODUCT;
	}
}
