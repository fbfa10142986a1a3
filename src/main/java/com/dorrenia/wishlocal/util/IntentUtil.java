package com.dorrenia.wishlocal.util;

import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Intent extras of the app's own Parcelable models, read with the app's class loader, and the
 * image chooser and share intents.
 */
public class IntentUtil {

	public static void putParcelableExtra(Intent intent, String key, Parcelable value) {
		intent.putExtra(key, value);
	}

	/**
	 * Null when the intent is null or has no such extra.
	 */
	public static Parcelable getParcelableExtra(Intent intent, String key) {
		if (intent == null) {
			return null;
		}
		intent.setExtrasClassLoader(IntentUtil.class.getClassLoader());
		return intent.getParcelableExtra(key);
	}

	public static void putParcelableArrayListExtra(Intent intent, String key, ArrayList<? extends Parcelable> value) {
		intent.putParcelableArrayListExtra(key, value);
	}

	/**
	 * Null when the intent is null or has no such extra.
	 */
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String key) {
		if (intent == null) {
			return null;
		}
		intent.setExtrasClassLoader(IntentUtil.class.getClassLoader());
		return intent.getParcelableArrayListExtra(key);
	}

	/**
	 * A chooser over the apps that can pick an image. The picked image comes back as the result
	 * intent's data URI.
	 */
	public static Intent getImageChooserIntent() {
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		return Intent.createChooser(pickIntent, null);
	}

	/**
	 * A chooser that shares plain text. Null when there is no text to share; the subject is
	 * optional.
	 */
	public static Intent getShareIntent(String subject, String text) {
		if (text == null) {
			return null;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if (subject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return Intent.createChooser(shareIntent, null);
	}
}
