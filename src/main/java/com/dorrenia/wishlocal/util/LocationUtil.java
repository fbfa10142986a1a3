/*
 * Turns country codes, geocoder addresses and distances in meters into display text, and supplies
 * fallback locations. The distance helpers pick miles or kilometers through shouldUseMiles, then
 * fill localized string resources fetched from the application singleton. The fuzzy variant
 * truncates whole units, while getDistanceText rounds up. getDefaultLocation builds a WishLocation
 * from a static table of per-code coordinates, falling back to "US" for any code not in the table.
 * The table is built on first use and then kept for the life of the process.
 */
package com.dorrenia.wishlocal.util;

import android.location.Address;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.google.android.gms.maps.model.LatLng;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static helpers; the one piece of shared state is the lazily built coordinate table.
 */
public class LocationUtil {
	/**
	 * Null until getDefaultLocationMap first runs, then filled once and never cleared. Keys are
	 * stored in upper case exactly as inserted, so lookups against it are case-sensitive.
	 */
	private static HashMap<String, LatLng> sDefaultLocationMap;


	/**
	 * Returns true only for "us" or "gb" in any letter case, after surrounding whitespace is
	 * removed. For example " Gb " gives true, while null, "" and "USA" give false, so every other
	 * input falls through to kilometers.
	 */
	public static boolean shouldUseMiles(String countryCode) {
		boolean useMiles = false;
		if (countryCode != null) {
			// Trimming first keeps padded input such as "US " from falling through to kilometers.
			countryCode = countryCode.trim();
			if (countryCode.equalsIgnoreCase("us") || countryCode.equalsIgnoreCase("gb")) {
				useMiles = true;
			}
		}
		return useMiles;
	}

	/**
	 * Returns the first address line unchanged; Android's Address gives null here when the address
	 * has no lines, so callers must handle a null name.
	 */
	public static String getDisplayNameForAddress(Address address) {
		return address.getAddressLine(0);
	}

	/**
	 * Builds a coarse place name, never a street-level one. For a "US" code it tries "locality,
	 * admin area", then "locality, country", then "admin area, country", then the country name
	 * alone. For any other code it tries "locality, country", then the country alone. It returns
	 * null when no branch matches, which outside the US happens whenever the country name is null.
	 */
	public static String getVagueNameForAddress(Address address) {
		String addressName = null;
		// The country code is compared ignoring case, and a null code takes the non-US branch
		// rather than throwing.
		if (address.getCountryCode() != null && address.getCountryCode().equalsIgnoreCase("US")) {
			// Each branch requires both of its parts to be non-null, so a name never contains the
			// text "null". For example, a locality with no admin area moves on to the
			// locality-and-country form.
			if (address.getLocality() != null && address.getAdminArea() != null) {
				addressName = address.getLocality() + ", " + address.getAdminArea();
			} else if (address.getLocality() != null && address.getCountryName() != null) {
				addressName = address.getLocality() + ", " + address.getCountryName();
			} else if (address.getAdminArea() != null && address.getCountryName() != null) {
				addressName = address.getAdminArea() + ", " + address.getCountryName();
			} else if (address.getCountryName() != null) {
				addressName = address.getCountryName();
			}
		} else {
			if (address.getLocality() != null && address.getCountryName() != null) {
				addressName = address.getLocality() + ", " + address.getCountryName();
			} else if (address.getCountryName() != null) {
				addressName = address.getCountryName();
			}
		}
		return addressName;
	}

	/**
	 * Formats to four decimal places with rounding, for example (38.123456, -97.5) becomes
	 * "38.1235, -97.5000". No locale is passed, so the default locale picks the decimal separator.
	 */
	public static String getLocationDefaultDisplayName(LatLng location) {
		return String.format("%1$.4f, %2$.4f", location.latitude, location.longitude);
	}

