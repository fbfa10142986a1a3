package com.dorrenia.wishlocal.util;

import android.graphics.Typeface;

/**
 * The typefaces of the app's themed text views. They use the system sans-serif family, one
 * shared instance per style.
 */
public class FontUtil {
	private static final String FONT_FAMILY = "sans-serif";

	private static final Typeface[] sTypefaces = new Typeface[4];

	/**
	 * style is Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC; any other value counts as NORMAL.
	 */
	public static Typeface getTypefaceForStyle(int style) {
		if (style < Typeface.NORMAL || style > Typeface.BOLD_ITALIC) {
			style = Typeface.NORMAL;
		}
		synchronized (sTypefaces) {
			if (sTypefaces[style] == null) {
				sTypefaces[style] = Typeface.create(FONT_FAMILY, style);
			}
			return sTypefaces[style];
		}
	}
}
