/*
 * Full-screen activity for rating one user. It pairs RateUserServiceFragment, which makes the
 * network calls, with RateUserFragment as the main content, sets the rate_user title and reports
 * the RATE_USER page view.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class RateUserActivity extends FullScreenActivity {
    public static String EXTRA_USER_ID = "ExtraUserId";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new RateUserServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new RateUserFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.rate_user);
    }

    /**
     * RateUserFragment reads this when it loads. It is null if the launching intent has no
     * EXTRA_USER_ID.
     */
    public String getProfileUserId() {
        return getIntent().getStringExtra(EXTRA_USER_ID);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.RATE_USER;
    }
}
