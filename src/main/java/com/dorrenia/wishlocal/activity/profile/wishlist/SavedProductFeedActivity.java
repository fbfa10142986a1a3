/*
 * Hosts the saved-items screen by pairing a service fragment that makes the saved-product requests
 * with a main content fragment that shows them, and supplies the title, analytics page type and
 * profile user id from the launching intent.
 */
package com.dorrenia.wishlocal.activity.profile.wishlist;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class SavedProductFeedActivity extends DrawerActivity {
    public static String EXTRA_USER_ID = "ExtraUserId";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new SavedProductFeedServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new SavedProductFeedFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.saved_items);
    }

    /**
     * Returns null when the intent carries no EXTRA_USER_ID, and the value goes unchanged into
     * every saved-products request.
     */
    public String getProfileUserId() {
        return getIntent().getStringExtra(EXTRA_USER_ID);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.SAVED_PRODUCT_FEED;
    }
}
