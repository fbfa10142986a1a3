/*
 * Exercises the profile screens against the app's services: each test signs up one or two
 * accounts, sets up listings, sales, ratings or a deleted account by calling services directly,
 * then launches a screen and polls its visible text or prompt dialog. Robolectric only records the
 * screens a click starts, so the tests take the recorded intent, launch the next screen from it,
 * and pass results back with receiveResult. openUpdateProfile keeps the profile screen and the
 * intent it started in two fields, which lets the update test deliver the result to the profile
 * screen afterward. profileOf reads a user back from the server to confirm what was saved.
 */
package com.dorrenia.wishlocal.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.activity.profile.rating.RateUserActivity;
import com.dorrenia.wishlocal.activity.profile.rating.UserRatingsActivity;
import com.dorrenia.wishlocal.activity.profile.report.ReportUserActivity;
import com.dorrenia.wishlocal.activity.profile.update.UpdateProfileActivity;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.DeleteAccountService;
import com.dorrenia.wishlocal.api.service.standalone.GetProfileService;
import com.dorrenia.wishlocal.api.service.standalone.MarkProductSoldService;
import com.dorrenia.wishlocal.api.service.standalone.RateUserService;
import com.dorrenia.wishlocal.http.WishHttpClient;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.squareup.okhttp.Request;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorrenia.wishlocal.activity.profile.ProfileTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile jobs: own and other users' profiles, profile image and details, ratings, report and block.
 */
public class ProfileJobsTest extends AppTestCase {
	@Test
	public void ownProfileShowsSellingItemsAndTheSellAdvert() throws Exception {
		// Sam lists and sells the lamp first; signing up as Ola then makes Ola the signed-in user,
		// whose own profile opens from an intent with no extras.
		signUp("Sam");
		WishProduct lamp = listProduct("Desk Lamp", 20);
		// Marks the lamp sold for 15, the amount the advert quotes as $15 below.
		new MarkProductSoldService().requestService(lamp.getProductId(), null, 15, null, FAIL);
		signUp("Ola");

		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		// Ola has nothing for sale, so her screen shows the advert built from Sam's sale, the
		// empty-listing hint and the Start selling button, and no Report button because the
		// profile is her own.
		String texts = waitForText(profile, "Sam sold Desk Lamp for $15. What will you sell?");
		assertTrue(texts, texts.contains("Ola\n") && texts.contains("Your listing will show up here")
				&& texts.contains("Edit profile") && texts.contains("Start selling") && !texts.contains("Report"));

		listProduct("Bike", 120);
		// Relaunched so the header reloads with the Bike listing; the item count replaces the
		// Start selling button.
		profile = launch(ProfileActivity.class, new Intent());
		texts = waitForText(profile, "$120");
		assertTrue(texts, texts.contains("1 item for sale") && !texts.contains("Start selling"));
		// An advert asked for before the item was listed answers late: the count stays.
		((ProfileServiceFragment) profile.getServiceFragment()).loadSellAdvertisingInfo();
		settle(500);
		assertTrue(visibleTexts(profile.getWindow().getDecorView()).contains("1 item for sale"));

		// The advert's timer ends with the screens.
		closeScreens();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().startsWith("Timer-")) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void otherUsersProfileLeadsToTheirRatings() throws Exception {
		WishUser sam = signUp("Sam");
		listProduct("Desk Lamp", 20);
		WishUser ola = signUp("Ola");
		// Ola is signed in when she rates, so she appears as the rater on Sam's ratings list.
		new RateUserService().requestService(sam.getUserId(), 4, "Friendly and on time", null, FAIL);

		// Viewing another user shows the Report button and hides Edit profile, the reverse of the
		// own-profile case.
		ProfileActivity profile = launch(ProfileActivity.class, profileIntent(sam));
		waitForText(profile, "1 rating");
		String texts = waitForText(profile, "$20");
		assertTrue(texts, texts.contains("Sam\n") && texts.contains("1 item for sale") && texts.contains("$20")
				&& texts.contains("Report") && !texts.contains("Edit profile"));

		// The started activity is only recorded, so the test checks that it carries Sam's ID and
		// then launches the ratings screen from it.
		profile.findViewById(R.id.profile_header_rating_area).performClick();
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(sam.getUserId(), next.getStringExtra(UserRatingsActivity.EXTRA_USER_ID));
		UserRatingsActivity ratings = launch(UserRatingsActivity.class, next);
		texts = waitForText(ratings, "Friendly and on time");
		// The ratings screen starts with the rated user's name and the count in parentheses, then
		// lists each rater.
		assertTrue(texts, texts.startsWith("Sam\n(1)\n") && texts.contains("Ola\n"));
	}

