/*
 * Helpers for the profile tests that turn the app's callback-based services into blocking calls:
 * each request writes its result into an AtomicReference, await polls AppTestCase.waitFor until
 * the value is set, and FAIL turns any service failure into a test failure. listProduct chains
 * three services in order, upload, submit and read back, each waiting for the one before. The
 * dialog helpers find the prompt dialog showing among the activity's fragments, then read or click
 * its texts through a depth-first search of the view tree.
 */
package com.dorrenia.wishlocal.activity.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserProductsSellingService;
import com.dorrenia.wishlocal.api.service.standalone.SendTextMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SubmitProductService;
import com.dorrenia.wishlocal.api.service.standalone.UploadImageService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;

/**
 * Sets up accounts, listings and messages through the app's own services, and reads the prompt
 * dialogs the screens show.
 */
public class ProfileTestSupport {
	/**
	 * signIn sends this password, so it has to match the one the accounts were created with.
	 */
	public static final String PASSWORD = "secret1";

	/** Fails the test with the server's message. */
	public static final ApiService.DefaultFailureCallback FAIL = new ApiService.DefaultFailureCallback() {
		@Override
		public void onFailure(String errorMessage) {
			fail(errorMessage);
		}
	};

	/**
	 * Waits until a callback stores a value and returns it; null means still waiting, so callbacks
	 * must store a non-null value, which is why success flags are set to true.
	 */
	public static <T> T await(final AtomicReference<T> result) {
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result.get() != null;
			}
		});
		return result.get();
	}

	/**
	 * A condition for waitFor that turns true once the activity has begun finishing.
	 */
	public static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Waits for the text on the screen and returns the screen's texts. */
	public static String waitForText(final Activity activity, final String text) {
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestCase.visibleTexts(activity.getWindow().getDecorView()).contains(text);
			}
		});
		// Reads the texts again after the wait, so callers can check everything else on the screen
		// in one string.
		return AppTestCase.visibleTexts(activity.getWindow().getDecorView());
	}

	/** Signs in again as an account made by signUp. */
	public static void signIn(WishUser user) {
		final AtomicReference<WishUser> signedIn = new AtomicReference<WishUser>();
		new AuthenticationService().requestService(AuthenticationService.LoginMode.EMAIL, user.getEmail(), PASSWORD,
				new AuthenticationService.SuccessCallback() {
					@Override
					public void onSuccess(WishUser user, boolean isNewUser) {
						signedIn.set(user);
					}
				}, FAIL);
		await(signedIn);
	}

	public static WishLocation sanFrancisco() throws Exception {
		// Mission is the place's name while city and state are separate fields, so screens may
		// show either.
		return new WishLocation(new JSONObject("{\"latitude\":37.7749,\"longitude\":-122.4194,"
				+ "\"name\":\"Mission\",\"city\":\"San Francisco\",\"state\":\"CA\",\"country_code\":\"US\"}"));
	}

	/** Lists an item for the signed-in user, with one uploaded picture, and returns it. */
	public static WishProduct listProduct(String name, double price) throws Exception {
		final AtomicReference<String> imageUrl = new AtomicReference<String>();
		// Step one uploads a 40 by 30 bitmap and waits for its URL, which the submit request
		// needs.
		new UploadImageService().requestService(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "product",
				new UploadImageService.SuccessCallback() {
					@Override
					public void onSuccess(String url, String imageName) {
						imageUrl.set(url);
					}
				}, FAIL);
		ArrayList<String> images = new ArrayList<String>();
		images.add(await(imageUrl));
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		// Step two submits the listing with category other and the San Francisco place, and waits
		// for success.
		new SubmitProductService().requestService(null, name, "Works well", images, "other", price, sanFrancisco(),
				new ApiService.DefaultSuccessCallback() {
					@Override
					public void onSuccess() {
						done.set(true);
					}
				}, FAIL);
		await(done);
		final AtomicReference<WishProduct> listed = new AtomicReference<WishProduct>();
		// Step three reads one product from offset 0 of the signed-in user's selling list; an
		// empty list would make get(0) throw inside the callback and leave await unset.
		new GetUserProductsSellingService().requestService(AuthenticationDataCenter.getInstance().getUserId(), 0, 1, new GetUserProductsSellingService.SuccessCallback() {
			@Override
			public void onSuccess(ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems) {
				listed.set(products.get(0));
			}
		}, FAIL);
		return await(listed);
	}

	/** The signed-in user writes to the seller about the product; the seller gets a notification. */
	public static void sendMessage(WishProduct product, String text) {
		final AtomicReference<String> threadId = new AtomicReference<String>();
		new SendTextMessageService().requestService(product.getProductId(), null, text, new SendTextMessageService.SuccessCallback() {
			@Override
			public void onSuccess(String messageThreadId) {
				threadId.set(messageThreadId);
			}
		}, FAIL);
		await(threadId);
	}

	/** The prompt dialog shown last, or null. */
	public static PromptDialogFragment<?> shownDialog(FragmentActivity activity) {
		AppTestCase.settle(50);
		PromptDialogFragment<?> dialog = null;
		// Support fragment lists can hold null entries, which instanceof rejects; each showing
		// dialog replaces the one found before it, so the last in the manager's list wins.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PromptDialogFragment && ((PromptDialogFragment<?>) fragment).getDialog() != null
					&& ((PromptDialogFragment<?>) fragment).getDialog().isShowing()) {
				dialog = (PromptDialogFragment<?>) fragment;
			}
		}
		return dialog;
	}

	/** The texts of the prompt dialog shown last, or "" when none is shown. */
	public static String dialogTexts(FragmentActivity activity) {
		PromptDialogFragment<?> dialog = shownDialog(activity);
		// An empty string instead of null lets callers use contains without a null check.
		return dialog == null ? "" : AppTestCase.visibleTexts(dialog.getDialog().getWindow().getDecorView());
	}

	/** Clicks the choice of the prompt dialog shown last. */
	public static void clickDialog(FragmentActivity activity, String choice) {
		// A dialog has to be showing; with none, shownDialog returns null and this line throws.
		click(shownDialog(activity).getDialog().getWindow().getDecorView(), choice);
	}

	/** Clicks the shown text view under the view whose text is the given one. */
	public static void click(View view, String text) {
		TextView found = find(view, text);
		if (found == null) {
			// The failure lists every visible text under the view, to show what was there instead.
			fail("no \"" + text + "\" in:\n" + AppTestCase.visibleTexts(view));
		}
		found.performClick();
		// A short settle lets the click's effects run before the caller checks the screen.
		AppTestCase.settle(50);
	}

	/**
	 * Depth-first, parent before children, returning the first shown text view whose text equals
	 * the given one; a view that is not shown cuts off its whole subtree.
	 */
	private static TextView find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		// contentEquals compares the characters of any CharSequence, so styled text still matches
		// the plain string.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
