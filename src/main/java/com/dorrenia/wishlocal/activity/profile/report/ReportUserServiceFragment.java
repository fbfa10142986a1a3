/*
 * Runs the two network actions of the report-user screen: reporting a user with a comment, and
 * blocking or unblocking a user. It routes their results back to the activity and to
 * ReportUserFragment. Each action shows the activity's loading dialog, sends its request through
 * its own standalone service, and hides that dialog in both the success and failure callbacks
 * before showing a prompt or updating the UI. A successful report finishes the screen once its
 * confirmation prompt is closed or answered; a successful block change is passed to
 * ReportUserFragment.handleBlockUserSuccess.
 */
package com.dorrenia.wishlocal.activity.profile.report;

import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.BlockUserService;
import com.dorrenia.wishlocal.api.service.standalone.ReportUserService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

public class ReportUserServiceFragment extends ServiceFragment<ReportUserActivity> {
    /**
     * There is one service per action; both are created in initializeServices and cancelled
     * together in cancelAllRequests.
     */
    private ReportUserService mReportUserService;
    private BlockUserService mBlockUserService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();
        mReportUserService = new ReportUserService();
        mBlockUserService = new BlockUserService();
    }

    @Override
    protected void cancelAllRequests() {
        // This dereferences both services built in initializeServices, so it relies on that method
        // having run first; the base class cancels its own requests before the two local services
        // are cancelled.
        super.cancelAllRequests();
        mReportUserService.cancelAllRequests();
        mBlockUserService.cancelAllRequests();
    }

    public void reportUser(final String userId, final String comment) {
        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
            @Override
            public void performTask(ReportUserActivity baseActivity) {
                // The loading dialog is shown before the request is sent, and each callback below
                // hides it before showing its own dialog.
                baseActivity.showLoadingDialog();
            }
        });

        mReportUserService.requestService(
                userId, comment, new ApiService.DefaultSuccessCallback() {
                    @Override
                    public void onSuccess() {
                        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
                            @Override
                            public void performTask(ReportUserActivity baseActivity) {
                                baseActivity.hideLoadingDialog();
                                PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createOkDialog(
                                        baseActivity.getString(R.string.report_submitted),
                                        baseActivity.getString(R.string.thanks_for_report_submitted));
                                // Closing the dialog and picking any choice both lead to the same
                                // completion, so after a successful report the screen always
                                // finishes and returns the user to the caller.
                                baseActivity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
                                    @Override
                                    public void onCancel(PromptDialogFragment promptDialog) {
                                        // Completion goes through ReportUserFragment, found by the
                                        // main-content tag, so the result carries that fragment's
                                        // current mUser, including any block change.
                                        withUiFragment(new BaseFragment.UiTask<BaseActivity, ReportUserFragment>() {
                                            @Override
                                            public void performTask(BaseActivity baseActivity, ReportUserFragment uiFragment) {
                                                uiFragment.handleCompletion();
                                            }
                                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                                    }

                                    @Override
                                    public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                                        withUiFragment(new BaseFragment.UiTask<BaseActivity, ReportUserFragment>() {
                                            @Override
                                            public void performTask(BaseActivity baseActivity, ReportUserFragment uiFragment) {
                                                uiFragment.handleCompletion();
                                            }
                                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                                    }
                                });
                            }
                        });
                    }
                }, new ApiService.DefaultFailureCallback() {
                    @Override
                    public void onFailure(final String errorMessage) {
                        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
                            @Override
                            public void performTask(ReportUserActivity baseActivity) {
                                // A null server message falls back to the generic report-error
                                // text; the loading dialog is then hidden before the error prompt
                                // appears.
                                String errorText = errorMessage != null ?
                                        errorMessage : baseActivity.getString(R.string.error_submitting_report);
                                baseActivity.hideLoadingDialog();
                                baseActivity.startDialog(
                                        PromptDialogFragment.createErrorDialog(errorText));
                            }
                        });
                    }
                });
    }

    /**
     * ReportUserFragment chooses shouldBlock as the opposite of the user's current flag: true
     * blocks and false unblocks.
     */
    public void blockUser(final String blockeeId, final boolean shouldBlock) {
        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
            @Override
            public void performTask(ReportUserActivity baseActivity) {
                baseActivity.showLoadingDialog();
            }
        });

        mBlockUserService.requestService(
                blockeeId, shouldBlock, new BlockUserService.SuccessCallback() {
                    @Override
                    public void onSuccess(final WishUser user) {
                        // The success must reach ReportUserFragment so that it can update mUser
                        // and its block texts. The user passed along may be null, in which case
                        // the fragment flips its own flag instead.
                        withUiFragment(new BaseFragment.UiTask<BaseActivity, ReportUserFragment>() {
                            @Override
                            public void performTask(BaseActivity baseActivity, ReportUserFragment uiFragment) {
                                baseActivity.hideLoadingDialog();
                                uiFragment.handleBlockUserSuccess(user);
                            }
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                }, new ApiService.DefaultFailureCallback() {
                    @Override
                    public void onFailure(final String errorMessage) {
                        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
                            @Override
                            public void performTask(ReportUserActivity baseActivity) {
                                // On failure, only the loading dialog is hidden and the error is
                                // shown. mUser and the block texts are left unchanged, so the
                                // button still offers the same action.
                                baseActivity.hideLoadingDialog();
                                baseActivity.startDialog(
                                        PromptDialogFragment.createErrorDialog(errorMessage));
                            }
                        });
                    }
                });
    }

}
