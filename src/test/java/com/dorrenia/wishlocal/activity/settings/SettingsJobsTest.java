/*
 * Checks three settings screens reached through the feed's drawer: openFromFeedDrawer launches the
 * feed, clicks a drawer title and returns the screen that follows, and later steps launch the same
 * screen directly for a fresh form. The password test checks the errors, then signs out and uses
 * the file's own signIn, which returns the server's message instead of failing, to show that only
 * the new password now works. The data control test reads the Facebook SDK's limit flag after each
 * toggle, and the more apps test waits for the web view's URL and then checks the session cookie.
 */
package com.dorrenia.wishlocal.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.crosspromo.CrossPromoActivity;
import com.dorrenia.wishlocal.activity.settings.changepassword.ChangePasswordActivity;
import com.dorrenia.wishlocal.activity.settings.datacontrol.DataControlSettingsActivity;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.facebook.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorrenia.wishlocal.activity.login.Screens.awaitDialog;
import static com.dorrenia.wishlocal.activity.login.Screens.clickDialogOk;
import static com.dorrenia.wishlocal.activity.login.Screens.clickDrawerItem;
import static com.dorrenia.wishlocal.activity.login.Screens.fill;
import static com.dorrenia.wishlocal.activity.login.Screens.follow;
import static com.dorrenia.wishlocal.activity.login.Screens.signOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: change password, data control and more apps, each opened from the drawer of the feed.
 */
public class SettingsJobsTest extends AppTestCase {
	@Test
	public void changePasswordRefusesEmptyAndWrongOldThenNewOneSignsIn() {
		WishUser user = signUp("Dora");
		// With only the old password filled in, the form stops on the missing new one.
		ChangePasswordActivity change = (ChangePasswordActivity) openFromFeedDrawer("Change Password");
		fill(change, R.id.change_password_fragment_old_password_text, "secret1");
		change.findViewById(R.id.change_password_fragment_change_password_button).performClick();
		assertEquals("Please enter a new password.", awaitDialog(change));

		// Each attempt starts on a new screen, so nothing typed before carries over.
		change = launch(ChangePasswordActivity.class, new Intent());
		fill(change, R.id.change_password_fragment_old_password_text, "not-it");
		fill(change, R.id.change_password_fragment_new_password_text, "fresh22");
		change.findViewById(R.id.change_password_fragment_change_password_button).performClick();
		assertEquals("Your current password is incorrect.", awaitDialog(change));
		// A wrong current password keeps the screen open so the user can try again.
		assertFalse(change.isFinishing());

		change = launch(ChangePasswordActivity.class, new Intent());
		fill(change, R.id.change_password_fragment_old_password_text, "secret1");
		fill(change, R.id.change_password_fragment_new_password_text, "fresh22");
		change.findViewById(R.id.change_password_fragment_change_password_button).performClick();
		assertEquals("Your password has been changed.", awaitDialog(change));
		clickDialogOk(change);
		assertTrue(change.isFinishing());

		signOut();
		// After the change the old password is refused with the server's message, and signIn
		// returns null for the new one.
		assertEquals("The password is incorrect.", signIn(user.getEmail(), "secret1"));
		assertEquals(null, signIn(user.getEmail(), "fresh22"));
		// The signed-in user ID is unchanged, so the new password belongs to the same account.
		assertEquals(user.getUserId(), AuthenticationDataCenter.getInstance().getUserId());
	}

	@Test
	public void dataControlTogglesAndKeepsFacebookDataUseFlag() {
		signUp("Ezra");
		DataControlSettingsActivity dataControl = (DataControlSettingsActivity) openFromFeedDrawer("Data Control");
		CheckBox allow = (CheckBox) dataControl.findViewById(R.id.data_control_settings_fragment_row_checkbox);
		// Allowed by default; unchecking turns on the Facebook SDK's limit on event and data
		// usage, the inverse of the box.
		assertTrue(allow.isChecked());
		allow.performClick();
		assertTrue(Settings.getLimitEventAndDataUsage(RuntimeEnvironment.getApplication()));

		// Relaunching shows that the box reads the stored flag; checking it again clears the
		// limit.
		dataControl = launch(DataControlSettingsActivity.class, new Intent());
		allow = (CheckBox) dataControl.findViewById(R.id.data_control_settings_fragment_row_checkbox);
		assertFalse(allow.isChecked());
		allow.performClick();
		assertFalse(Settings.getLimitEventAndDataUsage(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void moreAppsLoadsServerPageWithSession() {
		signUp("Finn");
		CrossPromoActivity moreApps = (CrossPromoActivity) openFromFeedDrawer("More Apps");
		final WebView webView = (WebView) moreApps.findViewById(R.id.cross_promo_fragment_webview);
		// The wait holds until the web view has loaded exactly this https page on the server host.
		final String url = "https://" + ServerConfig.getInstance().getServerHost() + "/m/more-apps";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return url.equals(shadowOf(webView).getLastLoadedUrl());
			}
		});
		String cookies = CookieManager.getInstance().getCookie(url);
		// The session cookie must be set for the page's URL, so the page loads as the signed-in
		// user.
		assertTrue(cookies, cookies != null && cookies.contains("sweeper_session="));
	}

	private static Activity openFromFeedDrawer(String title) {
		BrowseActivity browse = launch(BrowseActivity.class, new Intent());
		// Fails at once if the drawer has no item with this title.
		assertTrue(clickDrawerItem(browse, title));
		return follow(browse);
	}

	/** Signs in by email through the app; the error message, or null once signed in. */
	private static String signIn(String email, String password) {
		final AtomicReference<String> result = new AtomicReference<String>();
		new AuthenticationService().requestService(AuthenticationService.LoginMode.EMAIL, email, password,
				new AuthenticationService.SuccessCallback() {
					@Override
					public void onSuccess(WishUser user, boolean isNewUser) {
						// Success stores an empty string because null means still waiting; an
						// empty error message would likewise read as success.
						result.set("");
					}
				}, new ApiService.DefaultFailureCallback() {
					@Override
					public void onFailure(String errorMessage) {
						result.set(errorMessage);
					}
				});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result.get() != null;
			}
		});
		return result.get().isEmpty() ? null : result.get();
	}
}
