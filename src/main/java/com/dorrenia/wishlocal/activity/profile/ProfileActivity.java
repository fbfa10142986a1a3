package com.dorrenia.wishlocal.activity.profile;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;

/**
 * Drawer screen with a user's profile and the products they sell: the user in EXTRA_USER_ID, or the
 * signed-in user without it. EXTRA_PROFILE_PICTURE_NEEDS_CHANGING opens the image chooser for a new
 * profile picture once the profile has loaded.
 */
public class ProfileActivity extends DrawerActivity {
    public static final String EXTRA_USER_ID = "ExtraUserId";
    public static final String EXTRA_PROFILE_PICTURE_NEEDS_CHANGING = "ExtraProfilePictureNeedsChanging";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new ProfileServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new ProfileFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.drawer_profile);
    }

    /**
     * Named like the other profile screens' getProfileUserId, as Context already has an int getUserId.
     */
    public String getProfileUserId() {
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        return userId != null ? userId : ProfileDataCenter.getInstance().getUserId();
    }

    public boolean getProfilePictureNeedsChanging() {
        return getIntent().getBooleanExtra(EXTRA_PROFILE_PICTURE_NEEDS_CHANGING, false);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.PROFILE;
    }
}
