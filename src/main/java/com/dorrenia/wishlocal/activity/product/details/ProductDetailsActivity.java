/*
 * Product details screen on the drawer activity: it supplies ProductDetailsServiceFragment and
 * ProductDetailsFragment, the page title and the analytics page type, reads the product id from
 * its launch intent, and asks for location services.
 */
package com.dorrenia.wishlocal.activity.product.details;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class ProductDetailsActivity extends DrawerActivity {
    public static String EXTRA_PRODUCT_ID = "ExtraProductId";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new ProductDetailsServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new ProductDetailsFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.details);
    }

    public String getProductId() {
        // Returns null when the launch intent lacks the EXTRA_PRODUCT_ID extra.
        return getIntent().getStringExtra(EXTRA_PRODUCT_ID);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.PRODUCT_DETAILS;
    }

    @Override
    public boolean requiresLocationServices() { return true; }
}
