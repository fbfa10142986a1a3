/*
 * Full-screen activity for marking a product as sold, combining a service fragment with a content
 * fragment. The launching intent carries the product and buyer as parcelables, which are read back
 * through getProduct and getBuyer. handleCompletion sends a product back to the caller with
 * RESULT_OK and finishes.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.app.Activity;
import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.util.IntentUtil;

public class MarkProductSoldActivity extends FullScreenActivity {
    /**
     * The same EXTRA_PRODUCT key names the product in both the launching intent and the result
     * intent.
     */
    public static String EXTRA_PRODUCT = "ExtraProduct";
    public static String EXTRA_BUYER = "ExtraBuyer";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new MarkProductSoldServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new MarkProductSoldFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.mark_sold);
    }

    public WishProduct getProduct() {
        // Cast from IntentUtil's return value, so the extra under this key must hold a
        // WishProduct, and the buyer extra a WishUser.
        return (WishProduct) IntentUtil.getParcelableExtra(getIntent(), EXTRA_PRODUCT);
    }

    public WishUser getBuyer() {
        return (WishUser) IntentUtil.getParcelableExtra(getIntent(), EXTRA_BUYER);
    }

    public void handleCompletion(WishProduct product) {
        Intent resultIntent = new Intent();
        IntentUtil.putParcelableExtra(resultIntent, EXTRA_PRODUCT, product);
        setResult(Activity.RESULT_OK, resultIntent);
        finishActivity();
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.MARK_SOLD;
    }
}
