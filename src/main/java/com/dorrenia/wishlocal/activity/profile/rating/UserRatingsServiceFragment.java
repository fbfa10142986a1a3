/*
 * Issues the ratings page requests for UserRatingsFragment and routes their results back to it.
 * The request service is created in initializeServices and cancelled with the other requests in
 * cancelAllRequests. loadRatings passes success data to handleLoadingSuccess and failures to
 * handleLoadingErrored, reaching the fragment by the main content tag. isRatingLoadingPending lets
 * the UI skip overlapping page requests.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import android.os.Bundle;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishUserRating;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserRatingsService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import java.util.ArrayList;

public class UserRatingsServiceFragment extends ServiceFragment<UserRatingsActivity> {
    private GetUserRatingsService mGetUserRatingsService;

    /**
     * The number of ratings asked for per request. The fragment relies on the server's next offset
     * instead of adding this value itself.
     */
    public static final int PAGE_SIZE = 25;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        mGetUserRatingsService = new GetUserRatingsService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();

        mGetUserRatingsService.cancelAllRequests();
    }

    public boolean isRatingLoadingPending() {
        return mGetUserRatingsService.isPending();
    }

    public void loadRatings(final String userId, final int offset, int count) {
        mGetUserRatingsService.requestService(userId, offset, count, new GetUserRatingsService.SuccessCallback() {
            @Override
            public void onSuccess(final ArrayList<WishUserRating> ratings, final int nextOffset, final boolean noMoreItems) {
                // Results are delivered through withUiFragment using the main content tag, instead
                // of holding a reference to the UI fragment.
                withUiFragment(new BaseFragment.UiTask<BaseActivity, UserRatingsFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, UserRatingsFragment uiFragment) {
                        uiFragment.handleLoadingSuccess(ratings, nextOffset, noMoreItems);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, UserRatingsFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, UserRatingsFragment uiFragment) {
                        // Only a failed first page, at offset 0, shows an error dialog. Failures
                        // on later pages only mark the loading view as errored, which halts
                        // scroll-triggered loading.
                        if (offset == 0) {
                            baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                        }
                        uiFragment.handleLoadingErrored();
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }
}
