/*
 * Hosts the report-user screen by pairing a ReportUserServiceFragment, which makes the network
 * calls, with a ReportUserFragment, which shows the UI. It reads the reported user from the
 * launching intent. On completion it returns that user, which may now have a changed block state,
 * as an OK result under the same extra key.
 */
package com.dorrenia.wishlocal.activity.profile.report;

import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.util.IntentUtil;

public class ReportUserActivity extends FullScreenActivity {
    /**
     * The same key carries the incoming user and the user returned in the result intent.
     */
    public static String EXTRA_USER = "ExtraUser";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new ReportUserServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new ReportUserFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.report_user);
    }

    public WishUser getReportedUser() {
        return (WishUser) IntentUtil.getParcelableExtra(getIntent(), EXTRA_USER);
    }

    /**
     * The result is set before the activity finishes, so the caller receives this user together
     * with RESULT_OK.
     */
    public void handleCompletion(WishUser user) {
        Intent resultIntent = new Intent();
        IntentUtil.putParcelableExtra(resultIntent, EXTRA_USER, user);
        setResult(RESULT_OK, resultIntent);
        finishActivity();
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.REPORT_USER;
    }

}
