package com.dorrenia.wishlocal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real application under Robolectric against the server stand-in, started once per run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static ApiServer sServer;
	private static int sAccountCount;
	private static final List<ActivityController<?>> sLaunched = new ArrayList<ActivityController<?>>();

	/** Each test gets a fresh server, so a feed's farthest band holds only the test's own items. */
	@Before
	public void pointAppAtServer() {
		sServer = ApiServer.start(0);
		String host = "127.0.0.1:" + sServer.getPort();
		ServerConfig.getInstance().setServerHost(host);
		ServerConfig.getInstance().setGoogleHost(host);
	}

	/**
	 * Closes every screen a test opened, as the system does when their task goes, so that none of
	 * them goes on working on the next steps.
	 */
	@After
	public void closeScreensAfterTest() {
		closeScreens();
		sServer.stop();
	}

	public static void closeScreens() {
		for (ActivityController<?> controller : sLaunched) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		sLaunched.clear();
	}

	/**
	 * Runs the main looper until the condition holds, while the app's requests run on their threads.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		fail("condition not reached");
	}

	/**
	 * Runs the main looper for the given time, so that pending requests and their callbacks finish.
	 */
	public static void settle(long millis) {
		final long end = System.currentTimeMillis() + millis;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/**
	 * Creates a new account through the app's own sign-up and leaves it signed in.
	 */
	public static WishUser signUp(String firstName) {
		final AtomicReference<WishUser> user = new AtomicReference<WishUser>();
		final String email = firstName.toLowerCase() + (++sAccountCount) + "-" + System.nanoTime() + "@example.com";
		new AuthenticationService().requestSignUp(firstName, "Tester", email, "secret1", new AuthenticationService.SuccessCallback() {
			@Override
			public void onSuccess(WishUser signedIn, boolean isNewUser) {
				user.set(signedIn);
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				fail(errorMessage);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return user.get() != null && AuthenticationDataCenter.getInstance().isLoggedIn();
			}
		});
		return user.get();
	}

	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		sLaunched.add(controller);
		T activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The texts of the shown text views under the view, one per line.
	 */
	public static String visibleTexts(View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
