/*
 * Drawer screen that pairs a CrossPromoServiceFragment with a CrossPromoFragment as its main
 * content, titles the action bar with the more_apps string and reports its page views under the
 * CROSS_PROMO type.
 */
package com.dorrenia.wishlocal.activity.crosspromo;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class CrossPromoActivity extends DrawerActivity {
	@Override
	protected ServiceFragment createServiceFragment() {
		return new CrossPromoServiceFragment();
	}

	@Override
	protected UiFragment createMainContentFragment() {
		return new CrossPromoFragment();
	}
	
	@Override
	public String getActionBarTitle() {
		// The title comes from string resources, so it follows the device locale.
		return getString(R.string.more_apps);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.CROSS_PROMO;
	}
}
