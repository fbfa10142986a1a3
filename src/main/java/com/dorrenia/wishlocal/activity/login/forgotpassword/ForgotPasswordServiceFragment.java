/*
 * Runs the password-reset request behind the forgot-password screen. resetPassword shows a loading
 * dialog and sends the email to ResetPasswordService. On success it replaces the loading dialog
 * with an OK prompt holding the returned message, and the activity finishes once that prompt is
 * closed. On failure it shows an error dialog instead. Each step reaches the activity through
 * withActivity. The service is created in initializeServices and cancelled along with the base
 * class's requests in cancelAllRequests.
 */
package com.dorrenia.wishlocal.activity.login.forgotpassword;

import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.ResetPasswordService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

public class ForgotPasswordServiceFragment extends ServiceFragment<ForgotPasswordActivity> {
    /**
     * Set in initializeServices; cancelAllRequests dereferences it, so it relies on that having
     * run first.
     */
    private ResetPasswordService mResetPasswordService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        mResetPasswordService = new ResetPasswordService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();

        // Cancels this fragment's own reset requests after the base class has cancelled the ones
        // it tracks.
        mResetPasswordService.cancelAllRequests();
    }

    /**
     * Starts an asynchronous reset for the given email; the result is shown only through dialogs,
     * and nothing is returned to the caller.
     */
    public void resetPassword(final String email) {
        withActivity(new BaseFragment.ActivityTask<ForgotPasswordActivity>() {
            @Override
            public void performTask(ForgotPasswordActivity baseActivity) {
                baseActivity.showLoadingDialog();
            }
        });

        // Both callbacks run after the request completes. They take the activity again from
        // withActivity rather than reusing an earlier reference.
        mResetPasswordService.requestService(email, new ResetPasswordService.SuccessCallback() {
            @Override
            public void onSuccess(final String successMessage) {
                withActivity(new BaseFragment.ActivityTask<ForgotPasswordActivity>() {
                    @Override
                    public void performTask(final ForgotPasswordActivity baseActivity) {
                        baseActivity.hideLoadingDialog();

                        // Uses the server-supplied success message as the body under a localized
                        // password_reset title.
                        PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createOkDialog(
                                baseActivity.getString(R.string.password_reset), successMessage);
                        // Whether the prompt is cancelled or any choice is picked, the activity
                        // finishes, so the screen closes after a successful reset.
                        baseActivity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
                            @Override
                            public void onCancel(PromptDialogFragment promptDialog) {
                                withActivity(new BaseFragment.ActivityTask<ForgotPasswordActivity>() {
                                    @Override
                                    public void performTask(ForgotPasswordActivity baseActivity) {
                                        baseActivity.finishActivity();
                                    }
                                });
                            }

                            @Override
                            public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                                withActivity(new BaseFragment.ActivityTask<ForgotPasswordActivity>() {
                                    @Override
                                    public void performTask(ForgotPasswordActivity baseActivity) {
                                        baseActivity.finishActivity();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new BaseFragment.ActivityTask<ForgotPasswordActivity>() {
                    @Override
                    public void performTask(ForgotPasswordActivity baseActivity) {
                        // A null error message falls back to the localized
                        // error_resetting_password text, so the dialog is never empty.
                        String dialogMessage = (errorMessage != null) ? errorMessage : baseActivity.getString(R.string.error_resetting_password);

                        // The loading dialog is dismissed before the error dialog opens, matching
                        // the success path.
                        baseActivity.hideLoadingDialog();
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }
}
