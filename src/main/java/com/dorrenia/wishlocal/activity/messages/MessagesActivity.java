/*
 * Drawer screen whose content is MessagesFragment, backed by MessagesServiceFragment. The messages
 * pager casts to that service fragment when it checks for and starts thread list loads. The screen
 * reports the MESSAGES page view and uses the drawer's messages title.
 */
package com.dorrenia.wishlocal.activity.messages;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

/**
 * Drawer screen with the signed-in user's message threads, as buyer and as seller.
 */
public class MessagesActivity extends DrawerActivity {
    @Override
    protected ServiceFragment createServiceFragment() {
        return new MessagesServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new MessagesFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.drawer_messages);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.MESSAGES;
    }
}
