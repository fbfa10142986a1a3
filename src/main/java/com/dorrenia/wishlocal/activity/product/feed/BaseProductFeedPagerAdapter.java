package com.dorrenia.wishlocal.activity.product.feed;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.ui.loading.LoadingPageView;

import java.util.ArrayList;

/**
 * One page per feed of the fragment (a category tab, or the single feed without categories), each
 * a paged StaggeredGridView of products under the fragment's floating tab area. The products of a
 * page outlive its view, so a page swiped away and back shows them again; only the current page
 * loads, and a page that is not loaded yet loads when it becomes current.
 */
public class BaseProductFeedPagerAdapter extends PagerAdapter {
    private static final String SAVED_STATE_REQUEST_ID = "SavedStateRequestId";
    private static final String SAVED_STATE_PRODUCTS = "SavedStateProducts";
    private static final String SAVED_STATE_OFFSET = "SavedStateOffset";
    private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";

    private BaseActivity mBaseActivity;
    private BaseProductFeedFragment mFragment;
    private ImageHttpPrefetcher mImagePrefetcher;
    private SparseArray<PageData> mPageData;
    private SparseArray<Page> mPages;
    /**
     * The page whose paging the fragment's distance band belongs to: the fragment keeps one band for
     * all pages, so a page that loaded before another one went through its bands starts over.
     */
    private int mBandPageIndex = -1;

    /**
     * What a page has loaded; requestId tells whether it still belongs to the feed at its index.
     */
    private static class PageData {
        String requestId;
        ArrayList<WishProduct> products = new ArrayList<>();
        int offset;
        boolean noMoreItems;
        boolean loadingComplete;
    }

