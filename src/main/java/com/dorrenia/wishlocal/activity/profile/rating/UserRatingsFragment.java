/*
 * Shows a paged list of ratings for the profile user, with a header for the rated user and a
 * loading footer. Each page is requested through UserRatingsServiceFragment using the stored
 * offset, and its success result comes back into handleLoadingSuccess. That method stores the next
 * offset and the no-more-items flag, appends the rows, and may chain another request. Later pages
 * are triggered by scrolling near the end, by tapping the footer, or by resuming with few rows.
 * Once loading is complete, the rows, offset and flag are saved in the instance state and replayed
 * through the same success path.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.api.model.WishUserRating;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;

import java.util.ArrayList;

public class UserRatingsFragment extends LoadingUiFragment<UserRatingsActivity> {
    private static final String SAVED_STATE_OFFSET = "SavedStateOffset";
    private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";
    private static final String SAVED_STATE_DATA = "SavedStateData";

    private UserRatingsHeaderView mHeader;
    private LoadingFooterView mLoadingFooter;
    private ListView mListView;

    private UserRatingsAdapter mAdapter;
    /**
     * All rows loaded so far, in arrival order; the adapter reads them through getRatings.
     */
    private ArrayList<WishUserRating> mRatings;
    /**
     * Offset for the next request, taken from the previous response, not counted locally.
     */
    private int mOffset;
    private boolean mNoMoreItems;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.user_ratings_fragment;
    }

    @Override
    public void initializeLoadingContentView(View view) {
        mRatings = new ArrayList<WishUserRating>();

        mLoadingFooter = new LoadingFooterView(getBaseActivity());
        // A footer tap requests the next page directly, skipping the guards that scroll-triggered
        // loading applies.
        mLoadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {
            @Override
            public void onTapToLoad() {
                loadNextPage();
            }
        });
        mListView = (ListView) view.findViewById(R.id.user_ratings_fragment_listview);
        // The header is added as a list header, so it occupies position 0 and every rating row
        // sits one position later than its adapter index.
        mListView.addFooterView(mLoadingFooter);
        mHeader = new UserRatingsHeaderView(getBaseActivity());
        mListView.addHeaderView(mHeader);
        getLoadingPageView().setLoadingFooter(mLoadingFooter);

        mAdapter = new UserRatingsAdapter(getBaseActivity(), this);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                handleScrollLoad(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the header. It reads the first rating only to reach the rated
                // user, so it does nothing until at least one rating is loaded.
                if (position == 0) {
                    WishUserRating rating = mAdapter.getItem(position);
                    if (rating != null) {
                        handleHeaderClick(rating);
                    }
                } else {
                    // Subtracts one for the header, so clicking list position 3 opens the author
                    // of adapter item 2.
                    WishUserRating rating = mAdapter.getItem(position - 1);
                    if (rating != null) {
                        handleRatingClick(rating);
                    }
                }
            }
        });

        // Must come after the adapter and header exist, because restored rows flow through
        // addRatings, which updates both.
        initializeValues();
    }

    private void initializeValues() {
        if (getSavedInstanceState() != null) {
            // The keys are written only when loading was complete, so a missing list yields null
            // ratings here and addRatings leaves loading incomplete.
            int offset = getSavedInstanceState().getInt(SAVED_STATE_OFFSET);
            boolean noMoreItems = getSavedInstanceState().getBoolean(SAVED_STATE_NO_MORE_ITEMS);
            ArrayList<WishUserRating> ratings = getSavedInstanceState().getParcelableArrayList(SAVED_STATE_DATA);
            handleLoadingSuccess(ratings , offset, noMoreItems);
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();

        // An unfinished first load is restarted. A finished one keeps its rows, only refreshes the
        // visible views, and tops up short lists.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        } else if (mAdapter != null) {
            mAdapter.refreshViews(mListView);
            loadMoreIfNecessary();
        }
    }

    @Override
    public void restoreImages() {
        if (mAdapter != null) {
            mAdapter.restoreImages(mListView);
        }
        if (mHeader != null) {
            mHeader.restoreImages();
        }
    }

    @Override
    public void releaseImages() {
        if (mAdapter != null) {
            mAdapter.releaseImages(mListView);
        }
        if (mHeader != null) {
            mHeader.releaseImages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves nothing while the first page is still loading, so a restore never replays a
        // half-loaded state.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            outState.putParcelableArrayList(SAVED_STATE_DATA, mRatings);
            outState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, mNoMoreItems);
            outState.putInt(SAVED_STATE_OFFSET, mOffset);
        }
    }

    @Override
    public void handleReload() {
        // Resets paging and notifies the adapter before the request, so old rows disappear instead
        // of being mixed with the new first page.
        mRatings.clear();
        mNoMoreItems = false;
        mOffset = 0;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        loadNextPage();
    }

    private void loadNextPage() {
        getLoadingPageView().clearError();
        withServiceFragment(new BaseFragment.ServiceTask<UserRatingsActivity, UserRatingsServiceFragment>() {
            @Override
            public void performTask(UserRatingsActivity baseActivity, UserRatingsServiceFragment serviceFragment) {
                // Requests PAGE_SIZE rows starting at mOffset, which is 0 after a reload.
                serviceFragment.loadRatings(baseActivity.getProfileUserId(), mOffset, UserRatingsServiceFragment.PAGE_SIZE);
            }
        });
    }

    @Override
    public boolean hasItems() {
        return mRatings.size() > 0;
    }

    @Override
    public boolean canPullToRefresh() {
        return true;
    }

    public ArrayList<WishUserRating> getRatings() {
        return mRatings;
    }

    private void handleScrollLoad(final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, UserRatingsServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, UserRatingsServiceFragment serviceFragment) {
                // Skips loading while the first load is unfinished, after an error, once the end
                // is reached, or while a request is already pending, so scrolling cannot issue
                // duplicate requests.
                boolean shouldLoadMore = getLoadingPageView().isLoadingComplete() &&
                        !getLoadingPageView().isLoadingErrored() &&
                        !getLoadingPageView().getNoMoreItems() &&
                        !serviceFragment.isRatingLoadingPending();
                if (shouldLoadMore) {
                    // Loads once the first visible row passes two screens before the end. For
                    // example, with 40 total items and 10 visible, loading starts when the first
                    // visible item exceeds 20.
                    if (firstVisibleItem > totalItemCount - visibleItemCount * 2) {
                        loadNextPage();
                    }
                }
            }
        });
    }

    public void loadMoreIfNecessary() {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, UserRatingsServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, UserRatingsServiceFragment serviceFragment) {
                // Fills a list holding fewer than 10 rows without waiting for a scroll, which may
                // never fire if the rows do not fill the screen.
                boolean shouldLoadMore = getLoadingPageView().isLoadingComplete() &&
                        mRatings.size() < 10 &&
                        !getLoadingPageView().getNoMoreItems() &&
                        !serviceFragment.isRatingLoadingPending();
                if (shouldLoadMore) {
                    loadNextPage();
                }
            }
        });
    }

    public void handleLoadingErrored() {
        getLoadingPageView().markLoadingErrored();
    }

    public void handleLoadingSuccess(ArrayList<WishUserRating> ratings, int nextOffset, boolean noMoreItems) {
        // The no-more-items flag is also copied into the loading view, which the load guards
        // consult.
        mNoMoreItems = noMoreItems;
        if (mNoMoreItems) {
            getLoadingPageView().markNoMoreItems();
        }

        mOffset = nextOffset;
        addRatings(ratings);
        // After each success, checks whether another page is needed, so a short first page chains
        // the next request automatically.
        loadMoreIfNecessary();
    }

    public void addRatings(ArrayList<WishUserRating> ratings) {
        // A null list leaves the loading state untouched. The adapter is still notified.
        if (ratings != null) {
            mRatings.addAll(ratings);
            if (ratings.size() > 0) {
                // The header shows the user from the first rating of each non-empty batch.
                mHeader.setUser(ratings.get(0).getUser());
            }
            getLoadingPageView().markLoadingComplete();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void handleRatingClick(WishUserRating rating) {
        // A row opens the profile of the rating's author, while the header opens the rated user.
        openProfile(rating.getAuthor().getUserId());
    }

    public void handleHeaderClick(WishUserRating rating) {
        openProfile(rating.getUser().getUserId());
    }

    public void openProfile(final String userId) {
        withActivity(new BaseFragment.ActivityTask<UserRatingsActivity>() {
            @Override
            public void performTask(UserRatingsActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_USER_ID, userId);
                baseActivity.startActivity(intent);
            }
        });
    }
}
