package com.dorrenia.wishlocal.util;

import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * Tells tablets from phones.
 */
public class TabletUtil {
	private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

	/**
	 * True when the screen's smallest width is at least 600dp, in either orientation.
	 */
	public static boolean isTablet() {
		return WishLocalApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp
				>= TABLET_MIN_SMALLEST_WIDTH_DP;
	}
}
