package com.dorrenia.wishlocal.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of the login and settings tests: following the screens a screen starts, the drawer, forms
 * and prompt dialogs.
 */
public class Screens {
	/** Signs out through the app, if signed in, closing the open screens as sign-out does. */
	public static void signOut() {
		if (!AuthenticationDataCenter.getInstance().isLoggedIn()) {
			return;
		}
		AppTestCase.closeScreens();
		final AtomicBoolean done = new AtomicBoolean();
		new AuthenticationService().logout(new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				done.set(true);
			}
		});
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done.get();
			}
		});
	}

	public static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The next screen the activity started, skipping requests without a component (permissions). */
	public static Intent nextScreen(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && next.getComponent() == null) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	/** Launches the next screen the activity started. */
	public static Activity follow(Activity activity) {
		return launch(nextScreen(activity));
	}

	/** Waits for the activity to start a screen, after a request, and launches it. */
	public static Activity awaitNext(final Activity activity) {
		final AtomicReference<Intent> next = new AtomicReference<Intent>();
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next.set(nextScreen(activity));
				return next.get() != null;
			}
		});
		return launch(next.get());
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) {
		try {
			return AppTestCase.launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the drawer entry with the title; returns false if there is none. */
	public static boolean clickDrawerItem(Activity activity, String title) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_activity_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (title.equals(drawer.getItemAtPosition(i).toString())) {
				return drawer.performItemClick(null, i, i);
			}
		}
		return false;
	}

	public static PromptDialogFragment promptDialog(FragmentActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PromptDialogFragment && fragment.getView() != null) {
				return (PromptDialogFragment) fragment;
			}
		}
		return null;
	}

	/** The message of the prompt dialog the activity shows, once it is shown. */
	public static String awaitDialog(final FragmentActivity activity) {
		AppTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return promptDialog(activity) != null;
			}
		});
		return ((TextView) promptDialog(activity).getView().findViewById(R.id.prompt_dialog_fragment_message)).getText().toString();
	}

	/** Taps the first choice (OK) of the shown prompt dialog. */
	public static void clickDialogOk(FragmentActivity activity) {
		((ViewGroup) promptDialog(activity).getView().findViewById(R.id.prompt_dialog_fragment_choices)).getChildAt(0).performClick();
		AppTestCase.settle(100);
	}
}
