/*
 * Drives the login screens end to end through AppTestCase's launch, signUp, waitFor and
 * visibleTexts, plus the Screens steps that sign out, fill forms, follow started intents and read
 * prompt dialogs. Each test first puts the shared singletons (AuthenticationDataCenter,
 * ProfileDataCenter, ServerConfig) in a known sign-in state, then launches a screen and acts on
 * its views. Navigation is checked by taking the intent a screen started and launching it as a new
 * activity: follow when the start is immediate, awaitNext when it waits on a server reply. The two
 * private helpers at the end upload a profile picture and check that the feed was reached.
 */
package com.dorrenia.wishlocal.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.developer.DeveloperSettingsActivity;
import com.dorrenia.wishlocal.activity.login.createaccount.CreateAccountActivity;
import com.dorrenia.wishlocal.activity.profile.update.UpdateProfileActivity;
import com.dorrenia.wishlocal.activity.login.forgotpassword.ForgotPasswordActivity;
import com.dorrenia.wishlocal.activity.login.signin.SignInActivity;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.api.service.standalone.UploadProfileImageService;
import com.dorrenia.wishlocal.http.ServerConfig;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorrenia.wishlocal.activity.login.Screens.awaitDialog;
import static com.dorrenia.wishlocal.activity.login.Screens.awaitNext;
import static com.dorrenia.wishlocal.activity.login.Screens.clickDialogOk;
import static com.dorrenia.wishlocal.activity.login.Screens.clickDrawerItem;
import static com.dorrenia.wishlocal.activity.login.Screens.fill;
import static com.dorrenia.wishlocal.activity.login.Screens.follow;
import static com.dorrenia.wishlocal.activity.login.Screens.nextScreen;
import static com.dorrenia.wishlocal.activity.login.Screens.signOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 3: the login screen, account creation, sign-in, password reset, Facebook and Google
 * sign-in with relogin, sign-out, and the developer settings reached from the login screen.
 */
