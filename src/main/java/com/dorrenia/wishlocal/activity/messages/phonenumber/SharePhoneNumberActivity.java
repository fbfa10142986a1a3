/*
 * Hosts the share-phone-number screen as a full-screen activity whose main content is a
 * SharePhoneNumberFragment; the fragment hands the entered number back to the caller as a result
 * extra.
 */
package com.dorrenia.wishlocal.activity.messages.phonenumber;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class SharePhoneNumberActivity extends FullScreenActivity {
    /**
     * Key of the result extra that holds the entered number; the fragment writes it together with
     * RESULT_OK.
     */
    public static final String EXTRA_PHONE_NUMBER = "ExtraPhoneNumber";

    @Override
    protected UiFragment createMainContentFragment() {
        return new SharePhoneNumberFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.chat_share_phone_number);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.SHARE_PHONE_NUMBER;
    }
}
