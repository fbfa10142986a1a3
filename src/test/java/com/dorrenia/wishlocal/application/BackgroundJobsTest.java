/*
 * Drives work the app starts by itself, under Robolectric: push registration, the delayed local
 * notification, the rate prompt, the information dialog, the update prompt, account deletion and
 * the image cache. Tests go through real services and screens and wait on polled conditions with
 * waitFor or settle. Where a delay matters, they move time with the main looper's shadow. The
 * private helpers at the end wrap each asynchronous service call in a holder its callback fills,
 * and block until it is set. Helpers from FrameworkJobsTest find dialogs by title, answer them,
 * and read the next started activity.
 */
package com.dorrenia.wishlocal.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.link.DeepLinkActivity;
import com.dorrenia.wishlocal.activity.login.LoginActivity;
import com.dorrenia.wishlocal.activity.settings.changepassword.ChangePasswordActivity;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.api.service.standalone.DownloadImageService;
import com.dorrenia.wishlocal.api.service.standalone.GetConfigService;
import com.dorrenia.wishlocal.api.service.standalone.GetPushRegistrationIdService;
import com.dorrenia.wishlocal.api.service.standalone.UploadImageService;
import com.dorrenia.wishlocal.api.service.standalone.UploadProfileImageService;
import com.dorrenia.wishlocal.dialog.InformationDialogFragment;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorrenia.wishlocal.activity.FrameworkJobsTest.choose;
import static com.dorrenia.wishlocal.activity.FrameworkJobsTest.clickDrawerItem;
import static com.dorrenia.wishlocal.activity.FrameworkJobsTest.next;
import static com.dorrenia.wishlocal.activity.FrameworkJobsTest.promptDialog;
import static com.dorrenia.wishlocal.activity.FrameworkJobsTest.signOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the parts the app runs by itself.
 */
public class BackgroundJobsTest extends AppTestCase {
	/**
	 * Dialog titles used by promptDialog and choose to find the prompts; they must match the app's
	 * text exactly.
	 */
	private static final String RATE = "Rate WishLocal";
	/**
	 * Names 1.0, the same as the installed version name that outdatedVersionPromptsUpdate checks
	 * first.
	 */
	private static final String UPDATE = "Version 1.0 of WishLocal is available.";

