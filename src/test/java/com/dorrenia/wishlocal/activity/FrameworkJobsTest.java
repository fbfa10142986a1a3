/*
 * Drives the app's base screen rules under Robolectric. Each test signs up or signs out through
 * the shared helpers, launches screens, and checks the intents they start through next(), which
 * consumes the shadow's record of started activities. Sign-in state lives in the
 * AuthenticationDataCenter singleton, so a test that needs a signed-out user calls signOut first;
 * signUp leaves its account signed in for the rest of the test. The public static helpers
 * clickDrawerItem, next, promptDialog and choose can be called from other test classes; choose
 * needs promptDialog to find a shown dialog with the text.
 */
package com.dorrenia.wishlocal.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.browse.BrowseFragment;
import com.dorrenia.wishlocal.activity.crosspromo.CrossPromoActivity;
import com.dorrenia.wishlocal.activity.login.LoginActivity;
import com.dorrenia.wishlocal.activity.messages.MessagesActivity;
import com.dorrenia.wishlocal.activity.notifications.NotificationsActivity;
import com.dorrenia.wishlocal.activity.picker.StringListPickerActivity;
import com.dorrenia.wishlocal.activity.product.sell.SellProductActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.activity.settings.changepassword.ChangePasswordActivity;
import com.dorrenia.wishlocal.activity.settings.datacontrol.DataControlSettingsActivity;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The framework: the start, the sign-in check, result callbacks and the side navigation.
 */
public class FrameworkJobsTest extends AppTestCase {
	@Test
	public void startShowsLoginSignedOutAndFeedSignedIn() {
		// signOut returns at once when no one is signed in, so this only makes sure the first
		// launch sees a signed-out session.
		signOut();
		// The same launcher intent is used for both launches, so only the sign-in state differs
		// between them.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		BrowseActivity feed = launch(BrowseActivity.class, launcher);
		// Signed out, the feed finishes itself at once and queues the login screen, which next()
		// checks by class name before it is launched.
		assertTrue(feed.isFinishing());
		LoginActivity login = launch(LoginActivity.class, next(feed, LoginActivity.class));
		assertTrue(visibleTexts(login.getWindow().getDecorView()).contains("Create Account"));

		signUp("Starter");
		// Granted before the signed-in launch; the checks below expect the feed to stay open and
		// start no other screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		feed = launch(BrowseActivity.class, launcher);
		// Lets pending requests and their callbacks run before checking that the feed stayed open.
		settle(300);
		assertFalse(feed.isFinishing());
		assertNull(shadowOf(feed).getNextStartedActivity());
		assertTrue(feed.getMainContentFragment() instanceof BrowseFragment && feed.getMainContentFragment().isAdded());
	}

