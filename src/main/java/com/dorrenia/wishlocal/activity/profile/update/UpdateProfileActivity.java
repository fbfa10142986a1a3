package com.dorrenia.wishlocal.activity.profile.update;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

/**
 * Profile edit screen: UpdateProfileFragment holds the form, UpdateProfileServiceFragment sends
 * the changes. A new user (EXTRA_NEW_USER) may skip it.
 */
public class UpdateProfileActivity extends FullScreenActivity {
	public static final String EXTRA_NEW_USER = "ExtraNewUser";

	@Override
	protected ServiceFragment createServiceFragment() {
		return new UpdateProfileServiceFragment();
	}

	@Override
	protected UiFragment createMainContentFragment() {
		return new UpdateProfileFragment();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.update_profile);
	}

	public boolean isNewUser() {
		return getIntent().getBooleanExtra(EXTRA_NEW_USER, false);
	}

	/**
	 * Closes the screen; an updated profile is reported to the caller as RESULT_OK. Opened as the
	 * root of its task, closing leads on to the feed (getTaskRootIntent).
	 */
	public void handleCompletion(boolean profileUpdated) {
		if (profileUpdated) {
			setResult(RESULT_OK);
		}
		finishActivity();
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.UPDATE_PROFILE;
	}
}
