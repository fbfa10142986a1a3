/*
 * Checks three helpers used across the app: ViewUtil's trimmed read of an EditText, JsonUtil's
 * array parsing and null handling, and PreferenceUtil's get and set for strings, ints, booleans
 * and JSON objects. Each test works on new objects or on keys only it uses, so none needs a
 * signed-in user.
 */
package com.dorrenia.wishlocal.util;

import android.widget.EditText;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.api.model.WishTag;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilRulesTest extends AppTestCase {
	/**
	 * Every form's required-field check: an empty or blank field has no value, others are trimmed.
	 */
	@Test
	public void emptyOrBlankFieldHasNoValue() {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		// A new EditText holds no text, which reads as null just like a blank one.
		assertNull(ViewUtil.extractEditTextValue(field));
		field.setText("   ");
		assertNull(ViewUtil.extractEditTextValue(field));
		field.setText(" Lamp ");
		assertEquals("Lamp", ViewUtil.extractEditTextValue(field));
	}

	/**
	 * A list from the server keeps the elements its parser accepts and skips the others.
	 */
	@Test
	public void arrayParsingSkipsRejectedElements() throws Exception {
		// Four elements: two valid tags, one without tag_id and a bare number. The parser must
		// skip the middle two, leaving t1 then t2 in order.
		JSONObject data = new JSONObject("{\"tags\":[{\"tag_id\":\"t1\",\"name\":\"Books\"},{\"name\":\"no id\"},7,{\"tag_id\":\"t2\",\"name\":\"Bikes\"}]}");
		ArrayList<WishTag> tags = JsonUtil.parseArray(data, "tags", new JsonUtil.DataParser<WishTag, JSONObject>() {
			@Override
			public WishTag parseData(JSONObject object) throws JSONException {
				return new WishTag(object);
			}
		});
		assertEquals(2, tags.size());
		assertEquals("t2", tags.get(1).getTagId());
		// A key present with JSON null counts as having no value, and optString gives null rather
		// than the text "null".
		assertFalse(JsonUtil.hasValue(new JSONObject("{\"a\":null}"), "a"));
		assertNull(JsonUtil.optString(new JSONObject("{\"a\":null}"), "a"));
	}

	/**
	 * Preferences give their defaults until set, and the stored values after.
	 */
	@Test
	public void preferencesRoundTripWithDefaults() throws Exception {
		// Keys used only by this test, so a value stored by another test cannot make a default
		// look set.
		assertNull(PreferenceUtil.getString("UtilRulesTestKey"));
		// Integer.MIN_VALUE as the default shows that getInt returns the caller's default for a
		// missing key, not 0.
		assertEquals(Integer.MIN_VALUE, PreferenceUtil.getInt("UtilRulesTestInt", Integer.MIN_VALUE));
		assertFalse(PreferenceUtil.getBoolean("UtilRulesTestBool"));
		assertNull(PreferenceUtil.getInsecureJSONObject("UtilRulesTestJson"));

		PreferenceUtil.setString("UtilRulesTestKey", "v");
		PreferenceUtil.setInt("UtilRulesTestInt", 3);
		PreferenceUtil.setBoolean("UtilRulesTestBool", true);
		// The JSON object comes back as an object, read here by its url key.
		PreferenceUtil.setInsecureJSONObject("UtilRulesTestJson", new JSONObject("{\"url\":\"u\"}"));
		assertEquals("v", PreferenceUtil.getString("UtilRulesTestKey"));
		assertEquals(3, PreferenceUtil.getInt("UtilRulesTestInt", 0));
		assertTrue(PreferenceUtil.getBoolean("UtilRulesTestBool"));
		assertEquals("u", PreferenceUtil.getInsecureJSONObject("UtilRulesTestJson").getString("url"));
	}
}
