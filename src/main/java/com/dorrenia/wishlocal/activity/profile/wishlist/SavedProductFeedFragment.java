/*
 * Shows a user's saved products in a staggered grid and pages through them. loadNextPage asks the
 * service fragment for the page at mOffset, and the service answers with handleLoadingSuccess or
 * handleLoadingErrored. The success path stores the next offset, appends only products whose ids
 * are not already held, and may chain another load. Pages are also requested by scrolling near the
 * bottom, by tapping the loading footer and by handleReload, which empties the list and resets the
 * offset to zero. The list, offset and end flag are kept across recreation through the saved
 * instance state once loading has completed.
 */
package com.dorrenia.wishlocal.activity.profile.wishlist;

import android.os.Bundle;
import android.view.View;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;

import java.util.ArrayList;
import java.util.HashSet;

public class SavedProductFeedFragment extends LoadingUiFragment<SavedProductFeedActivity> {
    private static final String SAVED_STATE_DATA = "SavedStateData";
    private static final String SAVED_STATE_OFFSET = "SavedStateOffset";
    private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";

    /**
     * mSavedProducts is the list the adapter reads directly; mSavedProductIds mirrors its product
     * ids so products already shown are dropped from later pages.
     */
    private ArrayList<WishProduct> mSavedProducts;
    private HashSet<String> mSavedProductIds;

