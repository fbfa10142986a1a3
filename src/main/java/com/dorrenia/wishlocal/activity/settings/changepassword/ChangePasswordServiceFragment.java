/*
 * Sends one password change and turns its outcome into dialogs on ChangePasswordActivity: a
 * loading dialog while the request runs, then either a confirmation that closes the screen or an
 * error that leaves it open. The single service is built in initializeServices and cancelled in
 * cancelAllRequests, and every screen step goes through withActivity.
 */
package com.dorrenia.wishlocal.activity.settings.changepassword;

import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.ChangePasswordService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

/**
 * Sends the password change for ChangePasswordActivity and drives its loading, success and error
 * dialogs.
 */
public class ChangePasswordServiceFragment extends ServiceFragment<ChangePasswordActivity> {
	/**
	 * Null until initializeServices runs, which cancelAllRequests depends on.
	 */
	private ChangePasswordService mChangePasswordService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeServices() {
		super.initializeServices();

		mChangePasswordService = new ChangePasswordService();
	}

	@Override
	protected void cancelAllRequests() {
		super.cancelAllRequests();

		mChangePasswordService.cancelAllRequests();
	}

	/**
	 * The old password may be null (an account without one). On success the screen closes once the
	 * confirmation is dismissed; on failure it stays open.
	 */
	public void changePassword(String oldPassword, String newPassword) {
		withActivity(new BaseFragment.ActivityTask<ChangePasswordActivity>() {
			@Override
			public void performTask(ChangePasswordActivity baseActivity) {
				// Shown before the request, and both callbacks hide it before opening their own
				// dialog.
				baseActivity.showLoadingDialog();
			}
		});

		mChangePasswordService.requestService(oldPassword, newPassword, new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				withActivity(new BaseFragment.ActivityTask<ChangePasswordActivity>() {
					@Override
					public void performTask(ChangePasswordActivity baseActivity) {
						baseActivity.hideLoadingDialog();

						PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createOkDialog(
								baseActivity.getString(R.string.password_changed),
								baseActivity.getString(R.string.password_changed_message));
						// Dismissing the confirmation and picking its choice both call
						// finishActivity, so either way of leaving the prompt closes the screen.
						baseActivity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
							@Override
							public void onCancel(PromptDialogFragment promptDialog) {
								finishActivity();
							}

							@Override
							public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
								finishActivity();
							}
						});
					}
				});
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(final String errorMessage) {
				withActivity(new BaseFragment.ActivityTask<ChangePasswordActivity>() {
					@Override
					public void performTask(ChangePasswordActivity baseActivity) {
						// The server's message is preferred, and null falls back to the generic
						// password error string.
						String dialogMessage = (errorMessage != null) ? errorMessage : baseActivity.getString(R.string.error_changing_password);
						baseActivity.hideLoadingDialog();
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
					}
				});
			}
		});
	}

	/**
	 * Shares its name with the activity's own finishActivity and reaches it through withActivity,
	 * so the dialog callbacks need no activity reference.
	 */
	private void finishActivity() {
		withActivity(new BaseFragment.ActivityTask<ChangePasswordActivity>() {
			@Override
			public void performTask(ChangePasswordActivity baseActivity) {
				baseActivity.finishActivity();
			}
		});
	}
}
