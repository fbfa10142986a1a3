/*
 * Account-creation screen that shows a CreateAccountFragment full screen, titles the action bar
 * with the create_account string, is reachable without being signed in, and logs the
 * CREATE_ACCOUNT page view.
 */
package com.dorrenia.wishlocal.activity.login.createaccount;

import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.login.LoginActivity;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class CreateAccountActivity extends FullScreenActivity {
    @Override
    protected UiFragment createMainContentFragment() {
        return new CreateAccountFragment();
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.create_account);
    }

    @Override
    public Intent getTaskRootIntent() {
        // Names LoginActivity as this screen's task root, since account creation is entered from
        // the login flow.
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        return intent;
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.CREATE_ACCOUNT;
    }
}
