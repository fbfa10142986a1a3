package com.dorrenia.wishlocal.activity.login.signin;

import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.login.LoginActivity;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

/**
 * Sign-in screen. The plain service fragment does the sign-in; SignInFragment holds the form.
 */
public class SignInActivity extends FullScreenActivity {
	/**
	 * Set by the relogin of an email user: only the email form is offered.
	 */
	public static final String EXTRA_EMAIL_ONLY = "ExtraEmailOnly";

	@Override
	protected UiFragment createMainContentFragment() {
		return new SignInFragment();
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.sign_in);
	}

	@Override
	public Intent getTaskRootIntent() {
		// As for account creation, the login screen is the root of the sign-in flow.
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		return intent;
	}

	public boolean isEmailOnly() {
		return getIntent().getBooleanExtra(EXTRA_EMAIL_ONLY, false);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.SIGN_IN;
	}
}
