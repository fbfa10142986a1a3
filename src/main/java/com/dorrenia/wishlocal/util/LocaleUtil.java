package com.dorrenia.wishlocal.util;

import java.util.Locale;

/**
 * Checks on the device's language.
 */
public class LocaleUtil {

	public static boolean isJapanese() {
		return "ja".equals(Locale.getDefault().getLanguage());
	}
}
