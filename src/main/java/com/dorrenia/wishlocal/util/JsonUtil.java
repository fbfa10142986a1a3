package com.dorrenia.wishlocal.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Static helpers for reading the server's JSON.
 */
public class JsonUtil {

	/**
	 * Turns one array element into a model. S is the element type as org.json holds it, for
	 * example JSONObject, or Object for plain values.
	 */
	public interface DataParser<T, S> {
		public T parseData(S data) throws JSONException;
	}

	/**
	 * True when the key exists and its value is not JSON null.
	 */
	public static boolean hasValue(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key);
	}

	/**
	 * The value as a string, or null when the key is missing or holds JSON null.
	 */
	public static String optString(JSONObject json, String key) {
		if (!hasValue(json, key)) {
			return null;
		}
		return json.optString(key);
	}

	/**
	 * Parses every element of the array under key, in order. An element that the parser rejects
	 * (JSONException) or that has the wrong JSON type is skipped. A missing key or a value that is
	 * not an array throws JSONException.
	 */
	@SuppressWarnings("unchecked")
	public static <T, S> ArrayList<T> parseArray(JSONObject json, String key, DataParser<T, S> parser) throws JSONException {
		JSONArray array = json.getJSONArray(key);
		ArrayList<T> result = new ArrayList<T>(array.length());
		for (int i = 0; i < array.length(); i++) {
			try {
				T item = parser.parseData((S) array.get(i));
				if (item != null) {
					result.add(item);
				}
			} catch (JSONException e) {
				// skip this element
			} catch (ClassCastException e) {
				// skip this element
			}
		}
		return result;
	}
}
