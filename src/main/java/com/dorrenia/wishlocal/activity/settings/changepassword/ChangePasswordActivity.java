/*
 * Supplies the change-password screen to the drawer-based activity framework by naming its two
 * fragments, a ChangePasswordServiceFragment for the request and a ChangePasswordFragment for the
 * form, plus the action bar title string and the CHANGE_PASSWORD analytics page type.
 */
package com.dorrenia.wishlocal.activity.settings.changepassword;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class ChangePasswordActivity extends DrawerActivity {
	@Override
	protected ServiceFragment createServiceFragment() {
		return new ChangePasswordServiceFragment();
	}
	
	@Override
	protected UiFragment createMainContentFragment() {
		return new ChangePasswordFragment();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.change_password);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.CHANGE_PASSWORD;
	}
}
