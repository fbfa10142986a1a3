/*
 * Supplies the drawer framework with the notifications screen's pieces: a service fragment, a
 * NotificationsFragment as main content, the drawer's notifications string as the action bar
 * title, and the NOTIFICATIONS analytics page-view type.
 */
package com.dorrenia.wishlocal.activity.notifications;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

/**
 * Drawer screen listing the signed-in user's notifications.
 */
public class NotificationsActivity extends DrawerActivity {
    /**
     * Each call returns a new fragment, so no instance is shared between calls.
     */
    @Override
    protected ServiceFragment createServiceFragment() {
        return new NotificationsServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new NotificationsFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.drawer_notifications);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.NOTIFICATIONS;
    }
}
