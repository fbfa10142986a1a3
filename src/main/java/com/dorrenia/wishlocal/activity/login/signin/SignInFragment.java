/*
 * Builds the sign-in form and sends its input to the base service fragment's login, either with
 * email and password or with a social login mode. When the activity is email-only, the social area
 * is hidden. Otherwise Facebook always gets a listener, and Google gets one only when
 * GoogleManager allows Play services; if not, the Google button is hidden. The forgot-password
 * button opens ForgotPasswordActivity on top of this screen. Email sign-in hides the keyboard and
 * checks both fields first; social sign-in skips both steps.
 */
package com.dorrenia.wishlocal.activity.login.signin;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.login.forgotpassword.ForgotPasswordActivity;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.social.google.GoogleManager;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

/**
 * Sign-in form: email and password, a link to the password reset and, unless the screen is
 * email-only, Facebook and Google sign-in.
 */
public class SignInFragment extends UiFragment<SignInActivity> {
	private EditText mEmailText;
	private EditText mPasswordText;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.sign_in_fragment;
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	@Override
	protected void initialize() {
		View socialArea = findViewById(R.id.sign_in_fragment_social_area);
		// When the area is hidden, its buttons get no listeners at all.
		if (getBaseActivity().isEmailOnly()) {
			socialArea.setVisibility(View.GONE);
		} else {
			findViewById(R.id.sign_in_fragment_facebook_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					socialLogin(AuthenticationService.LoginMode.FACEBOOK);
				}
			});

			View googleButton = findViewById(R.id.sign_in_fragment_google_button);
			// Without Play services the Google button is hidden rather than shown without a
			// listener.
			if (GoogleManager.isGooglePlayServicesAllowed()) {
				googleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						socialLogin(AuthenticationService.LoginMode.GOOGLE);
					}
				});
			} else {
				googleButton.setVisibility(View.GONE);
			}
		}

		// The text fields are looked up in both modes, since email sign-in is offered either way.
		mEmailText = (EditText) findViewById(R.id.sign_in_fragment_email_text);
		mPasswordText = (EditText) findViewById(R.id.sign_in_fragment_password_text);
		mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action signs in; other actions keep their default handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					signIn();
					handled = true;
				}
				return handled;
			}
		});

		findViewById(R.id.sign_in_fragment_sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});

		findViewById(R.id.sign_in_fragment_forgot_password_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset screen is started without finishing this one, so going back from it
				// returns to the form.
				withActivity(new BaseFragment.ActivityTask<SignInActivity>() {
					@Override
					public void performTask(SignInActivity baseActivity) {
						Intent intent = new Intent();
						intent.setClass(baseActivity, ForgotPasswordActivity.class);
						baseActivity.startActivity(intent);
					}
				});
			}
		});
	}

	/**
	 * Shows one error dialog for the first empty field and returns false.
	 */
	private boolean validateFields() {
		ArrayList<EditText> requiredFields = new ArrayList<EditText>();
		requiredFields.add(mEmailText);
		requiredFields.add(mPasswordText);

		for (EditText field : requiredFields) {
			// The method returns at the first null value, so each attempt shows at most one
			// dialog, whichever field is empty.
			if (ViewUtil.extractEditTextValue(field) == null) {
				withActivity(new BaseFragment.ActivityTask<SignInActivity>() {
					@Override
					public void performTask(SignInActivity baseActivity) {
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.fill_in_all_fields)));
					}
				});
				return false;
			}
		}

		return true;
	}

	private void signIn() {
		// The keyboard is hidden first, so it is down whether validation shows a dialog or the
		// login goes ahead.
		KeyboardUtil.hideKeyboard(this);
		if (!validateFields()) {
			return;
		}

		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ServiceFragment serviceFragment) {
				// Both values are extracted again when the task runs; validation has just seen
				// them as non-null.
				serviceFragment.login(ViewUtil.extractEditTextValue(mEmailText), ViewUtil.extractEditTextValue(mPasswordText));
			}
		});
	}

	/**
	 * No keyboard hiding or field check is done here: the social modes use no form input, and only
	 * the mode is passed to login.
	 */
	private void socialLogin(final AuthenticationService.LoginMode loginMode) {
		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ServiceFragment serviceFragment) {
				serviceFragment.login(loginMode);
			}
		});
	}
}
