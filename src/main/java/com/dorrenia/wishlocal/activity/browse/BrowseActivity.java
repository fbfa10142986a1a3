package com.dorrenia.wishlocal.activity.browse;

import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.product.feed.BaseProductFeedServiceFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.link.DeepLink;
import com.dorrenia.wishlocal.link.DeepLinkManager;

/**
 * The main feed and launcher: products near the user's location, one tab per category. A
 * category id in EXTRA_CATEGORY_ID opens on that category's tab.
 */
public class BrowseActivity extends DrawerActivity {
    public static final String EXTRA_CATEGORY_ID = "ExtraCategoryId";

    /**
     * A link in the intent data (delete account, from DeepLinkActivity) is processed here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && !isFinishing() && getIntent().getData() != null) {
            DeepLinkManager.processDeepLink(this, new DeepLink(getIntent().getDataString()));
        }
    }

    @Override
    protected ServiceFragment createServiceFragment() {
        return new BaseProductFeedServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new BrowseFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.browse);
    }

    /**
     * Null when the launching intent names no category.
     */
    public String getCategoryId() {
        return getIntent().getStringExtra(EXTRA_CATEGORY_ID);
    }

    /**
     * The feed is the screen every other one returns to, so it may be the only one of its task.
     */
    @Override
    public boolean canBeTaskRoot() {
        return true;
    }

    @Override
    public boolean requiresLocationServices() {
        return true;
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.BROWSE;
    }
}