	@Test
	public void signedOutUserIsSentToLogin() {
		signUp("Redirected");
		// Built here rather than through launch, so AppTestCase's cleanup list does not hold it
		// and the test drives its lifecycle itself; pause and stop put it in the background before
		// the session ends.
		ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class).setup();
		messages.pause().stop();
		signOut();
		// a screen left open sends the user on when it shows again
		messages.start().resume();
		Intent login = next(messages.get(), LoginActivity.class);
		// The login intent must both open a new task and clear the old one, so back cannot return
		// to the stale screen.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertTrue(messages.get().isFinishing());
		// a screen opened signed out shows nothing
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		next(profile, LoginActivity.class);
		assertNull(profile.getMainContentFragment());
	}

	@Test
	public void resultCodeCallbackIsDelivered() {
		signUp("Results");
		BrowseActivity activity = launch(BrowseActivity.class, new Intent());
		// One-element arrays let the anonymous callback store what it receives for the assertions
		// that follow.
		final Intent[] delivered = new Intent[1];
		final int[] deliveredCode = new int[] { -1 };
		// The returned request code is the key the activity uses to route a result back to this
		// callback, so it must be the code passed to startActivityForResult.
		int requestCode = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
			@Override
			public void onActivityResult(BaseActivity baseActivity, int code, int resultCode, Intent data) {
				deliveredCode[0] = resultCode;
				delivered[0] = data;
			}
		});
		activity.startActivityForResult(new Intent(activity, StringListPickerActivity.class), requestCode);
		Intent started = shadowOf(activity).getNextStartedActivity();
		Intent data = new Intent().putExtra("picked", "Blue");
		// receiveResult runs the activity's result handling as if the picker had finished with
		// RESULT_OK and this data.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
		assertEquals(Activity.RESULT_OK, deliveredCode[0]);
		assertEquals("Blue", delivered[0].getStringExtra("picked"));
	}

	@Test
	public void drawerOpensEachTopLevelScreenAndShares() {
		signUp("Drawer");
		BrowseActivity feed = launch(BrowseActivity.class, new Intent());
		// Parallel arrays: titles[i] is the drawer label that must open screens[i], so both must
		// keep the same order and length.
		Class<?>[] screens = { BrowseActivity.class, SellProductActivity.class, MessagesActivity.class,
				NotificationsActivity.class, ProfileActivity.class, ChangePasswordActivity.class,
				DataControlSettingsActivity.class, CrossPromoActivity.class };
		String[] titles = { "Browse", "Sell", "Messages", "Notifications", "Profile", "Change Password",
				"Data Control", "More Apps" };
		for (int i = 0; i < screens.length; i++) {
			clickDrawerItem(feed, titles[i]);
			Intent intent = next(feed, screens[i]);
			// Each opened screen is built from the drawer's own intent and given a short settle;
			// not finishing shows it accepted the signed-in user.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			settle(100);
			assertFalse(titles[i], screen.isFinishing());
		}

		clickDrawerItem(feed, "Invite Friends");
		// The drawer item starts a wrapper intent whose EXTRA_INTENT holds the ACTION_SEND share,
		// which is unwrapped here.
		Intent share = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("wishlocal://browse"));

		clickDrawerItem(feed, "Sign Out");
		// Logout finishes asynchronously, so the test polls the data center until the session is
		// gone, then settles so the feed can start the login screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AuthenticationDataCenter.getInstance().isLoggedIn();
			}
		});
		settle(100);
		next(feed, LoginActivity.class);
	}

	public static void clickDrawerItem(BrowseActivity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.drawer_activity_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by their toString with case ignored, so the titles above need not
			// follow the drawer's capitalisation.
			if (list.getItemAtPosition(i).toString().equalsIgnoreCase(title)) {
				// performItemClick needs a row view, so one is made from the adapter; idling the
				// main looper then runs the work the click posted.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no drawer item " + title);
	}

	/**
	 * The intent the activity started last, which must open the given screen.
	 */
	public static Intent next(Activity activity, Class<?> screen) {
		// The intent is consumed, so each started screen is checked once; when none was started
		// the null intent makes the class check fail with an exception.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The prompt dialog with this text that the activity shows, or null.
	 */
	public static PromptDialogFragment promptDialog(FragmentActivity activity, String text) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Fragments without a view are skipped, and the text is matched by containment among
			// the shown texts, so part of the message is enough.
			if (fragment instanceof PromptDialogFragment && fragment.getView() != null
					&& visibleTexts(fragment.getView()).contains(text)) {
				return (PromptDialogFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Clicks the choice with this title in the shown prompt dialog with the text.
	 */
	public static void choose(FragmentActivity activity, String text, String title) {
		// A missing dialog makes promptDialog return null and this line throw; every child of the
		// choices container is read as a TextView and matched on its exact text.
		ViewGroup choices = (ViewGroup) promptDialog(activity, text).getView().findViewById(R.id.prompt_dialog_fragment_choices);
		for (int i = 0; i < choices.getChildCount(); i++) {
			if (title.equals(((TextView) choices.getChildAt(i)).getText().toString())) {
				choices.getChildAt(i).performClick();
				// Gives the choice's click handling time to run before the caller checks its
				// effect.
				settle(50);
				return;
			}
		}
		throw new AssertionError("no choice " + title);
	}

	public static void signOut() {
		if (!AuthenticationDataCenter.getInstance().isLoggedIn()) {
			return;
		}
		// Logout is requested with no callback, so completion is seen only by polling the shared
		// sign-in state below.
		new AuthenticationService().logout(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AuthenticationDataCenter.getInstance().isLoggedIn();
			}
		});
	}
}
