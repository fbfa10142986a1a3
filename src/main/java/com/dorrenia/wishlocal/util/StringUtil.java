package com.dorrenia.wishlocal.util;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Compares dotted version strings part by part as numbers: negative when first is older, zero
	 * when equal, positive when first is newer. Missing parts count as 0 ("1.2" equals "1.2.0"),
	 * and only the leading digits of a part count ("2b" is 2). A null version is older than any
	 * other.
	 */
	public static int compareVersionStrings(String first, String second) {
		if (first == null || second == null) {
			return (first == null ? 0 : 1) - (second == null ? 0 : 1);
		}
		String[] firstParts = first.trim().split("\\.");
		String[] secondParts = second.trim().split("\\.");
		int count = Math.max(firstParts.length, secondParts.length);
		for (int i = 0; i < count; i++) {
			long firstValue = i < firstParts.length ? parseLeadingNumber(firstParts[i]) : 0;
			long secondValue = i < secondParts.length ? parseLeadingNumber(secondParts[i]) : 0;
			if (firstValue != secondValue) {
				return firstValue < secondValue ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parseLeadingNumber(String part) {
		long value = 0;
		for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
			value = value * 10 + (part.charAt(i) - '0');
		}
		return value;
	}
}