	/**
	 * Looks the code up exactly as given, so a null, unknown or lower-case code such as "fr" is
	 * replaced by "US". The result carries the replacement code, not the caller's.
	 */
	public static WishLocation getDefaultLocation(String countryCode) {
		HashMap<String, LatLng> defaultLocationMap = getDefaultLocationMap();
		// The map is a HashMap, so containsKey(null) is simply false and a null code takes the
		// "US" path without an exception.
		countryCode = defaultLocationMap.containsKey(countryCode) ? countryCode : "US";

		LatLng defaultLocation = defaultLocationMap.get(countryCode);

		// Starts from the code itself, so if building the display name throws, the returned
		// location is still named by its code.
		String defaultLocationName = countryCode;
		// Catches every Throwable so that naming can never make the default-location lookup fail;
		// the code stays as the name.
		try {
			// An empty language with the code as region makes getDisplayCountry return the country
			// name in the device's default language.
			Locale countryLocale = new Locale("", countryCode);
			defaultLocationName = countryLocale.getDisplayCountry();
		} catch (Throwable t) {
		}

		// The same display name is passed for the first two arguments, with the two following ones
		// left null.
		return new WishLocation(defaultLocationName, defaultLocationName, null, null, countryCode,
		                        defaultLocation.latitude, defaultLocation.longitude);
	}

	/**
	 * Passes shortFormat as false, so any distance under one unit becomes the fixed "less than 1"
	 * string instead of a decimal.
	 */
	public static String getFuzzyDistance(double meters, String countryCode) {
		return getFuzzyDistance(meters, countryCode, false);
	}

	/**
	 * Picks miles or kilometers from the country code. At one unit or more it truncates to a whole
	 * number grouped by the default-locale NumberFormat. Below one unit it shows one decimal when
	 * shortFormat is set, otherwise the fixed "less than 1" string. For example, 2500 m in
	 * kilometers is 2.5 and shows "2", while 400 m shows "0.4" in short format.
	 */
	public static String getFuzzyDistance(double meters, String countryCode, boolean shortFormat) {
		String fuzzyDistance;
		if (shouldUseMiles(countryCode)) {
			// Multiplies by 0.000621371 miles per meter. For example, 5000 m becomes 3.106855 mi
			// and shows "3".
			double miles = meters * 0.000621371;
			if (miles >= 1) {
				// The int cast truncates toward zero, so 1.99 mi shows "1". This differs from
				// getDistanceText, which rounds the same distance up to "2".
				String formattedDist = NumberFormat.getInstance().format((int) miles);
				fuzzyDistance = WishLocalApplication.getInstance().getString(R.string.mi_away, formattedDist);
			} else if (shortFormat) {
				// One decimal with rounding in the default locale. For example, 400 m is 0.2485 mi
				// and shows "0.2"; this path only runs for values below 1.
				String formattedDist = String.format("%.1f", miles);
				fuzzyDistance = WishLocalApplication.getInstance().getString(R.string.mi_away, formattedDist);
			} else {
				fuzzyDistance = WishLocalApplication.getInstance().getString(R.string.less_than_1_mi_away);
			}
		} else {
			// Divides by 1000 to get kilometers. For example, 999 m is 0.999 km, which stays below
			// 1 and takes a sub-unit branch.
			double km = meters / 1000.0;
			if (km >= 1) {
				// Truncates the same way as the miles branch, so 1999 m (1.999 km) shows "1".
				String formattedDist = NumberFormat.getInstance().format((int) km);
				fuzzyDistance = WishLocalApplication.getInstance().getString(R.string.km_away, formattedDist);
			} else if (shortFormat) {
				// For example, 350 m is 0.35 km and rounds to "0.4" here.
				String formattedDist = String.format("%.1f", km);
				fuzzyDistance = WishLocalApplication.getInstance().getString(R.string.km_away, formattedDist);
			} else {
				fuzzyDistance = WishLocalApplication.getInstance().getString(R.string.less_than_1_km_away);
			}
		}
		return fuzzyDistance;
	}

