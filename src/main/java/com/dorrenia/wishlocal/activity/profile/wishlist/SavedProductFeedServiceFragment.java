/*
 * Owns the saved-products request and passes its outcome to the main content fragment.
 * loadSavedProducts asks for PAGE_SIZE items from a given offset. On success the products, next
 * offset and end flag go to the fragment's handleLoadingSuccess; on failure its
 * handleLoadingErrored is called. The UI fragment checks isSavedProductsLoadingPending before
 * loads driven by scrolling or item count.
 */
package com.dorrenia.wishlocal.activity.profile.wishlist;

import android.os.Bundle;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserProductsSavedService;

import java.util.ArrayList;

public class SavedProductFeedServiceFragment extends ServiceFragment<SavedProductFeedActivity> {
    /**
     * Items requested per page; the next offset comes from the response rather than from adding
     * this value.
     */
    public static final int PAGE_SIZE = 24;

    private GetUserProductsSavedService mGetUserProductsSavedService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();
        // Created here, so every call that uses the service relies on initializeServices having
        // run first.
        mGetUserProductsSavedService = new GetUserProductsSavedService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();
        mGetUserProductsSavedService.cancelAllRequests();
    }

    public boolean isSavedProductsLoadingPending() {
        return mGetUserProductsSavedService.isPending();
    }

    public void loadSavedProducts(String userId, int offset) {
        mGetUserProductsSavedService.requestService(userId, offset, PAGE_SIZE, new GetUserProductsSavedService.SuccessCallback() {
            @Override
            public void onSuccess(final ArrayList<WishProduct> products, final int nextOffset, final boolean noMoreItems) {
                // The fragment is looked up by the main content tag when the response arrives, so
                // the result reaches whichever fragment currently holds that tag.
                withUiFragment(new BaseFragment.UiTask<BaseActivity, SavedProductFeedFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, SavedProductFeedFragment fragment) {
                        fragment.handleLoadingSuccess(products, nextOffset, noMoreItems);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(String message) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, SavedProductFeedFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, SavedProductFeedFragment fragment) {
                        fragment.handleLoadingErrored();
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }
}
