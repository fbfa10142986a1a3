package com.dorrenia.wishlocal.util;

import android.util.TypedValue;

import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * Unit conversions.
 */
public class ValueUtil {

	/**
	 * Pixels for a length in dp at the screen's density, for example 300dp at density 3 gives
	 * 900.
	 */
	public static float convertDpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				WishLocalApplication.getInstance().getResources().getDisplayMetrics());
	}
}
