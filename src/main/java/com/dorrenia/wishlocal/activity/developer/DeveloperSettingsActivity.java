package com.dorrenia.wishlocal.activity.developer;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

/**
 * Developer settings: the API server host. Opened from the login screen, so it is reachable
 * signed out.
 */
public class DeveloperSettingsActivity extends FullScreenActivity {
	@Override
	protected UiFragment createMainContentFragment() {
		return new DeveloperSettingsFragment();
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.developer_settings);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.DEVELOPER_SETTINGS;
	}
}
