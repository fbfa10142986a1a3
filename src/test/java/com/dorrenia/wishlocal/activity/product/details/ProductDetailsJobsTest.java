/*
 * Two end-to-end tests of the product details screen built from FeedTestSupport helpers. Each test
 * picks a fresh place, lists items as one account, then stores that place as the local location
 * and opens details as the user under test. The buyer test checks the header content, the map
 * link, saving as seen in the saved items feed, and the report form's validation. The seller test
 * goes through the owner prompt to mark one item sold to a buyer picked from a list, passing
 * activity results by hand. It then removes the other item, which the server refuses afterwards
 * with error code 21.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.map.MapViewerActivity;
import com.dorrenia.wishlocal.activity.picker.UserListPickerActivity;
import com.dorrenia.wishlocal.activity.product.report.ReportProductActivity;
import com.dorrenia.wishlocal.activity.profile.wishlist.SavedProductFeedActivity;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductService;
import com.dorrenia.wishlocal.api.service.standalone.SendTextMessageService;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dorrenia.wishlocal.activity.product.FeedTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 and 12: product details with images, map, seller and related items; save and unsave with
 * the saved items feed; report; the seller marks sold to a buyer from the buyer list, or removes.
 */
public class ProductDetailsJobsTest extends AppTestCase {

	@Test
	public void buyerSeesDetailsSavesUnsavesAndReports() {
		// A fresh place keeps other tests' items out of the related list.
		WishLocation place = newPlace();
		signUp("Sid");
		String image = uploadImage();
		// Same tag and place as the desk, so the shelf is expected as the single related item.
		WishProduct related = makeItem("Oak Shelf", 40, "furniture", place, image);
		WishProduct desk = makeItem("Oak Desk", 120, "furniture", place, image);
		// A second account, so the desk is viewed by someone other than its seller.
		signUp("Una");
		LocationManager.getInstance().storeLocalLocationPreference(place);

		ProductDetailsActivity details = launch(ProductDetailsActivity.class, detailsIntent(desk));
		waitForText(details, "Oak Desk");
		// The related grid must hold exactly one item; a second match would keep the wait from
		// ending.
		waitForRelated(details, 1);
		String screen = screenText(details);
		assertTrue(screen, screen.contains("Sid") && screen.contains("Works well") && screen.contains("$120")
				&& screen.contains("Oak Shelf"));
		// One image was uploaded per item, so the pager has one page.
		assertEquals(1, ((ViewPager) details.findViewById(R.id.product_details_header_image_view_pager)).getAdapter().getCount());
		details.findViewById(R.id.product_details_header_map).performClick();
		openNext(details, MapViewerActivity.class);

		// Saved, it shows in the saved items feed; unsaved, it no longer does.
		details.findViewById(R.id.product_details_header_save_button).performClick();
		// A fixed 300 ms pause gives the save request time before the feed is opened.
		settle(300);
		SavedProductFeedActivity saved = launch(SavedProductFeedActivity.class, new Intent());
		waitForText(saved, "Oak Desk");
		details.findViewById(R.id.product_details_header_save_button).performClick();
		settle(300);
		// A new feed instance fetches again. Absence can't be waited for, so the check runs after
		// a fixed 500 ms pause.
		saved = launch(SavedProductFeedActivity.class, new Intent());
		settle(500);
		assertFalse(screenText(saved).contains("Oak Desk"));

		// A report without a comment is refused; with one it is sent.
		details.findViewById(R.id.product_details_header_report_button).performClick();
		ReportProductActivity report = openNext(details, ReportProductActivity.class);
		// The comment is still empty, so submitting must raise the fill-in-all-fields dialog.
		report.findViewById(R.id.report_product_fragment_submit_button).performClick();
		settle(50);
		assertTrue(dialogText(report).contains(report.getString(R.string.fill_in_all_fields)));
		choose(report, report.getString(R.string.dialog_ok));
		((EditText) report.findViewById(R.id.report_product_fragment_comment_text)).setText("Looks like a copy");
		report.findViewById(R.id.report_product_fragment_submit_button).performClick();
		waitForText(report, report.getString(R.string.report_submitted));
		choose(report, report.getString(R.string.dialog_ok));
		// Confirming the success dialog finishes the report screen.
		assertTrue(report.isFinishing());
	}