	@Test
	public void deletedUsersProfileSaysSoWithoutRetry() {
		WishUser gus = signUp("Gus");
		final AtomicReference<Boolean> deleted = new AtomicReference<Boolean>();
		// Deletes the signed-in account, Gus's at this point, and sets the flag only on success so
		// await can wait on it.
		new DeleteAccountService().requestService(new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				deleted.set(true);
			}
		}, FAIL);
		await(deleted);
		// A second account views the profile because Gus's account no longer exists.
		signUp("Ola");
		ProfileActivity profile = launch(ProfileActivity.class, profileIntent(gus));
		String texts = waitForText(profile, "This user has deleted their account.");
		// A deleted account is a final state, so the screen offers no Retry, and the same message
		// is also shown as a dialog.
		assertFalse(texts, texts.contains("Retry"));
		assertTrue(dialogTexts(profile).contains("This user has deleted their account."));
	}

	@Test
	public void rateUserNeedsACommentAndStars() {
		WishUser sam = signUp("Sam");
		signUp("Ola");
		RateUserActivity rate = launch(RateUserActivity.class,
				new Intent().putExtra(RateUserActivity.EXTRA_USER_ID, sam.getUserId()));
		waitForText(rate, "Sam");

		// Both checks run before any request: first the empty comment is refused, then the missing
		// star count.
		rate.findViewById(R.id.rate_user_fragment_submit_button).performClick();
		assertTrue(dialogTexts(rate).contains("Please fill in all fields."));
		clickDialog(rate, "OK");
		((EditText) rate.findViewById(R.id.rate_user_fragment_comment_text)).setText("Quick and friendly");
		rate.findViewById(R.id.rate_user_fragment_submit_button).performClick();
		assertTrue(dialogTexts(rate).contains("Please pick a star rating."));

		((RatingBar) rate.findViewById(R.id.rate_user_fragment_star_rating).findViewById(R.id.star_rating_view_rating_bar)).setRating(4);
		rate.findViewById(R.id.rate_user_fragment_submit_button).performClick();
		waitForDialog(rate, "Rating submitted");
		// Reads Sam back from the server: a single rating of 4 gives a count of 1 and an average
		// of exactly 4.0.
		WishUser rated = profileOf(sam);
		assertEquals(1, rated.getRatingCount());
		assertEquals(4.0, rated.getAverageRating(), 0.001);
	}

	@Test
	public void reportUserNeedsAReasonAndBlockToggles() {
		WishUser sam = signUp("Sam");
		signUp("Ola");
		ProfileActivity profile = launch(ProfileActivity.class, profileIntent(sam));
		waitForText(profile, "Sam");
		profile.findViewById(R.id.profile_header_report_user_button).performClick();
		ReportUserActivity report = launch(ReportUserActivity.class, shadowOf(profile).getNextStartedActivity());

		report.findViewById(R.id.report_user_fragment_submit_button).performClick();
		assertTrue(dialogTexts(report).contains("Please fill in all fields."));
		// Blocking needs no reason and works while the report is still incomplete; the button
		// label flips to Unblock once Sam is blocked.
		click(report.getWindow().getDecorView(), "Block Sam");
		waitForDialog(report, "Sam is blocked");
		assertTrue(profileOf(sam).isBlocked());
		assertTrue(visibleTexts(report.getWindow().getDecorView()).contains("Unblock Sam"));

		((EditText) report.findViewById(R.id.report_user_fragment_comment_text)).setText("Asked to pay in advance");
		// With a reason given, the report is sent, and OK finishes the screen with RESULT_OK and
		// the blocked user in the result intent.
		report.findViewById(R.id.report_user_fragment_submit_button).performClick();
		waitForDialog(report, "Report submitted");
		clickDialog(report, "OK");
		assertTrue(report.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
		assertTrue(((WishUser) IntentUtil.getParcelableExtra(shadowOf(report).getResultIntent(), ReportUserActivity.EXTRA_USER)).isBlocked());
	}

	@Test
	public void changeProfileImageFromTheImageChooser() throws Exception {
		signUp("Ola");
		UpdateProfileActivity update = openUpdateProfile();
		update.findViewById(R.id.update_profile_edit_profile_picture_button).performClick();
		Intent chooser = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		File jpeg = File.createTempFile("face", ".jpg");
		FileOutputStream out = new FileOutputStream(jpeg);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(update).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		// The upload runs in the background, so the test polls until the data center holds a
		// profile image.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ProfileDataCenter.getInstance().getProfileImage() != null;
			}
		});
		String url = ProfileDataCenter.getInstance().getProfileImage().getUrlString(WishImage.ImageSize.ORIGINAL);
		// Fetches the original size back through the app's HTTP client; a width of 64 shows that
		// the served image is the one uploaded.
		Bitmap served = BitmapFactory.decodeStream(WishHttpClient.getInstance().getClient()
				.newCall(new Request.Builder().url(url).build()).execute().body().byteStream());
		assertEquals(64, served.getWidth());
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
	}

	@Test
	public void updateProfileNeedsANameAndSavesNameGenderAndLocation() throws Exception {
		WishUser ola = signUp("Ola");
		UpdateProfileActivity update = openUpdateProfile();
		EditText firstName = (EditText) update.findViewById(R.id.update_profile_fragment_first_name_text);
		assertEquals("Ola", firstName.getText().toString());

		// A single space counts as empty, so the name is refused just as a blank one would be.
		firstName.setText(" ");
		update.findViewById(R.id.update_profile_fragment_save_button).performClick();
		assertTrue(dialogTexts(update).contains("Please fill in all fields."));
		clickDialog(update, "OK");

		firstName.setText("Olivia");
		update.findViewById(R.id.update_profile_fragment_male_button).performClick();
		update.findViewById(R.id.update_profile_fragment_location_text).performClick();
		Intent picker = shadowOf(update).getNextStartedActivity();
		assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
		Intent picked = new Intent();
		IntentUtil.putParcelableExtra(picked, LocationPickerActivity.EXTRA_LOCATION, sanFrancisco());
		shadowOf(update).receiveResult(picker, Activity.RESULT_OK, picked);
		// Lets the picked location reach the form before the save.
		settle(50);
		update.findViewById(R.id.update_profile_fragment_save_button).performClick();
		waitFor(finishing(update));
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

		WishUser saved = profileOf(ola);
		assertEquals("Olivia", saved.getFirstName());
		assertEquals("male", saved.getGender());
		// The saved default location keeps the picked place's name, Mission, while the profile
		// screen later shows city and state.
		assertEquals("Mission", saved.getDefaultLocation().getName());
		// Delivers the update screen's result to the profile screen that started it, which makes
		// that screen show the new name and place.
		shadowOf(mProfile).receiveResult(mUpdateIntent, Activity.RESULT_OK, null);
		assertTrue(waitForText(mProfile, "Olivia\n").contains("San Francisco, CA"));
	}

	/**
	 * Set by openUpdateProfile and only valid after it has run in the same test.
	 */
	private ProfileActivity mProfile;
	private Intent mUpdateIntent;

	/**
	 * Waits for Edit profile so the header has loaded before the click, then launches the update
	 * screen from the recorded intent.
	 */
	private UpdateProfileActivity openUpdateProfile() {
		mProfile = launch(ProfileActivity.class, new Intent());
		waitForText(mProfile, "Edit profile");
		mProfile.findViewById(R.id.profile_header_update_profile_button).performClick();
		mUpdateIntent = shadowOf(mProfile).getNextStartedActivity();
		return launch(UpdateProfileActivity.class, mUpdateIntent);
	}

	private static Intent profileIntent(WishUser user) {
		return new Intent().putExtra(ProfileActivity.EXTRA_USER_ID, user.getUserId());
	}

	/**
	 * Fetches a fresh copy of the user from the server; a failure with a code is passed to FAIL
	 * with its message only.
	 */
	private static WishUser profileOf(WishUser user) {
		final AtomicReference<WishUser> found = new AtomicReference<WishUser>();
		new GetProfileService().requestService(user.getUserId(), new GetProfileService.SuccessCallback() {
			@Override
			public void onSuccess(WishUser loaded) {
				found.set(loaded);
			}
		}, new ApiService.DefaultCodeFailureCallback() {
			@Override
			public void onFailure(String errorMessage, int errorCode) {
				FAIL.onFailure(errorMessage);
			}
		});
		return await(found);
	}

	/**
	 * Polls until the texts of the prompt dialog shown last contain the given text.
	 */
	private static void waitForDialog(final FragmentActivity activity, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialogTexts(activity).contains(text);
			}
		});
	}
}
