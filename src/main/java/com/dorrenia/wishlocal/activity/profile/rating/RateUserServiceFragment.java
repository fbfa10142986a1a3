/*
 * Owns the two network services behind the rating screen and passes their results to the activity
 * and to RateUserFragment. loadRatingDetails fetches the user and any existing rating, then calls
 * the fragment's handleLoadingSuccess or, on failure, shows an error and calls
 * handleLoadingErrored. rateUser shows a loading dialog and sends the rating. Success shows a
 * thank-you prompt whose dismissal finishes the activity; failure shows an error and leaves the
 * screen open so the user can try again. Both services are created in initializeServices, and
 * cancelAllRequests uses them.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.model.WishUserRating;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserRatingDetailsService;
import com.dorrenia.wishlocal.api.service.standalone.RateUserService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

public class RateUserServiceFragment extends ServiceFragment<RateUserActivity> {
    private RateUserService mRateUserService;
    private GetUserRatingDetailsService mGetUserRatingDetailsService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        // Both services are assigned only here. cancelAllRequests dereferences them, so it relies
        // on this having run first.
        mRateUserService = new RateUserService();
        mGetUserRatingDetailsService = new GetUserRatingDetailsService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();

        mRateUserService.cancelAllRequests();
        mGetUserRatingDetailsService.cancelAllRequests();
    }

    public void loadRatingDetails(String userId) {
        mGetUserRatingDetailsService.requestService(userId, new GetUserRatingDetailsService.SuccessCallback() {
            @Override
            public void onSuccess(final WishUser user, final WishUserRating rating) {
                // The result goes to the fragment registered under FRAGMENT_TAG_MAIN_CONTENT,
                // which is the RateUserFragment that the activity creates as its main content.
                withUiFragment(new BaseFragment.UiTask<BaseActivity, RateUserFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, RateUserFragment uiFragment) {
                        uiFragment.handleLoadingSuccess(user, rating);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultCodeFailureCallback() {
            @Override
            public void onFailure(final String errorMessage, final int errorCode) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, RateUserFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, RateUserFragment uiFragment) {
                        // The dialog shows the server's message in every failure case. The
                        // handleLoadingErrored flag is true only when errorCode equals
                        // ERROR_CODE_USER_DELETED, so only then is the page's error text swapped
                        // for the deleted-account string.
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                        uiFragment.handleLoadingErrored(errorCode == GetUserRatingDetailsService.ERROR_CODE_USER_DELETED);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    public void rateUser(String userId, int rating, final String comment) {
        // The loading dialog opens before the request starts. Both callbacks hide it before they
        // show their own prompt.
        withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
            @Override
            public void performTask(RateUserActivity baseActivity) {
                baseActivity.showLoadingDialog();
            }
        });

        mRateUserService.requestService(userId, rating, comment, new ApiService.DefaultSuccessCallback() {
            @Override
            public void onSuccess() {
                withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
                    @Override
                    public void performTask(RateUserActivity baseActivity) {
                        baseActivity.hideLoadingDialog();

                        PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createOkDialog(baseActivity.getString(R.string.rating_submitted), baseActivity.getString(R.string.thanks_for_rating_submitted));
                        // Both handlers finish the activity, so the screen closes whether the
                        // thank-you prompt is cancelled or its button is pressed.
                        baseActivity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
                            @Override
                            public void onCancel(PromptDialogFragment promptDialog) {
                                withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
                                    @Override
                                    public void performTask(RateUserActivity baseActivity) {
                                        baseActivity.finishActivity();
                                    }
                                });
                            }

                            @Override
                            public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                                withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
                                    @Override
                                    public void performTask(RateUserActivity baseActivity) {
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
                withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
                    @Override
                    public void performTask(RateUserActivity baseActivity) {
                        String message = errorMessage;

                        // A failure without a server message falls back to the generic
                        // error_submitting_rating text, so the dialog always has something to
                        // show.
                        if (message == null) {
                            message = baseActivity.getString(R.string.error_submitting_rating);
                        }

                        // The activity is not finished here. The user stays on the form with the
                        // entered stars and comment and can submit again.
                        baseActivity.hideLoadingDialog();
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(message));
                    }
                });
            }
        });
    }
}
