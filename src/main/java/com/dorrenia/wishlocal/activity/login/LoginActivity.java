/*
 * Hosts the login screen with a LoginFragment as its main content, and tells the base activity
 * that it needs no authentication, has no action bar, may be a task root and logs the LOGIN page
 * view.
 */
package com.dorrenia.wishlocal.activity.login;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class LoginActivity extends FullScreenActivity {
    @Override
    protected UiFragment createMainContentFragment() {
        return new LoginFragment();
    }
    
    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * Declared final so no subclass can turn the action bar back on.
     */
    @Override
    public final boolean canHaveActionBar() {
        return false;
    }

    @Override
    public boolean canBeTaskRoot() {
        return true;
    }
    
    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
    	return GoogleAnalyticsLogger.PageViewType.LOGIN;
    }
}