	/**
	 * Always shows a whole number, rounded up, and fills the *_away_from strings rather than the
	 * *_away strings used by getFuzzyDistance. Units come from shouldUseMiles, as in
	 * getFuzzyDistance.
	 */
	public static String getDistanceText(double meters, String countryCode) {
		String distanceText;
		if (shouldUseMiles(countryCode)) {
			double miles = meters * 0.000621371;
			// An exact zero is raised to one unit so the text reads "1" rather than "0". Small
			// positive values already reach 1 through the ceiling below.
			miles = miles == 0 ? 1 : miles;
			// Rounds up rather than truncating, so any part of a unit counts as a whole one. For
			// example, 1610 m is 1.0004 mi and shows as "2", and 1 m shows as "1".
			String formattedDist = NumberFormat.getInstance().format((int) Math.ceil(miles));
			distanceText = WishLocalApplication.getInstance().getString(R.string.mi_away_from, formattedDist);
		} else {
			double km = meters / 1000.0;
			// Same zero rule as for miles: 0 m shows "1", 1 m (0.001 km) also shows "1", and 1200
			// m (1.2 km) shows "2".
			km = km == 0 ? 1 : km;
			String formattedDist = NumberFormat.getInstance().format((int) Math.ceil(km));
			distanceText = WishLocalApplication.getInstance().getString(R.string.km_away_from, formattedDist);
		}
		return distanceText;
	}

