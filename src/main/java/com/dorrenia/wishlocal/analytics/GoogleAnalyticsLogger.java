package com.dorrenia.wishlocal.analytics;

import android.util.Log;

/**
 * Page views for Google Analytics. Google Analytics is an outside service this app does not
 * include, so a page view only goes to the debug log.
 */
public class GoogleAnalyticsLogger {
	private static final String TAG = "GoogleAnalyticsLogger";

	/**
	 * The screen a page view is for, one per activity.
	 */
	public enum PageViewType {
		ASK_QUESTION,
		BROWSE,
		CHANGE_PASSWORD,
		CONVERSATION,
		CREATE_ACCOUNT,
		CROSS_PROMO,
		DATA_CONTROL_SETTINGS,
		DEVELOPER_SETTINGS,
		FORGOT_PASSWORD,
		IMAGE_VIEWER,
		LOCATION_PICKER,
		LOCATION_SEARCH,
		LOGIN,
		MAKE_OFFER,
		MAP_VIEWER,
		MARK_SOLD,
		MESSAGES,
		NOTIFICATIONS,
		PRODUCT_DETAILS,
		PROFILE,
		RATE_USER,
		REPORT_PRODUCT,
		REPORT_USER,
		SAVED_PRODUCT_FEED,
		SELL_PRODUCT,
		SHARE_PHONE_NUMBER,
		SIGN_IN,
		STRING_LIST_PICKER,
		UPDATE_PROFILE,
		USER_LIST_PICKER,
		USER_RATINGS
	}

	/**
	 * A null type (a screen without page views) is ignored.
	 */
	public static void logPageView(PageViewType pageViewType) {
		if (pageViewType != null) {
			Log.d(TAG, "Page view: " + pageViewType.name());
		}
	}
}
