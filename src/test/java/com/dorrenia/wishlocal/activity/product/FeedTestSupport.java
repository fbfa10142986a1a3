/*
 * Helpers that create test data through the app's own services and drive shared dialog and screen
 * steps. Each service call is asynchronous: the helper stores the callback's value in an
 * AtomicReference and blocks in AppTestCase.waitFor until it is set, while failOnError turns any
 * service failure into a test failure. makeItem lists as whoever is signed in, and signIn relies
 * on the fixed password the accounts are created with. The dialog helpers find a shown
 * PromptDialogFragment through the support fragment manager, then read or click its choices.
 */
package com.dorrenia.wishlocal.activity.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserProductsSellingService;
import com.dorrenia.wishlocal.api.service.standalone.SubmitProductService;
import com.dorrenia.wishlocal.api.service.standalone.UploadImageService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Items made through the app's own services, and the dialog and screen steps the feed, details and
 * sell tests share.
 */
public class FeedTestSupport {
	/**
	 * Static, so it counts newPlace calls across the whole test run; it spaces each new place from
	 * the one before.
	 */
	private static int sPlaceCount;

	/** A place of its own for each test, far from any other test's items (over 100 miles apart). */
	public static WishLocation newPlace() {
		// Each call moves the base latitude 2 degrees north: the first call gives -38, the second
		// -36. A clock-based fraction smaller than 1 in size is then added so separate runs
		// differ. Longitude is fixed at 150.
		double latitude = -40 + 2 * (++sPlaceCount) + (System.nanoTime() % 1000) / 1000.0;
		return new WishLocation("Test Place " + sPlaceCount, "Test Town", "Test Town", "TS", "US", latitude, 150);
	}

	public static String uploadImage() {
		final AtomicReference<String> url = new AtomicReference<String>();
		// A small solid-colour bitmap is enough to get an uploaded image URL, which makeItem
		// needs.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		new UploadImageService().requestService(bitmap, null, new UploadImageService.SuccessCallback() {
			@Override
			public void onSuccess(String imageUrl, String imageName) {
				url.set(imageUrl);
			}
		}, failOnError());
		// Blocks until the success callback has stored the URL; on a failure, the callback fails
		// the test instead.
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return url.get() != null;
			}
		});
		return url.get();
	}

	/** Lists an item as the signed-in user and returns it as the server gives it back. */
	public static WishProduct makeItem(String name, double price, String tagId, WishLocation location, String imageUrl) {
		final AtomicReference<WishProduct> product = new AtomicReference<WishProduct>();
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(imageUrl);
		// The read-back is nested in the submit's success callback, so it is sent only after the
		// submit succeeded. The first product it returns becomes the result.
		new SubmitProductService().requestService(null, name, "Works well", imageUrls, tagId, price, location,
				new ApiService.DefaultSuccessCallback() {
					@Override
					public void onSuccess() {
						new GetUserProductsSellingService().requestService(null, 0, 1, new GetUserProductsSellingService.SuccessCallback() {
							@Override
							public void onSuccess(ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems) {
								product.set(products.get(0));
							}
						}, failOnError());
					}
				}, failOnError());
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return product.get() != null;
			}
		});
		return product.get();
	}

	/** Signs an account made by AppTestCase.signUp in again. */
	public static void signIn(WishUser user) {
		final AtomicReference<WishUser> signedIn = new AtomicReference<WishUser>();
		// The password is fixed, so it has to match the one the accounts were created with.
		new AuthenticationService().requestService(AuthenticationService.LoginMode.EMAIL, user.getEmail(), "secret1",
				new AuthenticationService.SuccessCallback() {
					@Override
					public void onSuccess(WishUser loggedIn, boolean isNewUser) {
						signedIn.set(loggedIn);
					}
				}, failOnError());
		// Returns only after the callback reports the user signed in, so later requests run as
		// that user.
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signedIn.get() != null;
			}
		});
	}

	/**
	 * Turns a service failure into a JUnit failure that carries the server's message.
	 */
	public static ApiService.DefaultFailureCallback failOnError() {
		return new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				fail(errorMessage);
			}
		};
	}

	public static String screenText(Activity activity) {
		// Reads every visible text in the activity's window, starting from its decor view.
		return AppTestCase.visibleTexts(activity.getWindow().getDecorView());
	}

	public static void waitForText(final Activity activity, final String text) {
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matches text in the activity window or in a shown prompt dialog. The cast runs
				// only when the window text lacks the text, and it needs a FragmentActivity.
				return screenText(activity).contains(text) || dialogText((FragmentActivity) activity).contains(text);
			}
		});
	}

	public static String dialogText(FragmentActivity activity) {
		PromptDialogFragment shown = null;
		// When several prompt dialogs have views, the last one in the fragment list wins.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PromptDialogFragment && fragment.getView() != null) {
				shown = (PromptDialogFragment) fragment;
			}
		}
		// Returns an empty string when no dialog is shown, so contains checks on it come out
		// false.
		return shown == null ? "" : AppTestCase.visibleTexts(shown.getView());
	}

	/** Clicks the shown dialog's choice with this title. */
	public static void choose(FragmentActivity activity, String title) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PromptDialogFragment && fragment.getView() != null) {
				ViewGroup choices = (ViewGroup) fragment.getView().findViewById(R.id.prompt_dialog_fragment_choices);
				for (int i = 0; i < choices.getChildCount(); i++) {
					// Every child of the choices group is read as a TextView, and the first whose
					// text equals the title is clicked.
					if (title.equals(((TextView) choices.getChildAt(i)).getText().toString())) {
						choices.getChildAt(i).performClick();
						// Waits 50 ms so the click's effects run before the caller looks again.
						AppTestCase.settle(50);
						return;
					}
				}
			}
		}
		// Reached only when no shown dialog had the choice; the message lists what the dialog
		// showed.
		fail("no choice " + title + " in " + dialogText(activity));
	}

	/** Launches the activity the given one started last, checking its class. */
	public static <T extends Activity> T openNext(Activity from, Class<T> type) {
		// Taking the next started intent removes it from the shadow's queue, so a later call sees
		// the following one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Launching with the same intent carries its extras over to the new screen.
		return AppTestCase.launch(type, next);
	}
}
