/*
 * Lets the reset screen open signed out and supplies the two fragments the base activity builds.
 * ForgotPasswordFragment types its service task to ForgotPasswordServiceFragment, so that pairing
 * must be kept.
 */
package com.dorrenia.wishlocal.activity.login.forgotpassword;

import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.login.LoginActivity;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

/**
 * Password reset screen, opened from sign-in. ForgotPasswordServiceFragment sends the reset;
 * ForgotPasswordFragment holds the email field.
 */
public class ForgotPasswordActivity extends FullScreenActivity {
	@Override
	protected ServiceFragment createServiceFragment() {
		return new ForgotPasswordServiceFragment();
	}

	@Override
	protected UiFragment createMainContentFragment() {
		return new ForgotPasswordFragment();
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.forgot_password);
	}

	@Override
	public Intent getTaskRootIntent() {
		// Names LoginActivity, the root of the sign-in flow, with no extras or flags.
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		return intent;
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.FORGOT_PASSWORD;
	}
}
