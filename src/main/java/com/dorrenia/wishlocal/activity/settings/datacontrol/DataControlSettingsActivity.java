/*
 * Registers the data-control settings screen with the drawer activity, giving its content
 * fragment, the action bar title and the DATA_CONTROL_SETTINGS analytics page type; unlike the
 * change-password screen it overrides no service fragment factory.
 */
package com.dorrenia.wishlocal.activity.settings.datacontrol;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class DataControlSettingsActivity extends DrawerActivity {
	@Override
	protected UiFragment createMainContentFragment() {
		return new DataControlSettingsFragment();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.data_control);
	}
	
	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.DATA_CONTROL_SETTINGS;
	}
}