	/**
	 * Builds the table on the first call and returns the same instance on every later call. Keys
	 * are upper-case two-letter codes, so callers must pass upper-case codes to get a match, and
	 * each value is latitude first, then longitude.
	 */
	private static HashMap<String, LatLng> getDefaultLocationMap() {
		// The null check is the only guard, so the put calls below run a single time in a
		// single-threaded process. Later calls skip straight to the return.
		if (sDefaultLocationMap == null) {
			sDefaultLocationMap = new HashMap<String, LatLng>();
			sDefaultLocationMap.put("AD", new LatLng(42.5000, 1.5000));
			sDefaultLocationMap.put("AE", new LatLng(24.0000, 54.0000));
			sDefaultLocationMap.put("AF", new LatLng(33.0000, 65.0000));
			sDefaultLocationMap.put("AG", new LatLng(17.0500, -61.8000));
			sDefaultLocationMap.put("AI", new LatLng(18.2500, -63.1667));
			sDefaultLocationMap.put("AL", new LatLng(41.0000, 20.0000));
			sDefaultLocationMap.put("AM", new LatLng(40.0000, 45.0000));
			sDefaultLocationMap.put("AN", new LatLng(12.2500, -68.7500));
			sDefaultLocationMap.put("AO", new LatLng(-12.5000, 18.5000));
			sDefaultLocationMap.put("AP", new LatLng(35.0000, 105.0000));
			// A latitude of -90 is the pole itself, where every longitude names the same point, so
			// its longitude of 0 has no effect on position.
			sDefaultLocationMap.put("AQ", new LatLng(-90.0000, 0.0000));
			sDefaultLocationMap.put("AR", new LatLng(-34.0000, -64.0000));
			sDefaultLocationMap.put("AS", new LatLng(-14.3333, -170.0000));
			sDefaultLocationMap.put("AT", new LatLng(47.3333, 13.3333));
			sDefaultLocationMap.put("AU", new LatLng(-27.0000, 133.0000));
			sDefaultLocationMap.put("AW", new LatLng(12.5000, -69.9667));
			sDefaultLocationMap.put("AZ", new LatLng(40.5000, 47.5000));
			sDefaultLocationMap.put("BA", new LatLng(44.0000, 18.0000));
			sDefaultLocationMap.put("BB", new LatLng(13.1667, -59.5333));
			sDefaultLocationMap.put("BD", new LatLng(24.0000, 90.0000));
			sDefaultLocationMap.put("BE", new LatLng(50.8333, 4.0000));
			sDefaultLocationMap.put("BF", new LatLng(13.0000, -2.0000));
			sDefaultLocationMap.put("BG", new LatLng(43.0000, 25.0000));
			sDefaultLocationMap.put("BH", new LatLng(26.0000, 50.5500));
			sDefaultLocationMap.put("BI", new LatLng(-3.5000, 30.0000));
			sDefaultLocationMap.put("BJ", new LatLng(9.5000, 2.2500));
			sDefaultLocationMap.put("BM", new LatLng(32.3333, -64.7500));
			sDefaultLocationMap.put("BN", new LatLng(4.5000, 114.6667));
			sDefaultLocationMap.put("BO", new LatLng(-17.0000, -65.0000));
			sDefaultLocationMap.put("BR", new LatLng(-10.0000, -55.0000));
			sDefaultLocationMap.put("BS", new LatLng(24.2500, -76.0000));
			sDefaultLocationMap.put("BT", new LatLng(27.5000, 90.5000));
			sDefaultLocationMap.put("BV", new LatLng(-54.4333, 3.4000));
			sDefaultLocationMap.put("BW", new LatLng(-22.0000, 24.0000));
			sDefaultLocationMap.put("BY", new LatLng(53.0000, 28.0000));
			sDefaultLocationMap.put("BZ", new LatLng(17.2500, -88.7500));
			sDefaultLocationMap.put("CA", new LatLng(60.0000, -95.0000));
			sDefaultLocationMap.put("CC", new LatLng(-12.5000, 96.8333));
			sDefaultLocationMap.put("CD", new LatLng(0.0000, 25.0000));
			sDefaultLocationMap.put("CF", new LatLng(7.0000, 21.0000));
			sDefaultLocationMap.put("CG", new LatLng(-1.0000, 15.0000));
			sDefaultLocationMap.put("CH", new LatLng(47.0000, 8.0000));
			sDefaultLocationMap.put("CI", new LatLng(8.0000, -5.0000));
			sDefaultLocationMap.put("CK", new LatLng(-21.2333, -159.7667));
			sDefaultLocationMap.put("CL", new LatLng(-30.0000, -71.0000));
			sDefaultLocationMap.put("CM", new LatLng(6.0000, 12.0000));
			sDefaultLocationMap.put("CN", new LatLng(35.0000, 105.0000));
			sDefaultLocationMap.put("CO", new LatLng(4.0000, -72.0000));
			sDefaultLocationMap.put("CR", new LatLng(10.0000, -84.0000));
			sDefaultLocationMap.put("CU", new LatLng(21.5000, -80.0000));
			sDefaultLocationMap.put("CV", new LatLng(16.0000, -24.0000));
			sDefaultLocationMap.put("CX", new LatLng(-10.5000, 105.6667));
			sDefaultLocationMap.put("CY", new LatLng(35.0000, 33.0000));
			sDefaultLocationMap.put("CZ", new LatLng(49.7500, 15.5000));
			sDefaultLocationMap.put("DE", new LatLng(51.0000, 9.0000));
			sDefaultLocationMap.put("DJ", new LatLng(11.5000, 43.0000));
			sDefaultLocationMap.put("DK", new LatLng(56.0000, 10.0000));
			sDefaultLocationMap.put("DM", new LatLng(15.4167, -61.3333));
			sDefaultLocationMap.put("DO", new LatLng(19.0000, -70.6667));
			sDefaultLocationMap.put("DZ", new LatLng(28.0000, 3.0000));
			sDefaultLocationMap.put("EC", new LatLng(-2.0000, -77.5000));
			sDefaultLocationMap.put("EE", new LatLng(59.0000, 26.0000));
			sDefaultLocationMap.put("EG", new LatLng(27.0000, 30.0000));
			sDefaultLocationMap.put("EH", new LatLng(24.5000, -13.0000));
			sDefaultLocationMap.put("ER", new LatLng(15.0000, 39.0000));
			sDefaultLocationMap.put("ES", new LatLng(40.0000, -4.0000));
			sDefaultLocationMap.put("ET", new LatLng(8.0000, 38.0000));
			sDefaultLocationMap.put("EU", new LatLng(47.0000, 8.0000));
			sDefaultLocationMap.put("FI", new LatLng(64.0000, 26.0000));
			sDefaultLocationMap.put("FJ", new LatLng(-18.0000, 175.0000));
			sDefaultLocationMap.put("FK", new LatLng(-51.7500, -59.0000));
			sDefaultLocationMap.put("FM", new LatLng(6.9167, 158.2500));
			sDefaultLocationMap.put("FO", new LatLng(62.0000, -7.0000));
			sDefaultLocationMap.put("FR", new LatLng(46.0000, 2.0000));
			sDefaultLocationMap.put("GA", new LatLng(-1.0000, 11.7500));
			sDefaultLocationMap.put("GB", new LatLng(54.0000, -2.0000));
			sDefaultLocationMap.put("GD", new LatLng(12.1167, -61.6667));
			sDefaultLocationMap.put("GE", new LatLng(42.0000, 43.5000));
			sDefaultLocationMap.put("GF", new LatLng(4.0000, -53.0000));
			sDefaultLocationMap.put("GH", new LatLng(8.0000, -2.0000));
			sDefaultLocationMap.put("GI", new LatLng(36.1833, -5.3667));
			sDefaultLocationMap.put("GL", new LatLng(72.0000, -40.0000));
			sDefaultLocationMap.put("GM", new LatLng(13.4667, -16.5667));
			sDefaultLocationMap.put("GN", new LatLng(11.0000, -10.0000));
			sDefaultLocationMap.put("GP", new LatLng(16.2500, -61.5833));
			sDefaultLocationMap.put("GQ", new LatLng(2.0000, 10.0000));
			sDefaultLocationMap.put("GR", new LatLng(39.0000, 22.0000));
			sDefaultLocationMap.put("GS", new LatLng(-54.5000, -37.0000));
			sDefaultLocationMap.put("GT", new LatLng(15.5000, -90.2500));
			sDefaultLocationMap.put("GU", new LatLng(13.4667, 144.7833));
			sDefaultLocationMap.put("GW", new LatLng(12.0000, -15.0000));
			sDefaultLocationMap.put("GY", new LatLng(5.0000, -59.0000));
			sDefaultLocationMap.put("HK", new LatLng(22.2500, 114.1667));
			sDefaultLocationMap.put("HM", new LatLng(-53.1000, 72.5167));
			sDefaultLocationMap.put("HN", new LatLng(15.0000, -86.5000));
			sDefaultLocationMap.put("HR", new LatLng(45.1667, 15.5000));
			sDefaultLocationMap.put("HT", new LatLng(19.0000, -72.4167));
			sDefaultLocationMap.put("HU", new LatLng(47.0000, 20.0000));
			sDefaultLocationMap.put("ID", new LatLng(-5.0000, 120.0000));
			sDefaultLocationMap.put("IE", new LatLng(53.0000, -8.0000));
			sDefaultLocationMap.put("IL", new LatLng(31.5000, 34.7500));
			sDefaultLocationMap.put("IN", new LatLng(20.0000, 77.0000));
			sDefaultLocationMap.put("IO", new LatLng(-6.0000, 71.5000));
			sDefaultLocationMap.put("IQ", new LatLng(33.0000, 44.0000));
			sDefaultLocationMap.put("IR", new LatLng(32.0000, 53.0000));
			sDefaultLocationMap.put("IS", new LatLng(65.0000, -18.0000));
			sDefaultLocationMap.put("IT", new LatLng(42.8333, 12.8333));
			sDefaultLocationMap.put("JM", new LatLng(18.2500, -77.5000));
			sDefaultLocationMap.put("JO", new LatLng(31.0000, 36.0000));
			sDefaultLocationMap.put("JP", new LatLng(36.0000, 138.0000));
			sDefaultLocationMap.put("KE", new LatLng(1.0000, 38.0000));
			sDefaultLocationMap.put("KG", new LatLng(41.0000, 75.0000));
			sDefaultLocationMap.put("KH", new LatLng(13.0000, 105.0000));
			sDefaultLocationMap.put("KI", new LatLng(1.4167, 173.0000));
			sDefaultLocationMap.put("KM", new LatLng(-12.1667, 44.2500));
			sDefaultLocationMap.put("KN", new LatLng(17.3333, -62.7500));
			sDefaultLocationMap.put("KP", new LatLng(40.0000, 127.0000));
			sDefaultLocationMap.put("KR", new LatLng(37.0000, 127.5000));
			sDefaultLocationMap.put("KW", new LatLng(29.3375, 47.6581));
			sDefaultLocationMap.put("KY", new LatLng(19.5000, -80.5000));
			sDefaultLocationMap.put("KZ", new LatLng(48.0000, 68.0000));
			sDefaultLocationMap.put("LA", new LatLng(18.0000, 105.0000));
			sDefaultLocationMap.put("LB", new LatLng(33.8333, 35.8333));
			sDefaultLocationMap.put("LC", new LatLng(13.8833, -61.1333));
			sDefaultLocationMap.put("LI", new LatLng(47.1667, 9.5333));
			sDefaultLocationMap.put("LK", new LatLng(7.0000, 81.0000));
			sDefaultLocationMap.put("LR", new LatLng(6.5000, -9.5000));
			sDefaultLocationMap.put("LS", new LatLng(-29.5000, 28.5000));
			sDefaultLocationMap.put("LT", new LatLng(56.0000, 24.0000));
			sDefaultLocationMap.put("LU", new LatLng(49.7500, 6.1667));
			sDefaultLocationMap.put("LV", new LatLng(57.0000, 25.0000));
			sDefaultLocationMap.put("LY", new LatLng(25.0000, 17.0000));
			sDefaultLocationMap.put("MA", new LatLng(32.0000, -5.0000));
			sDefaultLocationMap.put("MC", new LatLng(43.7333, 7.4000));
			sDefaultLocationMap.put("MD", new LatLng(47.0000, 29.0000));
			sDefaultLocationMap.put("ME", new LatLng(42.0000, 19.0000));
			sDefaultLocationMap.put("MG", new LatLng(-20.0000, 47.0000));
			sDefaultLocationMap.put("MH", new LatLng(9.0000, 168.0000));
			sDefaultLocationMap.put("MK", new LatLng(41.8333, 22.0000));
			sDefaultLocationMap.put("ML", new LatLng(17.0000, -4.0000));
			sDefaultLocationMap.put("MM", new LatLng(22.0000, 98.0000));
			sDefaultLocationMap.put("MN", new LatLng(46.0000, 105.0000));
			sDefaultLocationMap.put("MO", new LatLng(22.1667, 113.5500));
			sDefaultLocationMap.put("MP", new LatLng(15.2000, 145.7500));
			sDefaultLocationMap.put("MQ", new LatLng(14.6667, -61.0000));
			sDefaultLocationMap.put("MR", new LatLng(20.0000, -12.0000));
			sDefaultLocationMap.put("MS", new LatLng(16.7500, -62.2000));
			sDefaultLocationMap.put("MT", new LatLng(35.8333, 14.5833));
			sDefaultLocationMap.put("MU", new LatLng(-20.2833, 57.5500));
			sDefaultLocationMap.put("MV", new LatLng(3.2500, 73.0000));
			sDefaultLocationMap.put("MW", new LatLng(-13.5000, 34.0000));
			sDefaultLocationMap.put("MX", new LatLng(23.0000, -102.0000));
			sDefaultLocationMap.put("MY", new LatLng(2.5000, 112.5000));
			sDefaultLocationMap.put("MZ", new LatLng(-18.2500, 35.0000));
			sDefaultLocationMap.put("NA", new LatLng(-22.0000, 17.0000));
			sDefaultLocationMap.put("NC", new LatLng(-21.5000, 165.5000));
			sDefaultLocationMap.put("NE", new LatLng(16.0000, 8.0000));
			sDefaultLocationMap.put("NF", new LatLng(-29.0333, 167.9500));
			sDefaultLocationMap.put("NG", new LatLng(10.0000, 8.0000));
			sDefaultLocationMap.put("NI", new LatLng(13.0000, -85.0000));
			sDefaultLocationMap.put("NL", new LatLng(52.5000, 5.7500));
			sDefaultLocationMap.put("NO", new LatLng(62.0000, 10.0000));
			sDefaultLocationMap.put("NP", new LatLng(28.0000, 84.0000));
			sDefaultLocationMap.put("NR", new LatLng(-0.5333, 166.9167));
			sDefaultLocationMap.put("NU", new LatLng(-19.0333, -169.8667));
			sDefaultLocationMap.put("NZ", new LatLng(-41.0000, 174.0000));
			sDefaultLocationMap.put("OM", new LatLng(21.0000, 57.0000));
			sDefaultLocationMap.put("PA", new LatLng(9.0000, -80.0000));
			sDefaultLocationMap.put("PE", new LatLng(-10.0000, -76.0000));
			sDefaultLocationMap.put("PF", new LatLng(-15.0000, -140.0000));
			sDefaultLocationMap.put("PG", new LatLng(-6.0000, 147.0000));
			sDefaultLocationMap.put("PH", new LatLng(13.0000, 122.0000));
			sDefaultLocationMap.put("PK", new LatLng(30.0000, 70.0000));
			sDefaultLocationMap.put("PL", new LatLng(52.0000, 20.0000));
			sDefaultLocationMap.put("PM", new LatLng(46.8333, -56.3333));
			sDefaultLocationMap.put("PR", new LatLng(18.2500, -66.5000));
			sDefaultLocationMap.put("PS", new LatLng(32.0000, 35.2500));
			sDefaultLocationMap.put("PT", new LatLng(39.5000, -8.0000));
			sDefaultLocationMap.put("PW", new LatLng(7.5000, 134.5000));
			sDefaultLocationMap.put("PY", new LatLng(-23.0000, -58.0000));
			sDefaultLocationMap.put("QA", new LatLng(25.5000, 51.2500));
			sDefaultLocationMap.put("RE", new LatLng(-21.1000, 55.6000));
			sDefaultLocationMap.put("RO", new LatLng(46.0000, 25.0000));
			sDefaultLocationMap.put("RS", new LatLng(44.0000, 21.0000));
			sDefaultLocationMap.put("RU", new LatLng(60.0000, 100.0000));
			sDefaultLocationMap.put("RW", new LatLng(-2.0000, 30.0000));
			sDefaultLocationMap.put("SA", new LatLng(25.0000, 45.0000));
			sDefaultLocationMap.put("SB", new LatLng(-8.0000, 159.0000));
			sDefaultLocationMap.put("SC", new LatLng(-4.5833, 55.6667));
			sDefaultLocationMap.put("SD", new LatLng(15.0000, 30.0000));
			sDefaultLocationMap.put("SE", new LatLng(62.0000, 15.0000));
			sDefaultLocationMap.put("SG", new LatLng(1.3667, 103.8000));
			sDefaultLocationMap.put("SH", new LatLng(-15.9333, -5.7000));
			sDefaultLocationMap.put("SI", new LatLng(46.0000, 15.0000));
			sDefaultLocationMap.put("SJ", new LatLng(78.0000, 20.0000));
			sDefaultLocationMap.put("SK", new LatLng(48.6667, 19.5000));
			sDefaultLocationMap.put("SL", new LatLng(8.5000, -11.5000));
			sDefaultLocationMap.put("SM", new LatLng(43.7667, 12.4167));
			sDefaultLocationMap.put("SN", new LatLng(14.0000, -14.0000));
			sDefaultLocationMap.put("SO", new LatLng(10.0000, 49.0000));
			sDefaultLocationMap.put("SR", new LatLng(4.0000, -56.0000));
			sDefaultLocationMap.put("ST", new LatLng(1.0000, 7.0000));
			sDefaultLocationMap.put("SV", new LatLng(13.8333, -88.9167));
			sDefaultLocationMap.put("SY", new LatLng(35.0000, 38.0000));
			sDefaultLocationMap.put("SZ", new LatLng(-26.5000, 31.5000));
			sDefaultLocationMap.put("TC", new LatLng(21.7500, -71.5833));
			sDefaultLocationMap.put("TD", new LatLng(15.0000, 19.0000));
			sDefaultLocationMap.put("TF", new LatLng(-43.0000, 67.0000));
			sDefaultLocationMap.put("TG", new LatLng(8.0000, 1.1667));
			sDefaultLocationMap.put("TH", new LatLng(15.0000, 100.0000));
			sDefaultLocationMap.put("TJ", new LatLng(39.0000, 71.0000));
			sDefaultLocationMap.put("TK", new LatLng(-9.0000, -172.0000));
			sDefaultLocationMap.put("TM", new LatLng(40.0000, 60.0000));
			sDefaultLocationMap.put("TN", new LatLng(34.0000, 9.0000));
			sDefaultLocationMap.put("TO", new LatLng(-20.0000, -175.0000));
			sDefaultLocationMap.put("TR", new LatLng(39.0000, 35.0000));
			sDefaultLocationMap.put("TT", new LatLng(11.0000, -61.0000));
			sDefaultLocationMap.put("TV", new LatLng(-8.0000, 178.0000));
			sDefaultLocationMap.put("TW", new LatLng(23.5000, 121.0000));
			sDefaultLocationMap.put("TZ", new LatLng(-6.0000, 35.0000));
			sDefaultLocationMap.put("UA", new LatLng(49.0000, 32.0000));
			sDefaultLocationMap.put("UG", new LatLng(1.0000, 32.0000));
			sDefaultLocationMap.put("UM", new LatLng(19.2833, 166.6000));
			// getDefaultLocation falls back to this key and reads its coordinates without a null
			// check. Removing or renaming this entry would make every unmatched code fail with a
			// NullPointerException.
			sDefaultLocationMap.put("US", new LatLng(38.0000, -97.0000));
			sDefaultLocationMap.put("UY", new LatLng(-33.0000, -56.0000));
			sDefaultLocationMap.put("UZ", new LatLng(41.0000, 64.0000));
			sDefaultLocationMap.put("VA", new LatLng(41.9000, 12.4500));
			sDefaultLocationMap.put("VC", new LatLng(13.2500, -61.2000));
			sDefaultLocationMap.put("VE", new LatLng(8.0000, -66.0000));
			sDefaultLocationMap.put("VG", new LatLng(18.5000, -64.5000));
			sDefaultLocationMap.put("VI", new LatLng(18.3333, -64.8333));
			sDefaultLocationMap.put("VN", new LatLng(16.0000, 106.0000));
			sDefaultLocationMap.put("VU", new LatLng(-16.0000, 167.0000));
			sDefaultLocationMap.put("WF", new LatLng(-13.3000, -176.2000));
			sDefaultLocationMap.put("WS", new LatLng(-13.5833, -172.3333));
			sDefaultLocationMap.put("YE", new LatLng(15.0000, 48.0000));
			sDefaultLocationMap.put("YT", new LatLng(-12.8333, 45.1667));
			sDefaultLocationMap.put("ZA", new LatLng(-29.0000, 24.0000));
			sDefaultLocationMap.put("ZM", new LatLng(-15.0000, 30.0000));
			sDefaultLocationMap.put("ZW", new LatLng(-20.0000, 30.0000));
		}
		// Returns the shared map itself, so any change a caller makes to it would be seen by every
		// later lookup; getDefaultLocation only reads from it.
		return sDefaultLocationMap;
	}
}