    private StaggeredGridView mGridView;
    private SavedProductFeedAdapter mAdapter;
    private ImageHttpPrefetcher mImagePrefetcher;
    private LoadingFooterView mLoadingFooter;
    /**
     * mOffset is the next offset reported by the last successful response, not the number of items
     * held; mNoMoreItems records that the response reported the end.
     */
    private boolean mNoMoreItems;
    private int mOffset;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.saved_product_fragment;
    }

    @Override
    public void initializeLoadingContentView(View rootView) {
        mSavedProducts = new ArrayList<>();
        mSavedProductIds = new HashSet<>();
        mGridView = (StaggeredGridView) rootView.findViewById(R.id.saved_product_fragment_gridview);
        mAdapter = new SavedProductFeedAdapter(getBaseActivity(), this);
        mImagePrefetcher = new ImageHttpPrefetcher();
        mAdapter.setImagePrefetcher(mImagePrefetcher);
        mLoadingFooter = new LoadingFooterView(getBaseActivity());
        mLoadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {
            @Override
            public void onTapToLoad() {
                loadNextPage();
            }
        });
        // The same footer instance is shown by the grid and registered with the loading page view,
        // and tapping it calls loadNextPage with no further checks.
        mGridView.setFooterView(mLoadingFooter);
        getLoadingPageView().setLoadingFooter(mLoadingFooter);
        mGridView.setAdapter(mAdapter);
        mAdapter.attachDefaultClickListener(mGridView);
        mGridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollChanged(int scrollPosition, int deltaY, int visibleHeight, int contentHeight) {
                handleScrollLoad(scrollPosition, visibleHeight, contentHeight);
            }
        });
        // Runs last so restored products are appended only after the grid, adapter and prefetcher
        // exist.
        initializeValues();
    }

    private void initializeValues() {
        // Restored data goes through handleLoadingSuccess like a network page. If the state was
        // saved before loading completed, the keys are absent, so 0, false and null arrive and
        // nothing is marked complete.
        if (getSavedInstanceState() != null) {
            int offset = getSavedInstanceState().getInt(SAVED_STATE_OFFSET);
            boolean noMoreItems = getSavedInstanceState().getBoolean(SAVED_STATE_NO_MORE_ITEMS);
            ArrayList<WishProduct> products = getSavedInstanceState().getParcelableArrayList(SAVED_STATE_DATA);
            handleLoadingSuccess(products, offset, noMoreItems);
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();

        // Reloads only when no page has completed, so returning to an already filled screen keeps
        // its items.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        }
    }

    @Override
    public void restoreImages() {
        if (mGridView != null) {
            mGridView.restoreImages();
        }
        if (mImagePrefetcher != null) {
            mImagePrefetcher.resumePrefetching();
        }
    }

    @Override
    public void releaseImages() {
        if (mGridView != null) {
            mGridView.releaseImages();
        }
        if (mImagePrefetcher != null) {
            mImagePrefetcher.pausePrefetching();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImagePrefetcher != null) {
            mImagePrefetcher.cancelPrefetching();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is written only after a successful load; otherwise no keys are stored and a
        // restore starts empty.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            outState.putParcelableArrayList(SAVED_STATE_DATA, mSavedProducts);
            outState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, mNoMoreItems);
            outState.putInt(SAVED_STATE_OFFSET, mOffset);
        }
    }

    @Override
    public void handleReload() {
        withActivity(new BaseFragment.ActivityTask<SavedProductFeedActivity>() {
            @Override
            public void performTask(SavedProductFeedActivity activity) {
                // Removes the search item added on the first success, so it is added once more,
                // not twice, after the reload completes.
                activity.getActionBarManager().clearActionBarItems();
            }
        });
        // Clearing the ids with the products lets reloaded items pass the duplicate filter again,
        // and offset 0 restarts paging from the first page.
        mSavedProducts.clear();
        mSavedProductIds.clear();
        mNoMoreItems = false;
        mOffset = 0;
        if (mGridView != null) {
            mGridView.notifyDataSetChanged(true);
        }
        loadNextPage();
    }

    @Override
    public boolean hasItems() {
        return mSavedProducts.size() > 0;
    }

    @Override
    public boolean canPullToRefresh() {
        return true;
    }

    private void handleScrollLoad(final int scrollPosition, final int visibleHeight, final int contentHeight) {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, SavedProductFeedServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, SavedProductFeedServiceFragment serviceFragment) {
                // Scroll loading is suppressed while a request is pending, after an error or once
                // the end is reached.
                boolean canLoadMore = getLoadingPageView().isLoadingComplete() &&
                        !getLoadingPageView().isLoadingErrored() &&
                        !getLoadingPageView().getNoMoreItems() &&
                        !serviceFragment.isSavedProductsLoadingPending();

                // Fires when less than four visible heights of content remain; with contentHeight
                // 5000 and visibleHeight 800 it loads once scrollPosition exceeds 1800.
                if (canLoadMore && scrollPosition > (contentHeight - (visibleHeight * 4))) {
                    loadNextPage();
                }
            }
        });
    }

    private void loadMoreIfNecessary() {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, SavedProductFeedServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, SavedProductFeedServiceFragment serviceFragment) {
                // Keeps requesting pages while fewer than 10 products are held, for example when
                // filtering leaves a page short. It runs only from handleLoadingSuccess, so no
                // error check is made.
                boolean canLoadMore = getLoadingPageView().isLoadingComplete() &&
                    mSavedProducts.size() < 10 &&
                    !getLoadingPageView().getNoMoreItems() &&
                    !serviceFragment.isSavedProductsLoadingPending();
                if (canLoadMore) {
                    loadNextPage();
                }
            }
        });
    }

    private void loadNextPage() {
        // Clears any earlier error before the request goes out, so a footer tap after a failure
        // leaves the errored state.
        getLoadingPageView().clearError();

        withServiceFragment(new BaseFragment.ServiceTask<SavedProductFeedActivity, SavedProductFeedServiceFragment>() {
            @Override
            public void performTask(SavedProductFeedActivity activity, SavedProductFeedServiceFragment serviceFragment) {
                serviceFragment.loadSavedProducts(activity.getProfileUserId(), mOffset);
            }
        });
    }

    public ArrayList<WishProduct> getSavedProducts() {
        return mSavedProducts;
    }

    public void handleLoadingErrored() {
        getLoadingPageView().markLoadingErrored();
    }

    public void handleLoadingSuccess(ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems) {
        // The end flag and offset are stored before products are added, so the chained
        // loadMoreIfNecessary sees the new end state and requests from the new offset.
        mNoMoreItems = noMoreItems;
        if (mNoMoreItems) {
            getLoadingPageView().markNoMoreItems();
        }
        mOffset = nextOffset;
        addSavedProducts(products);
        loadMoreIfNecessary();
    }

    public void addSavedProducts(ArrayList<WishProduct> products) {
        products = filterSavedProducts(products);
        // A null batch changes nothing and leaves loading incomplete. An empty batch, or one where
        // every product is a duplicate, still marks loading complete.
        if (products != null) {
            for (WishProduct product : products) {
                mSavedProducts.add(product);
                mSavedProductIds.add(product.getProductId());
                mImagePrefetcher.queueImage(product.getMainImage());
            }

            // The search action bar item is added only on the first completed load, since later
            // pages arrive with loading already complete.
            if (!getLoadingPageView().isLoadingComplete()) {
                withActivity(new BaseFragment.ActivityTask<SavedProductFeedActivity>() {
                    @Override
                    public void performTask(SavedProductFeedActivity baseActivity) {
                        baseActivity.getActionBarManager().addActionBarItem(ActionBarItem.createSearchActionBarItem());
                    }
                });
            }

            getLoadingPageView().markLoadingComplete();
        }
        if (mGridView != null) {
            mGridView.notifyDataSetChanged();
        }
    }

    /**
     * Returns null or empty input as it is; otherwise returns a new list of the products whose ids
     * are not yet held.
     */
    private ArrayList<WishProduct> filterSavedProducts(ArrayList<WishProduct> products) {
        if (products == null || products.size() == 0) {
            return products;
        }
        ArrayList<WishProduct> filteredProducts = new ArrayList<WishProduct>();
        for (WishProduct product : products) {
            if (!mSavedProductIds.contains(product.getProductId())) {
                filteredProducts.add(product);
            }
        }
        return filteredProducts;
    }
}
