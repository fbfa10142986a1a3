/*
 * Builds WishProduct and WishMessage objects from JSON literals and checks the parsing rules:
 * required keys throw, optional keys fall back, and message types map with a Text fallback. A
 * product put into an Intent and sent through a Parcel must read back with the same fields. The
 * product helper keeps one valid base object and lets each test append keys to it.
 */
package com.dorrenia.wishlocal.api.model;

import android.content.Intent;
import android.os.Parcel;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.util.IntentUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ModelsTest extends AppTestCase {
	private static final String USER = "{\"user_id\":\"u1\",\"first_name\":\"Ann\"}";
	private static final String LOCATION = "{\"latitude\":37.77,\"longitude\":-122.42,\"city\":\"San Francisco\",\"state\":\"CA\"}";

	/**
	 * extra is pasted in just before the closing brace, so it must be empty or begin with a comma.
	 * The base carries price, location and seller, which the required-key check below shows a
	 * product cannot lack.
	 */
	private static WishProduct product(String extra) throws JSONException {
		return new WishProduct(new JSONObject("{\"product_id\":\"p1\",\"name\":\"Lamp\",\"price\":{\"value\":19.5,\"currency_code\":\"USD\"},"
				+ "\"location\":" + LOCATION + ",\"seller\":" + USER + extra + "}"));
	}

	/**
	 * Screens hand products to each other in intents, and the receiving screen reads the same item.
	 */
	@Test
	public void productSurvivesAnIntentParcel() throws Exception {
		WishProduct product = product(",\"images\":[{\"url\":\"https://h/i.jpg\",\"small_url\":\"https://h/s.jpg\"}],\"is_saved\":true");
		Intent intent = new Intent();
		intent.putExtra("ExtraProduct", product);
		Parcel parcel = Parcel.obtain();
		// Writing the whole Intent out and rebuilding it from the same Parcel, rewound to position
		// 0, sends the product through its Parcelable code. The receiver therefore gets a rebuilt
		// object, not the same instance.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);

		WishProduct copy = (WishProduct) IntentUtil.getParcelableExtra(received, "ExtraProduct");
		assertEquals("p1", copy.getProductId());
		assertEquals("Lamp", copy.getName());
		assertEquals(19.5, copy.getPrice().getValue(), 0);
		// With SMALL the main image gives the small_url value, not url.
		assertEquals("https://h/s.jpg", copy.getMainImage().getUrlString(WishImage.ImageSize.SMALL));
		assertEquals("Ann", copy.getSeller().getFirstName());
		assertTrue(copy.isSaved());
	}

	/**
	 * Optional keys fall back, a required one refuses the object, an unknown message kind reads as
	 * text, and a saved state changed in the app is kept in the model's JSON.
	 */
	@Test
	public void optionalAndRequiredKeysAndMessageKinds() throws Exception {
		WishProduct plain = product("");
		assertTrue(plain.isActive());
		assertFalse(plain.isSold());
		assertNull(plain.getDescription());
		// markSaved must also change the JSON that getJSONObject returns, because a product
		// rebuilt from that JSON reads as saved.
		plain.markSaved(true);
		assertTrue(new WishProduct(plain.getJSONObject()).isSaved());

		try {
			// Only product_id is present: the constructor must throw JSONException rather than
			// leave the missing fields null.
			new WishProduct(new JSONObject("{\"product_id\":\"p1\"}"));
			fail("a product without price, location and seller was accepted");
		} catch (JSONException expected) {
		}

		WishMessage offer = new WishMessage(new JSONObject("{\"message_id\":\"m1\",\"user\":" + USER
				+ ",\"type\":\"offer\",\"offer_value\":{\"value\":10,\"currency_code\":\"USD\"},\"is_counter_offer\":true}"));
		assertEquals(WishMessage.MessageType.Offer, offer.getType());
		assertTrue(offer.isCounterOffer());
		// An offer value of 10 in USD formats as "$10", with no decimal part.
		assertEquals("$10", offer.getOfferValue().toFormattedString());
		// A type the model does not know, here sticker, reads as Text.
		WishMessage unknown = new WishMessage(new JSONObject("{\"message_id\":\"m2\",\"user\":" + USER + ",\"type\":\"sticker\",\"text\":\"hi\"}"));
		assertEquals(WishMessage.MessageType.Text, unknown.getType());
	}
}
