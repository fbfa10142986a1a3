/*
 * Drives the sell screen end to end under Robolectric: each step clicks a page's next button,
 * checks the prompt dialog through expectError, and feeds activity results back by hand, because
 * the shadowed activity only records the chooser or picker it starts. The first test walks all
 * three pages, then reads the new item back from the feed and the seller's profile. The second
 * switches on the one-step form through the experiment data and presses Done on the keyboard. The
 * third edits an existing item under a German locale. Tests that change global state, the
 * experiment data or the default locale, put it back in a finally block.
 */
package com.dorrenia.wishlocal.activity.product.sell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.activity.picker.StringListPickerActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.api.datacenter.ExperimentDataCenter;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.util.IntentUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static com.dorrenia.wishlocal.activity.product.FeedTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: sell an item through the form, with the missing-field errors it checks; the item then
 * shows in the feed and on the seller's profile.
 */
public class SellProductJobsTest extends AppTestCase {

	@Test
	public void sellFormChecksFieldsAndListsTheItem() throws IOException {
		// The place is made before sign-up and is later handed back as the location picker's
		// result, so the listing and the feed search share it.
		WishLocation place = newPlace();
		WishUser seller = signUp("Vic");
		// An intent with no EXTRA_PRODUCT opens a blank form for a new item, unlike the edit
		// intent in the third test.
		final SellProductActivity sell = launch(SellProductActivity.class, new Intent());

		// Page one: a photo and a name.
		sell.findViewById(R.id.sell_product_fragment_page_one_next_button).performClick();
		// With no photo yet, page one refuses to advance and asks for the upload before it checks
		// the name.
		expectError(sell, R.string.please_upload_one_image);
		final ViewGroup images = (ViewGroup) sell.findViewById(R.id.sell_product_fragment_image_container);
		images.getChildAt(images.getChildCount() - 1).findViewById(R.id.deletable_image_empty_view).performClick();
		// Robolectric records the started chooser instead of running it, so the test delivers the
		// picked file as the result itself.
		Intent chooser = shadowOf(sell).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(sell).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeJpeg())));
		// The image is added asynchronously, so the test polls until the container holds two
		// children before it moves on.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return images.getChildCount() == 2;
			}
		});
		sell.findViewById(R.id.sell_product_fragment_page_one_next_button).performClick();
		// With a photo but no name, the check falls through to the general fill-in-all-fields
		// message.
		expectError(sell, R.string.fill_in_all_fields);
		((EditText) sell.findViewById(R.id.sell_product_fragment_name_text)).setText("Desk Lamp");
		sell.findViewById(R.id.sell_product_fragment_page_one_next_button).performClick();

		// Page two: a price above zero and the place from the location picker.
		sell.findViewById(R.id.sell_product_fragment_page_two_next_button).performClick();
		// An empty price counts as a missing field, while a price of zero fails a separate rule
		// that asks for a valid price.
		expectError(sell, R.string.fill_in_all_fields);
		((EditText) sell.findViewById(R.id.sell_product_fragment_price_text)).setText("0");
		sell.findViewById(R.id.sell_product_fragment_page_two_next_button).performClick();
		expectError(sell, R.string.enter_valid_price);
		((EditText) sell.findViewById(R.id.sell_product_fragment_price_text)).setText("35");
		sell.findViewById(R.id.sell_product_fragment_location_text).performClick();
		Intent picker = shadowOf(sell).getNextStartedActivityForResult().intent;
		assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
		Intent picked = new Intent();
		IntentUtil.putParcelableExtra(picked, LocationPickerActivity.EXTRA_LOCATION, place);
		shadowOf(sell).receiveResult(picker, Activity.RESULT_OK, picked);
		// Waiting for the place's name on the form shows that the picker result was applied.
		waitForText(sell, place.getMostPreciseName());
		sell.findViewById(R.id.sell_product_fragment_page_two_next_button).performClick();

		// Page three: description and category from the string list picker, then submit.
		((EditText) sell.findViewById(R.id.sell_product_fragment_description_text)).setText("Bright, with a spare bulb");
		sell.findViewById(R.id.sell_product_fragment_tag_text).performClick();
		Intent tagRequest = shadowOf(sell).getNextStartedActivityForResult().intent;
		// The tag picker is launched for real from the recorded intent, and its result code and
		// intent are passed back to the sell screen, as a returning picker would do.
		StringListPickerActivity tags = launch(StringListPickerActivity.class, tagRequest);
		ListView list = (ListView) tags.findViewById(R.id.string_list_picker_fragment_listview);
		assertEquals("Electronics", list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(sell).receiveResult(tagRequest, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		waitForText(sell, "Electronics");
		sell.findViewById(R.id.sell_product_fragment_page_three_next_button).performClick();
		// The confirmation dialog appears only after the server has answered, and its OK button
		// finishes the screen.
		waitForText(sell, sell.getString(R.string.product_submitted));
		choose(sell, sell.getString(R.string.dialog_ok));
		assertTrue(sell.isFinishing());

		// The item shows in the feed of its place and on the seller's profile.
		LocationManager.getInstance().storeLocalLocationPreference(place);
		waitForText(launch(BrowseActivity.class, new Intent()), "Desk Lamp");
		Intent profile = new Intent().putExtra(ProfileActivity.EXTRA_USER_ID, seller.getUserId());
		waitForText(launch(ProfileActivity.class, profile), "Desk Lamp");
	}

	@Test
	public void keyboardDoneOnTheOneStepFormChecksEveryField() throws Exception {
		signUp("Vic");
		// Set once the app's refresh of the config on coming to the foreground is in.
		launch(SellProductActivity.class, new Intent());
		settle(500);
		// With the one-step variant shown, Done on the description runs the check of every field,
		// and the first failure reported is the missing photo.
		ExperimentDataCenter.getInstance().initializeData(new JSONObject().put("mobile_local_sell_one_step", "show"));
		try {
			SellProductActivity sell = launch(SellProductActivity.class, new Intent());
			EditText description = (EditText) sell.findViewById(R.id.sell_product_fragment_description_text);
			description.setText("Bright, with a spare bulb");
			description.onEditorAction(EditorInfo.IME_ACTION_DONE);
			expectError(sell, R.string.please_upload_one_image);
		} finally {
			// An empty object clears the flag, so later tests see no experiment set.
			ExperimentDataCenter.getInstance().initializeData(new JSONObject());
		}
	}

	@Test
	public void editingAFractionalPriceSavesWhereDecimalsTakeAComma() {
		signUp("Vic");
		// A price of 12.5 is fractional, so how it is formatted and read back depends on the
		// locale's decimal separator.
		WishProduct lamp = makeItem("Desk Lamp", 12.5, "electronics", newPlace(), uploadImage());
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY the decimal separator is a comma, and the form must still accept
		// the fractional price when it is saved.
		Locale.setDefault(Locale.GERMANY);
		try {
			Intent edit = new Intent();
			IntentUtil.putParcelableExtra(edit, SellProductActivity.EXTRA_PRODUCT, lamp);
			SellProductActivity sell = launch(SellProductActivity.class, edit);
			sell.findViewById(R.id.sell_product_fragment_page_one_next_button).performClick();
			sell.findViewById(R.id.sell_product_fragment_page_two_next_button).performClick();
			settle(50);
			// An empty dialog text means page two raised no price error.
			assertEquals("", dialogText(sell));
			sell.findViewById(R.id.sell_product_fragment_page_three_next_button).performClick();
			// Editing an existing item ends in the updated message, not the submitted one that new
			// items get.
			waitForText(sell, sell.getString(R.string.product_updated));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Settles briefly so the dialog is shown, asserts that it holds the message (reporting the
	 * dialog's text on failure), then presses OK so the form can take the next step.
	 */
	private static void expectError(SellProductActivity sell, int message) {
		settle(50);
		assertTrue(dialogText(sell), dialogText(sell).contains(sell.getString(message)));
		choose(sell, sell.getString(R.string.dialog_ok));
	}

	/**
	 * Writes a 64 by 48 JPEG to a temporary file, so the chooser result can point at a real image
	 * through a file URI.
	 */
	private static File writeJpeg() throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xcc3344);
		File file = File.createTempFile("photo", ".jpg");
		ImageIO.write(image, "jpg", file);
		return file;
	}
}
