/*
 * Builds the change-password form: initialize finds the views, shows the logged-in email from
 * ProfileDataCenter or hides that line when no email is stored, and wires both the button and the
 * keyboard Done action to changePassword. changePassword hides the keyboard and checks that a new
 * password was entered. If it was, it passes the old and new values to the
 * ChangePasswordServiceFragment; if not, it opens an error dialog through the activity instead.
 */
package com.dorrenia.wishlocal.activity.settings.changepassword;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

public class ChangePasswordFragment extends UiFragment<ChangePasswordActivity> {
	/**
	 * Both fields are assigned once in initialize and read each time changePassword runs.
	 */
	private EditText mOldPasswordText, mNewPasswordText;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.change_password_fragment;
	}

	@Override
	protected void initialize() {
		TextView emailText = (TextView) findViewById(R.id.change_password_fragment_email_text);
		if (ProfileDataCenter.getInstance().getEmail() != null) {
			emailText.setText(getString(R.string.logged_in_email, ProfileDataCenter.getInstance().getEmail()));
		} else {
			emailText.setVisibility(View.GONE);
		}
		
		mOldPasswordText = (EditText) findViewById(R.id.change_password_fragment_old_password_text);
		mNewPasswordText = (EditText) findViewById(R.id.change_password_fragment_new_password_text);
		mNewPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Only the Done action submits; returning false for any other action leaves it to
            	// the editor's default handling.
            	boolean handled = false;
            	if (actionId == EditorInfo.IME_ACTION_DONE) {
            		changePassword();
                    handled = true;
                }
                return handled;
			}
		});
		
		TextView changePasswordButton = (TextView) findViewById(R.id.change_password_fragment_change_password_button);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	/**
	 * Returns false and shows one error dialog at the first listed field whose extracted value is
	 * null; the new password field is the only entry in the list.
	 */
	private boolean validateFields() {
		ArrayList<EditText> requiredFields = new ArrayList<EditText>();
		requiredFields.add(mNewPasswordText);
		
		for (EditText field : requiredFields) {
			if (ViewUtil.extractEditTextValue(field) == null) {
				withActivity(new BaseFragment.ActivityTask<ChangePasswordActivity>() {
					@Override
					public void performTask(final ChangePasswordActivity baseActivity) {
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.new_password_missing_error)));
					}
				});
				return false;
			}
		}
		
		return true;
	}
	
	private void changePassword() {
		// The keyboard is hidden before validation, so it is already closed whether the error
		// dialog opens or the request goes out.
		KeyboardUtil.hideKeyboard(this);
		if (!validateFields()) {
			return;
		}

		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ChangePasswordServiceFragment>() {
			@Override
			public void performTask(final BaseActivity baseActivity, final ChangePasswordServiceFragment serviceFragment) {
				// Both values are extracted again here rather than reused from validation.
				serviceFragment.changePassword(ViewUtil.extractEditTextValue(mOldPasswordText), ViewUtil.extractEditTextValue(mNewPasswordText));
			}
		});
	}
}