public class LoginJobsTest extends AppTestCase {
	/**
	 * Checks both faces of the login screen: the page set when no one signed in before, and the
	 * relogin area once a previous email user exists.
	 */
	@Test
	public void signedOutStartShowsLoginPagesAndReloginForPreviousUser() {
		// signOut returns at once when no one is logged in, so the test starts signed out either
		// way.
		signOut();
		// The feed launched while signed out starts the login screen, which follow then launches
		// from the recorded intent.
		LoginActivity login = (LoginActivity) follow(launch(BrowseActivity.class, new Intent()));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragment_main_area).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_fragment_relogin_area).getVisibility());
		// The pager adapter must report exactly four pages.
		assertEquals(4, ((ViewPager) login.findViewById(R.id.login_fragment_view_pager)).getAdapter().getCount());
		String texts = visibleTexts(login.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Sign In") && texts.contains("Create Account"));

		// A previous email user: relogin offers the email-only sign-in; "change user" the pages.
		signUp("Rhea");
		// Blocks until the upload reports the updated user, so the account has its picture before
		// it signs out.
		uploadProfileImage();
		signOut();
		login = launch(LoginActivity.class, new Intent());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragment_relogin_area).getVisibility());
		// The relogin area names the previous user by full name, not only the first name passed to
		// signUp.
		assertTrue(visibleTexts(login.getWindow().getDecorView()).contains("Rhea Tester"));
		login.findViewById(R.id.login_fragment_relogin_button).performClick();
		// For an email user the relogin button opens the sign-in form, where the social buttons
		// are hidden.
		SignInActivity signIn = (SignInActivity) follow(login);
		assertEquals(View.GONE, signIn.findViewById(R.id.sign_in_fragment_social_area).getVisibility());
		// The login activity is still usable here because follow launched the sign-in screen as a
		// separate instance.
		login.findViewById(R.id.login_fragment_change_user_button).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragment_main_area).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_fragment_relogin_area).getVisibility());
	}

	@Test
	public void createAccountThenSignInWithEmailLandOnFeed() {
		signOut();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_fragment_create_account_button).performClick();
		CreateAccountActivity create = (CreateAccountActivity) follow(login);
		// nanoTime makes the address unique, so creation is never refused as a duplicate of an
		// earlier run.
		String email = "ada" + System.nanoTime() + "@example.com";
		fill(create, R.id.create_account_fragment_first_name_text, "Ada");
		fill(create, R.id.create_account_fragment_last_name_text, "Lovelace");
		fill(create, R.id.create_account_fragment_email_text, email);
		fill(create, R.id.create_account_fragment_password_text, "engine42");
		create.findViewById(R.id.create_account_fragment_create_account_button).performClick();
		// A new account is offered the profile form first, which it may skip to the feed.
		UpdateProfileActivity onboarding = (UpdateProfileActivity) awaitNext(create);
		onboarding.findViewById(R.id.update_profile_fragment_skip_button).performClick();
		// Skipping asks for confirmation; only after OK does the form start the feed, which follow
		// then launches.
		awaitDialog(onboarding);
		clickDialogOk(onboarding);
		assertFeedShown(follow(onboarding));
		assertEquals(email, ProfileDataCenter.getInstance().getEmail());
		// Kept to prove that the later sign-in returns the same account.
		String userId = AuthenticationDataCenter.getInstance().getUserId();

		signOut();
		login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_fragment_sign_in_button).performClick();
		SignInActivity signIn = (SignInActivity) follow(login);
		fill(signIn, R.id.sign_in_fragment_email_text, email);
		fill(signIn, R.id.sign_in_fragment_password_text, "engine42");
		signIn.findViewById(R.id.sign_in_fragment_sign_in_button).performClick();
		// After an email sign-in the feed comes straight away, with no profile form in between.
		assertFeedShown(awaitNext(signIn));
		assertEquals(userId, AuthenticationDataCenter.getInstance().getUserId());
	}

	@Test
	public void formsRefuseEmptyFieldsWrongPasswordAndUnknownEmail() {
		// A real account is created so the wrong-password and unknown-email cases have a known
		// address to test against.
		WishUser user = signUp("Bea");
		String email = user.getEmail();
		signOut();

		CreateAccountActivity create = launch(CreateAccountActivity.class, new Intent());
		// The last name is left empty, so the form must refuse with the fill-in message.
		fill(create, R.id.create_account_fragment_first_name_text, "Bea");
		fill(create, R.id.create_account_fragment_email_text, "bea@example.com");
		fill(create, R.id.create_account_fragment_password_text, "secret1");
		create.findViewById(R.id.create_account_fragment_create_account_button).performClick();
		assertEquals("Please fill in all fields.", awaitDialog(create));

		SignInActivity signIn = launch(SignInActivity.class, new Intent());
		fill(signIn, R.id.sign_in_fragment_email_text, email);
		signIn.findViewById(R.id.sign_in_fragment_sign_in_button).performClick();
		assertEquals("Please fill in all fields.", awaitDialog(signIn));
		// A fresh screen for each attempt keeps the earlier dialog from satisfying awaitDialog,
		// which returns the first shown prompt.
		signIn = launch(SignInActivity.class, new Intent());
		fill(signIn, R.id.sign_in_fragment_email_text, email);
		fill(signIn, R.id.sign_in_fragment_password_text, "wrong");
		signIn.findViewById(R.id.sign_in_fragment_sign_in_button).performClick();
		assertEquals("The password is incorrect.", awaitDialog(signIn));
		assertFalse(AuthenticationDataCenter.getInstance().isLoggedIn());
		// Null means the failed sign-in started no screen at all.
		assertEquals(null, shadowOf(signIn).getNextStartedActivity());

		ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, new Intent());
		forgot.findViewById(R.id.forgot_password_fragment_reset_button).performClick();
		assertEquals("Please fill in all fields.", awaitDialog(forgot));
		forgot = launch(ForgotPasswordActivity.class, new Intent());
		// A nanoTime address cannot belong to any account, so the reset request must be refused.
		fill(forgot, R.id.forgot_password_fragment_email_text, "nobody" + System.nanoTime() + "@example.com");
		forgot.findViewById(R.id.forgot_password_fragment_reset_button).performClick();
		assertEquals("No account exists for this email address.", awaitDialog(forgot));
		// After a refusal the screen stays open for another try.
		assertFalse(forgot.isFinishing());
	}

	@Test
	public void forgotPasswordSendsResetAndConfirms() {
		String email = signUp("Cleo").getEmail();
		signOut();
		SignInActivity signIn = launch(SignInActivity.class, new Intent());
		signIn.findViewById(R.id.sign_in_fragment_forgot_password_button).performClick();
		ForgotPasswordActivity forgot = (ForgotPasswordActivity) follow(signIn);
		fill(forgot, R.id.forgot_password_fragment_email_text, email);
		forgot.findViewById(R.id.forgot_password_fragment_reset_button).performClick();
		String confirmation = awaitDialog(forgot);
		// The confirmation message must name the address the reset was sent to.
		assertTrue(confirmation, confirmation.contains(email));
		clickDialogOk(forgot);
		// OK on the confirmation closes the reset screen.
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void socialSignInLogOutFromDrawerAndRelogin() {
		// Both social modes run through the same steps, each from a signed-out state.
		AuthenticationService.LoginMode[] modes = { AuthenticationService.LoginMode.GOOGLE, AuthenticationService.LoginMode.FACEBOOK };
		for (AuthenticationService.LoginMode mode : modes) {
			signOut();
			SignInActivity signIn = launch(SignInActivity.class, new Intent());
			signIn.findViewById(mode == AuthenticationService.LoginMode.GOOGLE
					? R.id.sign_in_fragment_google_button : R.id.sign_in_fragment_facebook_button).performClick();
			// The cast checks that a social sign-in lands directly on the feed.
			BrowseActivity browse = (BrowseActivity) awaitNext(signIn);
			String userId = AuthenticationDataCenter.getInstance().getUserId();
			uploadProfileImage();

			// clickDrawerItem returns false when no drawer entry has that exact title, which would
			// fail here.
			assertTrue(clickDrawerItem(browse, "Sign Out"));
			// Signing out from the drawer starts the login screen once the server has answered.
			LoginActivity login = (LoginActivity) awaitNext(browse);
			assertFalse(AuthenticationDataCenter.getInstance().isLoggedIn());
			assertEquals(View.VISIBLE, login.findViewById(R.id.login_fragment_relogin_area).getVisibility());
			login.findViewById(R.id.login_fragment_relogin_button).performClick();
			// Unlike the email case, relogin for a social user signs in at once and reaches the
			// feed.
			assertFeedShown(awaitNext(login));
			assertEquals(userId, AuthenticationDataCenter.getInstance().getUserId());
		}
	}

	@Test
	public void longPressOnSignInOpensDeveloperSettingsThatChangeServerHost() {
		signOut();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		// performLongClick returns true only when a long-click handler consumed the press.
		assertTrue(login.findViewById(R.id.login_fragment_sign_in_button).performLongClick());
		DeveloperSettingsActivity settings = (DeveloperSettingsActivity) follow(login);
		EditText host = (EditText) settings.findViewById(R.id.developer_settings_fragment_server_host_text);
		// The field must start with the host currently in effect.
		String testHost = ServerConfig.getInstance().getServerHost();
		assertEquals(testHost, host.getText().toString());
		// Only the matched substring changes, so the rest of the host value carries over.
		String newHost = testHost.replace("127.0.0.1", "localhost");
		host.setText(newHost);
		settings.findViewById(R.id.developer_settings_fragment_save_button).performClick();
		// Saving closes the settings screen and updates ServerConfig at once.
		assertTrue(settings.isFinishing());
		assertEquals(newHost, ServerConfig.getInstance().getServerHost());
		// The app now talks to the server by its new name, and keeps the host across screens.
		assertEquals(newHost, ((EditText) launch(DeveloperSettingsActivity.class, new Intent())
				.findViewById(R.id.developer_settings_fragment_server_host_text)).getText().toString());
		// A full sign-up then sends real requests through the saved host.
		signUp("Dev");
	}

	/**
	 * Uploads an 8 by 8 bitmap as the signed-in user's picture and blocks until the success
	 * callback stores the returned user; a null failure callback is passed, so a failed upload
	 * ends only when waitFor stops waiting.
	 */
	private static void uploadProfileImage() {
		// The reference carries the user from the callback to the waitFor check.
		final AtomicReference<WishUser> updated = new AtomicReference<WishUser>();
		new UploadProfileImageService().requestService(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
				new UploadProfileImageService.SuccessCallback() {
					@Override
					public void onSuccess(WishUser user) {
						updated.set(user);
					}
				}, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return updated.get() != null;
			}
		});
	}

	/**
	 * Asserts that the feed is shown and settled: the activity is the browse screen, the user is
	 * logged in, it started no further screen (nextScreen skips permission requests) and it is not
	 * finishing.
	 */
	private static void assertFeedShown(Activity activity) {
		assertTrue(activity instanceof BrowseActivity);
		assertTrue(AuthenticationDataCenter.getInstance().isLoggedIn());
		assertEquals(null, nextScreen(activity));
		assertFalse(activity.isFinishing());
	}
}
