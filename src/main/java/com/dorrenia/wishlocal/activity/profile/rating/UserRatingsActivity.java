/*
 * Drawer-based activity listing the ratings a user has received. It pairs
 * UserRatingsServiceFragment with UserRatingsFragment as the main content, sets the ratings title
 * and reports the USER_RATINGS page view.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class UserRatingsActivity extends DrawerActivity {
    public static String EXTRA_USER_ID = "ExtraUserId";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new UserRatingsServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new UserRatingsFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.ratings);
    }

    /**
     * The id of the user whose ratings are shown. It is null if the launching intent has no
     * EXTRA_USER_ID.
     */
    public String getProfileUserId() {
        return getIntent().getStringExtra(EXTRA_USER_ID);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.USER_RATINGS;
    }
}
