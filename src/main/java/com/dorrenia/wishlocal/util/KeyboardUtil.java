/*
 * Hides the soft keyboard for an activity, or for a fragment through its host activity. The
 * fragment overload only hands off to the activity overload.
 */
package com.dorrenia.wishlocal.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorrenia.wishlocal.activity.BaseFragment;

/**
 * Hides the soft keyboard.
 */
public class KeyboardUtil {

	/**
	 * Does nothing when the fragment is not attached to an activity.
	 */
	public static void hideKeyboard(BaseFragment fragment) {
		Activity activity = fragment.getActivity();
		if (activity != null) {
			hideKeyboard(activity);
		}
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused, the decor view's window token still names the activity's window,
		// so the keyboard can still be hidden.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
