package com.dorrenia.wishlocal.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrenia.wishlocal.application.WishLocalApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Typed access to the app's default SharedPreferences. JSON values are stored as plain
 * (unencrypted) JSON text, hence the "insecure" names.
 */
public class PreferenceUtil {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(WishLocalApplication.getInstance());
	}

	/**
	 * Null when the key is unset.
	 */
	public static String getString(String key) {
		return getString(key, null);
	}

	public static String getString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	/**
	 * A null value removes the key.
	 */
	public static void setString(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			getPreferences().edit().putString(key, value).apply();
		}
	}

	/**
	 * False when the key is unset.
	 */
	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	public static void setInt(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defaultValue) {
		return getPreferences().getLong(key, defaultValue);
	}

	public static void setLong(String key, long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).apply();
	}

	/**
	 * Null when the key is unset or its text is not a JSON object.
	 */
	public static JSONObject getInsecureJSONObject(String key) {
		String value = getString(key);
		if (value != null) {
			try {
				return new JSONObject(value);
			} catch (JSONException e) {
				// unreadable value counts as unset
			}
		}
		return null;
	}

	/**
	 * A null value removes the key.
	 */
	public static void setInsecureJSONObject(String key, JSONObject value) {
		setString(key, value != null ? value.toString() : null);
	}

	/**
	 * Never null: an unset or unreadable value gives an empty list, and elements that are not
	 * objects are left out.
	 */
	public static ArrayList<JSONObject> getJsonObjectArray(String key) {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		String value = getString(key);
		if (value != null) {
			try {
				JSONArray array = new JSONArray(value);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if (object != null) {
						result.add(object);
					}
				}
			} catch (JSONException e) {
				// unreadable value counts as unset
			}
		}
		return result;
	}

	public static void setJsonObjectArray(String key, ArrayList<JSONObject> value) {
		JSONArray array = new JSONArray();
		for (JSONObject object : value) {
			array.put(object);
		}
		setString(key, array.toString());
	}
}
