/*
 * Reads one email field and acts on the reset button or on the Done key. It hides the keyboard,
 * then either shows an error prompt for an empty value or passes the email to
 * ForgotPasswordServiceFragment's resetPassword. The email is extracted once into a final local,
 * so the service task sends exactly the value that was checked.
 */
package com.dorrenia.wishlocal.activity.login.forgotpassword;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

/**
 * The email field of the password reset.
 */
public class ForgotPasswordFragment extends UiFragment<ForgotPasswordActivity> {
	private EditText mEmailText;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.forgot_password_fragment;
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	@Override
	protected void initialize() {
		mEmailText = (EditText) findViewById(R.id.forgot_password_fragment_email_text);
		mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Other editor actions return false, which leaves them to their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					resetPassword();
					handled = true;
				}
				return handled;
			}
		});

		findViewById(R.id.forgot_password_fragment_reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	private void resetPassword() {
		KeyboardUtil.hideKeyboard(this);
		final String email = ViewUtil.extractEditTextValue(mEmailText);
		// A null from extractEditTextValue means there is no email to send; the method stops here
		// and no request is made.
		if (email == null) {
			withActivity(new BaseFragment.ActivityTask<ForgotPasswordActivity>() {
				@Override
				public void performTask(ForgotPasswordActivity baseActivity) {
					baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.fill_in_all_fields)));
				}
			});
			return;
		}

		// The task is typed to ForgotPasswordServiceFragment, so it depends on
		// ForgotPasswordActivity creating that class as its service fragment.
		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ForgotPasswordServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ForgotPasswordServiceFragment serviceFragment) {
				serviceFragment.resetPassword(email);
			}
		});
	}
}