    public BaseProductFeedPagerAdapter(BaseActivity baseActivity, BaseProductFeedFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
        mImagePrefetcher = new ImageHttpPrefetcher();
        mPageData = new SparseArray<>();
        mPages = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return mFragment.getFeedTypeCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragment.getFeedTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = new Page(position, getPageData(position));
        mPages.put(position, page);
        container.addView(page.mLoadingPageView);
        if (position == mFragment.getCurrentIndex()) {
            // Loading starts after the pager has finished adding its pages.
            final Page currentPage = page;
            mFragment.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPages.get(currentPage.mIndex) == currentPage) {
                        currentPage.handleResume();
                    }
                }
            });
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Page page = (Page) object;
        container.removeView(page.mLoadingPageView);
        if (mPages.get(position) == page) {
            mPages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof Page && ((Page) object).mLoadingPageView == view;
    }

    /**
     * A page whose feed has gone or changed is rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        Page page = (Page) object;
        if (page.mIndex >= getCount() || !equalIds(page.mData.requestId, mFragment.getRequestId(page.mIndex))) {
            return POSITION_NONE;
        }
        return page.mIndex;
    }

    @Override
    public void notifyDataSetChanged() {
        // Loaded data of a feed that is no longer at its index is dropped.
        int count = getCount();
        for (int i = mPageData.size() - 1; i >= 0; i--) {
            int index = mPageData.keyAt(i);
            if (index >= count || !equalIds(mPageData.valueAt(i).requestId, mFragment.getRequestId(index))) {
                mPageData.removeAt(i);
            }
        }
        super.notifyDataSetChanged();
    }

    private static boolean equalIds(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * The data of the page, restored once from the fragment's saved state when it has some.
     */
    private PageData getPageData(int index) {
        PageData data = mPageData.get(index);
        if (data == null) {
            data = new PageData();
            data.requestId = mFragment.getRequestId(index);
            Bundle savedState = mFragment.getSavedInstanceState(index);
            if (savedState != null && equalIds(data.requestId, savedState.getString(SAVED_STATE_REQUEST_ID))) {
                ArrayList<WishProduct> products = savedState.getParcelableArrayList(SAVED_STATE_PRODUCTS);
                if (products != null) {
                    data.products.addAll(products);
                    data.offset = savedState.getInt(SAVED_STATE_OFFSET);
                    data.noMoreItems = savedState.getBoolean(SAVED_STATE_NO_MORE_ITEMS);
                    data.loadingComplete = true;
                }
            }
            mFragment.clearSavedInstanceState(index);
            mPageData.put(index, data);
        }
        return data;
    }

    public void handleSaveInstanceState(Bundle outState) {
        for (int i = 0; i < mPageData.size(); i++) {
            PageData data = mPageData.valueAt(i);
            if (data.loadingComplete) {
                Bundle pageState = new Bundle();
                pageState.putString(SAVED_STATE_REQUEST_ID, data.requestId);
                pageState.putParcelableArrayList(SAVED_STATE_PRODUCTS, data.products);
                pageState.putInt(SAVED_STATE_OFFSET, data.offset);
                pageState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, data.noMoreItems);
                outState.putBundle(mFragment.getPagedDataSavedInstanceStateKey(mPageData.keyAt(i)), pageState);
            }
        }
    }

    /**
     * The current page loads if it has not, or tops up a short list.
     */
    public void handleResume() {
        Page page = mPages.get(mFragment.getCurrentIndex());
        if (page != null) {
            page.handleResume();
        }
    }

    /**
     * Every page starts over (after a change of location or filters); the current one loads at
     * once, the others when they become current.
     */
    public void reloadAll() {
        mFragment.resetHybridOption();
        for (int i = 0; i < mPageData.size(); i++) {
            PageData data = mPageData.valueAt(i);
            data.products.clear();
            data.offset = 0;
            data.noMoreItems = false;
            data.loadingComplete = false;
        }
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).mLoadingPageView.reload();
        }
    }

    public void handleLoadingSuccess(int index, ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems) {
        PageData data = mPageData.get(index);
        if (data == null) {
            return;
        }
        data.offset = nextOffset;
        data.noMoreItems = noMoreItems;
        data.loadingComplete = true;
        if (products != null) {
            data.products.addAll(products);
            for (WishProduct product : products) {
                mImagePrefetcher.queueImage(product.getMainImage());
            }
        }
        Page page = mPages.get(index);
        if (page != null) {
            page.showData();
            if (products != null && products.isEmpty() && page.canLoadMore()) {
                // An empty distance band grows no content, so no scroll would ask for the next one.
                page.loadNextPage();
            } else {
                page.loadMoreIfNecessary();
            }
        }
    }

    public void handleLoadingErrored(int index) {
        Page page = mPages.get(index);
        if (page != null) {
            page.mLoadingPageView.markLoadingErrored();
        }
    }

    public void restoreImages() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).mGridView.restoreImages();
        }
        mImagePrefetcher.resumePrefetching();
    }

    public void releaseImages() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).mGridView.releaseImages();
        }
        mImagePrefetcher.pausePrefetching();
    }

    public void onDestroy() {
        mImagePrefetcher.cancelPrefetching();
    }

    /**
     * The view of one feed: a loading page around the grid, whose header keeps the grid's top clear
     * of the fragment's tab area.
     */
    private class Page implements LoadingPageView.LoadingPageCallback {
        private int mIndex;
        private PageData mData;
        private LoadingPageView mLoadingPageView;
        private StaggeredGridView mGridView;
        private BaseProductFeedAdapter mAdapter;

        Page(int index, PageData data) {
            mIndex = index;
            mData = data;

            mLoadingPageView = new LoadingPageView(mBaseActivity);
            mGridView = (StaggeredGridView) mBaseActivity.getLayoutInflater().inflate(
                    R.layout.base_product_feed_page, mLoadingPageView.getContentFrame(), false);
            mLoadingPageView.getContentFrame().addView(mGridView);

            View tabAreaSpacer = new View(mBaseActivity) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mFragment.getTabAreaSize());
                }
            };
            mGridView.setHeaderView(tabAreaSpacer);

            LoadingFooterView loadingFooter = new LoadingFooterView(mBaseActivity);
            loadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {
                @Override
                public void onTapToLoad() {
                    loadNextPage();
                }
            });
            mGridView.setFooterView(loadingFooter);
            mLoadingPageView.setLoadingFooter(loadingFooter);

            mAdapter = new BaseProductFeedAdapter(mBaseActivity, mFragment);
            mAdapter.setDataProvider(new BaseProductFeedAdapter.DataProvider() {
                @Override
                public ArrayList<WishProduct> getData() {
                    return mData.products;
                }
            });
            mAdapter.setImagePrefetcher(mImagePrefetcher);
            mGridView.setAdapter(mAdapter);
            mAdapter.attachDefaultClickListener(mGridView);
            mGridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
                @Override
                public void onScrollChanged(int scrollPosition, int deltaY, int visibleHeight, int contentHeight) {
                    handleScroll(scrollPosition, deltaY, visibleHeight, contentHeight);
                }
            });
            mGridView.setOnFirstVisibleItemChangedListener(new StaggeredGridView.OnFirstVisibleItemChangedListener() {
                @Override
                public void onFirstVisibleItemChanged(int position, StaggeredGridView.ScrollDirection direction) {
                    if (isCurrent()) {
                        mFragment.updateSimplifiedFilter(position, direction);
                    }
                }
            });

            showData();
            mLoadingPageView.setCallback(this);
        }

        private boolean isCurrent() {
            return mIndex == mFragment.getCurrentIndex();
        }

        void showData() {
            if (mData.loadingComplete) {
                mLoadingPageView.markLoadingComplete();
            }
            if (mData.noMoreItems) {
                mLoadingPageView.markNoMoreItems();
            }
            mGridView.notifyDataSetChanged();
        }

        void handleResume() {
            if (!mLoadingPageView.isLoadingComplete()) {
                if (!isLoadingPending()) {
                    mLoadingPageView.reload();
                }
            } else {
                loadMoreIfNecessary();
            }
        }

        @Override
        public void handleReload() {
            mData.products.clear();
            mData.offset = 0;
            mData.noMoreItems = false;
            mData.loadingComplete = false;
            mGridView.notifyDataSetChanged(true);
            if (isCurrent()) {
                mFragment.resetHybridOption();
                loadNextPage();
            }
        }

        @Override
        public boolean hasItems() {
            return mData.products.size() > 0;
        }

        @Override
        public boolean canPullToRefresh() {
            return true;
        }

        private boolean isLoadingPending() {
            final boolean[] pending = new boolean[1];
            mFragment.withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
                @Override
                public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                    pending[0] = serviceFragment.isLoadingProducts(mIndex);
                }
            });
            return pending[0];
        }

        private boolean canLoadMore() {
            return isCurrent() && mLoadingPageView.isLoadingComplete() && !mLoadingPageView.isLoadingErrored()
                    && !mLoadingPageView.getNoMoreItems() && !isLoadingPending();
        }

        /**
         * Keeps loading while fewer than 10 products show, e.g. when a distance range had few.
         */
        void loadMoreIfNecessary() {
            if (mData.products.size() < 10 && canLoadMore()) {
                loadNextPage();
            }
        }

        private void loadNextPage() {
            if (mBandPageIndex != mIndex && mData.loadingComplete) {
                mLoadingPageView.reload();
                return;
            }
            mBandPageIndex = mIndex;
            mLoadingPageView.clearError();
            mFragment.loadProducts(mIndex, mData.requestId, mData.offset);
        }

        /**
         * Loads the next page within four screens of the end. Scrolling moves the tab area with
         * the content (back in view when scrolling up), and hides the floating buttons while
         * scrolling down, until the end of the feed shows the back-fill options.
         */
        private void handleScroll(int scrollPosition, int deltaY, int visibleHeight, int contentHeight) {
            if (!isCurrent()) {
                return;
            }
            if (scrollPosition > contentHeight - visibleHeight * 4 && canLoadMore()) {
                loadNextPage();
            }
            if (deltaY != 0) {
                mFragment.setTabAreaOffset(scrollPosition <= 0 ? 0 : mFragment.getTabAreaOffset() - deltaY);
                if (mData.noMoreItems && scrollPosition + visibleHeight >= contentHeight) {
                    mFragment.showBackFillOptions();
                } else if (deltaY > 0) {
                    mFragment.hideBackFillOptions();
                    mFragment.hideFloatingSellButton();
                } else {
                    mFragment.hideBackFillOptions();
                    mFragment.showFloatingSellButton();
                }
            }
        }
    }
}
