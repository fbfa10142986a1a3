package com.dorrenia.wishlocal.util;

import android.widget.TextView;

/**
 * Static helpers for reading views.
 */
public class ViewUtil {

	/**
	 * The field's text with surrounding whitespace trimmed, or null when the field is empty or
	 * holds only whitespace.
	 */
	public static String extractEditTextValue(TextView textView) {
		if (textView == null || textView.getText() == null) {
			return null;
		}
		String value = textView.getText().toString().trim();
		return value.length() > 0 ? value : null;
	}
}