	@Test
	public void sellerMarksSoldToBuyerOrRemoves() {
		WishLocation place = newPlace();
		WishUser seller = signUp("Pat");
		String image = uploadImage();
		WishProduct bike = makeItem("Road Bike", 200, "vehicles", place, image);
		// The second item is kept for the removal part.
		WishProduct helmet = makeItem("Helmet", 15, "vehicles", place, image);
		signUp("Quinn");
		// A message from Quinn about the bike makes Quinn a buyer the seller can pick; there is no
		// success callback, so a fixed pause follows.
		new SendTextMessageService().requestService(bike.getProductId(), null, "Is it still for sale?", null, failOnError());
		settle(500);
		// Back as the seller, whose details screen opens with the owner's action prompt.
		signIn(seller);
		LocationManager.getInstance().storeLocalLocationPreference(place);

		ProductDetailsActivity details = launch(ProductDetailsActivity.class, detailsIntent(bike));
		waitForText(details, details.getString(R.string.what_would_you_like_to_do));
		choose(details, details.getString(R.string.mark_sold));
		MarkProductSoldActivity markSold = openNext(details, MarkProductSoldActivity.class);
		// Continue dismisses the mark-sold screen's first dialog before the buyer field is shown.
		choose(markSold, markSold.getString(R.string.continue_text));
		waitForText(markSold, markSold.getString(R.string.select_buyer));

		// With buyers to choose from, one must be chosen.
		markSold.findViewById(R.id.mark_product_sold_fragment_mark_sold_button).performClick();
		settle(50);
		assertTrue(dialogText(markSold).contains(markSold.getString(R.string.you_must_select_a_buyer)));
		choose(markSold, markSold.getString(R.string.dialog_ok));

		markSold.findViewById(R.id.mark_product_sold_fragment_buyer_text).performClick();
		Intent pickerIntent = shadowOf(markSold).getNextStartedActivity();
		UserListPickerActivity picker = launch(UserListPickerActivity.class, pickerIntent);
		ListView buyers = (ListView) picker.findViewById(R.id.user_list_picker_fragment_listview);
		assertTrue(screenText(picker).contains("Quinn"));
		// Clicks the first row at position 0 with id 0, which should be Quinn as the only
		// candidate.
		buyers.performItemClick(buyers.getChildAt(0), 0, 0);
		// Robolectric does not pass results between activities by itself, so the picker's result
		// is handed to the mark-sold screen, keyed by the intent that started the picker.
		shadowOf(markSold).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitForText(markSold, "Quinn");
		markSold.findViewById(R.id.mark_product_sold_fragment_mark_sold_button).performClick();
		waitForText(markSold, markSold.getString(R.string.product_marked_sold));
		choose(markSold, markSold.getString(R.string.dialog_ok));
		// In the same way, the mark-sold result goes back to details, keyed by the intent the
		// mark-sold screen was launched with.
		shadowOf(details).receiveResult(markSold.getIntent(), shadowOf(markSold).getResultCode(), shadowOf(markSold).getResultIntent());
		waitForInactive(details, details.getString(R.string.sold));

		// The other item is removed; the server then refuses it as removed.
		details = launch(ProductDetailsActivity.class, detailsIntent(helmet));
		waitForText(details, details.getString(R.string.what_would_you_like_to_do));
		choose(details, details.getString(R.string.remove_listing));
		// Removing asks for confirmation, and yes carries it out.
		choose(details, details.getString(R.string.yes));
		waitForInactive(details, details.getString(R.string.ended));
		// The counter starts at 0, so the wait below ends only once a failure with code 21
		// arrives.
		final AtomicInteger code = new AtomicInteger();
		new GetProductService().requestService(helmet.getProductId(), null, new ApiService.DefaultCodeFailureCallback() {
			@Override
			public void onFailure(String errorMessage, int errorCode) {
				code.set(errorCode);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return code.get() == 21;
			}
		});
	}

	private static Intent detailsIntent(WishProduct product) {
		Intent intent = new Intent();
		// Details needs only the product id; the screen loads the rest itself.
		intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, product.getProductId());
		return intent;
	}

	/** The bottom bar's state button, shown in place of offer and edit once an item is off sale. */
	private static void waitForInactive(Activity details, final String state) {
		final TextView inactive = (TextView) details.findViewById(R.id.product_details_fragment_inactive_button);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes only when the button is visible and its text equals the state exactly.
				return inactive.isShown() && inactive.getText().toString().equals(state);
			}
		});
	}

	private static void waitForRelated(Activity details, final int count) {
		final StaggeredGridView grid = (StaggeredGridView) details.findViewById(R.id.product_details_fragment_gridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Exact equality: more related items than expected keep the wait from ending.
				return grid.getAdapter().getCount() == count;
			}
		});
	}
}
