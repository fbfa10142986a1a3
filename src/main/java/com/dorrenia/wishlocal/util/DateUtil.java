package com.dorrenia.wishlocal.util;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dorrenia.wishlocal.application.WishLocalApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text for display, and the ISO form the server takes.
 */
public class DateUtil {
	private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Relative time in the device's language, for example "5 min. ago"; dates over a week old
	 * show as a date. Empty for a null date.
	 */
	public static String getFuzzyDateFromNow(Date date) {
		if (date == null) {
			return "";
		}
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * The date alone, in the device's medium date format.
	 */
	public static String getLocalizedDate(Date date) {
		return DateFormat.getMediumDateFormat(WishLocalApplication.getInstance()).format(date);
	}

	/**
	 * The time alone, following the device's 12 or 24 hour setting.
	 */
	public static String getLocalizedTime(Date date) {
		return DateFormat.getTimeFormat(WishLocalApplication.getInstance()).format(date);
	}

	/**
	 * UTC, for example "2016-03-01T18:30:00Z".
	 */
	public static String isoDateFromDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
