package com.dorrenia.wishlocal.util;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * Size and orientation of the screen, in pixels, from the application's resources.
 */
public class DisplayUtil {

	private static DisplayMetrics getDisplayMetrics() {
		return WishLocalApplication.getInstance().getResources().getDisplayMetrics();
	}

	public static int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	/**
	 * x is the width and y the height.
	 */
	public static Point getDisplaySize() {
		return new Point(getDisplayWidth(), getDisplayHeight());
	}

	public static boolean isLandscape() {
		return WishLocalApplication.getInstance().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}
}