	@Test
	public void pushRegistrationAfterSignInKeepsTokenForItsVersion() {
		signOut();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		// The nanoTime suffix makes the address new on each run, so sign-up never meets an
		// existing account.
		login.getServiceFragment().signUp("Push", "Tester", "push" + System.nanoTime() + "@example.com", "secret1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PreferenceUtil.getString("PushToken") != null;
			}
		});
		final String token = PreferenceUtil.getString("PushToken");
		assertTrue(token, token.startsWith("push-"));
		// The stored app version ties the kept token to the build that registered it.
		assertEquals(WishLocalApplication.getVersionCode(), PreferenceUtil.getInt("PushAppVersion", 0));

		// Asking again under the same version returns the kept token unchanged.
		assertEquals(token, requestPushToken());
		// a token kept from another version of the app is registered anew
		PreferenceUtil.setInt("PushAppVersion", WishLocalApplication.getVersionCode() + 1);
		String renewed = requestPushToken();
		assertNotEquals(token, renewed);
		assertEquals(renewed, PreferenceUtil.getString("PushToken"));
	}

	@Test
	public void localNotificationAfterItsDelayInBackground() {
		signUp("Noel");
		// The delay comes from the config loaded at sign-up. The looper clock is moved one second
		// short of it, then two seconds more to pass it.
		long delay = ConfigDataCenter.getInstance().getLocalNotification().getDelaySeconds();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<BrowseActivity> feed = Robolectric.buildActivity(BrowseActivity.class).setup();
		// Pausing and stopping the only activity puts the app in the background, which starts the
		// notification countdown.
		feed.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay - 1));
		assertEquals(0, shadowOf(manager).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(ConfigDataCenter.getInstance().getLocalNotification().getMessage(),
				notification.extras.getString(Notification.EXTRA_TEXT));

		// back in the foreground before the delay: nothing is posted
		manager.cancelAll();
		// Going to the background and coming back before the delay must drop the pending
		// notification, so idling delay + 1 seconds afterwards leaves the manager empty.
		feed.start().resume().pause().stop();
		feed.start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay + 1));
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void rateAppPromptAfterFiveForegroundsOnce() {
		// a user the sign-in screens did not set up (signed in before) is not asked
		signUp("Reto");
		ActivityController<BrowseActivity> before = Robolectric.buildActivity(BrowseActivity.class).setup();
		// settle lets any prompt appear before promptDialog looks for it.
		settle(50);
		assertNull(promptDialog(before.get(), RATE));
		before.pause().stop().destroy();

		signOut();
		// This user signs up through LoginActivity's service fragment, the path the prompt rule
		// below depends on.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().getServiceFragment().signUp("Rita", "Tester", "rita" + System.nanoTime() + "@example.com", "secret1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AuthenticationDataCenter.getInstance().isLoggedIn();
			}
		});
		login.pause().stop().destroy();
		// remind me later asks again five foregrounds later; no thanks never again
		for (int foreground = 1; foreground <= 11; foreground++) {
			ActivityController<ChangePasswordActivity> screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
			settle(20);
			boolean prompted = promptDialog(screen.get(), RATE) != null;
			// Each new screen setup counts as one foreground, and prompts are expected only at 5
			// and 10. Choosing Remind me later at 5 makes 10 ask again; No, thanks at 10 leaves 11
			// silent.
			assertEquals("foreground " + foreground, foreground == 5 || foreground == 10, prompted);
			if (prompted) {
				choose(screen.get(), RATE, foreground == 5 ? "Remind me later" : "No, thanks");
			}
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void informationDialogShownOnceInItsSilenceInterval() {
		signUp("Ines");
		BrowseActivity feed = launch(BrowseActivity.class, new Intent());
		// The config loaded at sign-up includes a dialog the feed shows as it opens, with Welcome
		// among its texts.
		InformationDialogFragment dialog = informationDialog(feed);
		assertTrue(visibleTexts(dialog.getView()).contains("Welcome"));
		// Pressing the dialog's button dismisses it and starts its silence interval.
		dialog.getView().findViewById(R.id.information_dialog_fragment_button).performClick();
		settle(50);
		assertNull(informationDialog(feed));

		// the config comes again on the same screen: silenced
		reloadConfig();
		assertNull(informationDialog(feed));
		// once the silence is over it shows again on the screen the user is on
		PreferenceUtil.setLong("InformationDialogSilence_welcome", System.currentTimeMillis() - 1000);
		reloadConfig();
		assertNotNull(informationDialog(feed));
	}

	@Test
	public void outdatedVersionPromptsUpdate() {
		signUp("Vera");
		assertEquals("1.0", WishLocalApplication.getVersionNumber());
		ActivityController<BrowseActivity> feed = Robolectric.buildActivity(BrowseActivity.class).setup();
		settle(500);
		assertNull(promptDialog(feed.get(), UPDATE));

		feed.pause().stop();
		// The installed version name is lowered below the announced 1.0. The check runs again when
		// the feed returns to the foreground.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		feed.start().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return promptDialog(feed.get(), UPDATE) != null;
			}
		});
		choose(feed.get(), UPDATE, "Update");
		Intent store = shadowOf(feed.get()).getNextStartedActivity();
		assertEquals("market://details?id=com.dorrenia.wishlocal", store.getDataString());
	}

	@Test
	public void deletedAccountIsSignedOutWithoutRelogin() {
		signOut();
		String email = "dora" + System.nanoTime() + "@example.com";
		// Creates the account, uploads a profile image, then signs in again by email, all before
		// the deletion.
		authenticate(true, email);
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
		authenticate(false, email);

		BrowseActivity feed = launch(BrowseActivity.class, new Intent());
		// Deletion is started from the drawer item and then confirmed in its dialog.
		clickDrawerItem(feed, "Delete account");
		choose(feed, "Delete your account?", "Yes");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AuthenticationDataCenter.getInstance().isLoggedIn();
			}
		});
		settle(100);
		LoginActivity login = launch(LoginActivity.class, next(feed, LoginActivity.class));
		// The saved user image is still stored after deletion, yet the relogin area stays hidden.
		assertNotNull(PreferenceUtil.getInsecureJSONObject("LoggedInUserImage"));
		assertEquals(View.GONE, login.findViewById(R.id.login_fragment_relogin_area).getVisibility());
		// Signing in again fails with the server's message, which shows the account is gone.
		assertEquals("No account exists for this email address.", authenticate(false, email));
	}

	@Test
	public void deleteAccountLinkFromOutsideAsksOnTheFeedThenDeletes() {
		signOut();
		String email = "dan" + System.nanoTime() + "@example.com";
		authenticate(true, email);
		DeepLinkActivity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("wishlocal://settings/delete_account")));
		BrowseActivity feed = launch(BrowseActivity.class, next(link, BrowseActivity.class));
		choose(feed, "Delete your account?", "Yes");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AuthenticationDataCenter.getInstance().isLoggedIn();
			}
		});
		assertEquals("No account exists for this email address.", authenticate(false, email));
	}

	@Test
	public void imagesAreDownloadedIntoTheCacheAndClearedOnSignOut() {
		signUp("Ivo");
		final AtomicReference<String> url = new AtomicReference<String>();
		// Uploads a 30 by 20 bitmap to get a real image URL back from the server.
		new UploadImageService().requestService(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), null,
				new UploadImageService.SuccessCallback() {
					@Override
					public void onSuccess(String imageUrl, String imageName) {
						url.set(imageUrl);
					}
				}, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return url.get() != null;
			}
		});
		// Slot 0 receives the real download and slot 1 the missing one. Each ends as a Bitmap or
		// the string "failed".
		final Object[] loaded = new Object[2];
		ImageHttpPrefetcher.requestImage(url.get(), imageCallback(loaded, 0));
		// Prefixing missing- to the file name after /images/ gives a URL with no image behind it,
		// so its callback must report failure.
		ImageHttpPrefetcher.requestImage(url.get().replace("/images/", "/images/missing-"), imageCallback(loaded, 1));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded[0] != null && loaded[1] != null;
			}
		});
		assertTrue(loaded[0] instanceof Bitmap);
		assertEquals(loaded[0], ImageHttpPrefetcher.getCachedImage(url.get()));
		assertEquals("failed", loaded[1]);
		final File directory = DownloadImageService.getCacheDirectory();
		// The disk copy is named by the URL passed through Uri.encode, inside
		// DownloadImageService's cache directory.
		assertTrue(new File(directory, Uri.encode(url.get())).exists());

		signOut();
		// Sign-out empties the memory cache at once, but the directory is polled because its files
		// are removed later.
		assertNull(ImageHttpPrefetcher.getCachedImage(url.get()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return directory.listFiles().length == 0;
			}
		});
	}

	/**
	 * Stores the Bitmap on load, or the marker "failed" on failure, in its slot, so a waiter can
	 * stop on either outcome.
	 */
	private static ImageHttpPrefetcher.ImageCallback imageCallback(final Object[] results, final int index) {
		return new ImageHttpPrefetcher.ImageCallback() {
			@Override
			public void onImageLoaded(String url, Bitmap bitmap) {
				results[index] = bitmap;
			}

			@Override
			public void onImageFailed(String url) {
				results[index] = "failed";
			}
		};
	}

	/**
	 * Signs up or in by email; returns the error message, or null once signed in.
	 */
	private static String authenticate(boolean signUp, String email) {
		// Null until a callback runs, then set on either outcome. Success stores the empty string,
		// and String.valueOf turns a null error message into the text "null", so the waiter stops
		// either way.
		final AtomicReference<String> result = new AtomicReference<String>();
		AuthenticationService.SuccessCallback success = new AuthenticationService.SuccessCallback() {
			@Override
			public void onSuccess(WishUser user, boolean isNewUser) {
				result.set("");
			}
		};
		ApiService.DefaultFailureCallback failure = new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				result.set(String.valueOf(errorMessage));
			}
		};
		if (signUp) {
			new AuthenticationService().requestSignUp("Dora", "Tester", email, "secret1", success, failure);
		} else {
			new AuthenticationService().requestService(AuthenticationService.LoginMode.EMAIL, email, "secret1", success, failure);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result.get() != null;
			}
		});
		// The empty string means success and is returned as null.
		return result.get().isEmpty() ? null : result.get();
	}

	/**
	 * Passes no failure callback and waits only for a registration id.
	 */
	private static String requestPushToken() {
		final AtomicReference<String> token = new AtomicReference<String>();
		new GetPushRegistrationIdService().requestService(new GetPushRegistrationIdService.SuccessCallback() {
			@Override
			public void onSuccess(String registrationId) {
				token.set(registrationId);
			}
		}, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return token.get() != null;
			}
		});
		return token.get();
	}

	/**
	 * Fetches the config again and waits for it, then settles 50 ms so the screen can react, as
	 * the information dialog does.
	 */
	private static void reloadConfig() {
		final boolean[] done = new boolean[1];
		new GetConfigService().requestService(new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}
		}, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		settle(50);
	}

	/**
	 * Returns the first InformationDialogFragment that has a view; fragments without a view count
	 * as not shown.
	 */
	private static InformationDialogFragment informationDialog(BrowseActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof InformationDialogFragment && fragment.getView() != null) {
				return (InformationDialogFragment) fragment;
			}
		}
		return null;
	}
}
