/*
 * Collects four text fields and submits them on the create button or on the keyboard's Done action
 * in the password field. A submit hides the keyboard, checks that every field has a value, and
 * passes the four values to the service fragment's signUp. A failed check shows one error prompt
 * through the activity and sends nothing. The values are read from the fields again when the
 * service task runs; they are not kept from the check.
 */
package com.dorrenia.wishlocal.activity.login.createaccount;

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
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

/**
 * Account creation form: first and last name, email and password, sent through the plain service
 * fragment's signUp.
 */
public class CreateAccountFragment extends UiFragment<CreateAccountActivity> {
	private EditText mFirstNameText;
	private EditText mLastNameText;
	private EditText mEmailText;
	private EditText mPasswordText;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.create_account_fragment;
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	@Override
	protected void initialize() {
		mFirstNameText = (EditText) findViewById(R.id.create_account_fragment_first_name_text);
		mLastNameText = (EditText) findViewById(R.id.create_account_fragment_last_name_text);
		mEmailText = (EditText) findViewById(R.id.create_account_fragment_email_text);
		mPasswordText = (EditText) findViewById(R.id.create_account_fragment_password_text);
		mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only Done in the password field submits; returning false for other actions
				// leaves them to their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					createAccount();
					handled = true;
				}
				return handled;
			}
		});

		findViewById(R.id.create_account_fragment_create_account_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});
	}

	/**
	 * Every field is required; one error dialog is shown for the first empty one.
	 */
	private boolean validateFields() {
		ArrayList<EditText> requiredFields = new ArrayList<EditText>();
		requiredFields.add(mFirstNameText);
		requiredFields.add(mLastNameText);
		requiredFields.add(mEmailText);
		requiredFields.add(mPasswordText);

		for (EditText field : requiredFields) {
			// A field counts as empty when extractEditTextValue returns null for it. The method
			// returns at the first such field, so with both first name and email empty only one
			// dialog appears.
			if (ViewUtil.extractEditTextValue(field) == null) {
				withActivity(new BaseFragment.ActivityTask<CreateAccountActivity>() {
					@Override
					public void performTask(CreateAccountActivity baseActivity) {
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.fill_in_all_fields)));
					}
				});
				return false;
			}
		}

		return true;
	}

	private void createAccount() {
		// The keyboard is hidden before validation, so it is also gone when the error dialog
		// opens.
		KeyboardUtil.hideKeyboard(this);
		if (!validateFields()) {
			return;
		}

		// signUp is called on the base ServiceFragment type, so this screen needs no service
		// fragment of its own.
		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ServiceFragment serviceFragment) {
				serviceFragment.signUp(ViewUtil.extractEditTextValue(mFirstNameText),
						ViewUtil.extractEditTextValue(mLastNameText),
						ViewUtil.extractEditTextValue(mEmailText),
						ViewUtil.extractEditTextValue(mPasswordText));
			}
		});
	}
}
