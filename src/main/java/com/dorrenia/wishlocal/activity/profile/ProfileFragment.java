/*
 * Shows a user's profile header above a paged grid of that user's selling products. A reload
 * clears the paging state and asks the service fragment for the profile. updateUser then marks
 * loading complete, fills the header, may queue a one-time profile picture change, and may start a
 * repeating sell-banner timer. Product pages are requested by offset from scroll, resume, the
 * footer's tap-to-load or an earlier page's arrival, and are appended to one list that
 * ProfileAdapter reads. The user, products, offset and flags go into the saved state only after a
 * complete load, and initializeValues replays them through the same success handlers.
 */
package com.dorrenia.wishlocal.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.product.sell.SellProductActivity;
import com.dorrenia.wishlocal.activity.profile.rating.UserRatingsActivity;
import com.dorrenia.wishlocal.activity.profile.report.ReportUserActivity;
import com.dorrenia.wishlocal.activity.profile.update.UpdateProfileActivity;
import com.dorrenia.wishlocal.activity.profile.wishlist.SavedProductFeedActivity;
import com.dorrenia.wishlocal.api.datacenter.ExperimentDataCenter;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishSellAdvertisingInfo;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileFragment extends LoadingUiFragment<ProfileActivity> implements ProfileHeaderView.Callback {
    /**
     * Bundle keys written by onSaveInstanceState and read back by initializeValues.
     */
    private static final String SAVED_STATE_DATA = "SavedStateData";
    private static final String SAVED_STATE_PROFILE_PICTURE_CHANGED = "SavedStateProfilePictureChanged";
    private static final String SAVED_STATE_SELLING_DATA = "SavedStateSellingData";
    private static final String SAVED_STATE_OFFSET = "SavedStateOffset";
    private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";
    private ProfileHeaderView mHeader;
    private StaggeredGridView mGridView;
    private LoadingFooterView mLoadingFooter;

    /**
     * Shared with ProfileAdapter through getSellingProducts; it is assigned only in
     * initializeLoadingContentView and afterwards only cleared or appended to, so the adapter
     * keeps seeing the same instance.
     */
    private ArrayList<WishProduct> mSellingProducts;
    private ProfileAdapter mAdapter;
    /**
     * Next page start as handed to handleSellingProductsLoadingSuccess (nextOffset), not a count
     * of held items; reset to 0 on reload.
     */
    private int mOffset;
    /**
     * Kept for saved state; the load checks read the loading page view's no-more flag instead.
     */
    private boolean mNoMoreItems;
    private ImageHttpPrefetcher mImagePrefetcher;
    private WishUser mUser;
    /**
     * Set once the one-time picture-change check is queued, so later updateUser calls from reloads
     * or refreshes do not repeat it; it survives recreation through the saved state.
     */
    private boolean mProfilePictureChanged;
    /**
     * Repeating sell-banner timer; a fresh one replaces the old one on each qualifying updateUser,
     * and onDestroy cancels it.
     */
    private Timer mSellingAdvTimer;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.profile_fragment;
    }

    @Override
    public void initializeLoadingContentView(View view) {
        getBaseActivity().getActionBarManager().addActionBarItem(ActionBarItem.createSellActionBarItem());

        // Created before initializeValues, which may append restored products into it.
        mSellingProducts = new ArrayList<>();
        mGridView = (StaggeredGridView) view.findViewById(R.id.profile_fragment_gridview);
        mHeader = new ProfileHeaderView(getBaseActivity());
        mHeader.setCallback(this);
        mAdapter = new ProfileAdapter(getBaseActivity(), this);
        mImagePrefetcher = new ImageHttpPrefetcher();
        mAdapter.setImagePrefetcher(mImagePrefetcher);
        mLoadingFooter = new LoadingFooterView(getBaseActivity());
        mLoadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {
            @Override
            public void onTapToLoad() {
                loadNextPage();
            }
        });

        mGridView.setHeaderView(mHeader);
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

        // Runs last because restoring calls updateUser and addSellingProducts, which use mHeader,
        // mGridView and mImagePrefetcher.
        initializeValues();
    }

    private void initializeValues() {
        // A complete load writes every key; otherwise getParcelable yields null and the defaults
        // are 0 and false, so updateUser does nothing, loading stays incomplete and handleResume
        // reloads from scratch.
        if (getSavedInstanceState() != null) {
            // Restored before updateUser so a recreated fragment does not request the picture
            // change a second time.
            mProfilePictureChanged = getSavedInstanceState().getBoolean(SAVED_STATE_PROFILE_PICTURE_CHANGED);
            WishUser user = getSavedInstanceState().getParcelable(SAVED_STATE_DATA);
            updateUser(user);

            int offset = getSavedInstanceState().getInt(SAVED_STATE_OFFSET);
            boolean noMoreItems = getSavedInstanceState().getBoolean(SAVED_STATE_NO_MORE_ITEMS);
            ArrayList<WishProduct> products = getSavedInstanceState().getParcelableArrayList(SAVED_STATE_SELLING_DATA);
            // Replays the saved page through the server-response path, so the no-more flag reaches
            // the loading page view and another page is requested if fewer than 10 products were
            // saved.
            handleSellingProductsLoadingSuccess(products, offset, noMoreItems);
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();
        // An incomplete load restarts from scratch; a complete one only tops up the grid.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        } else if (mAdapter != null) {
            // Load more if necessary
            loadMoreIfNecessary();
        }
    }

    @Override
    public void restoreImages() {
        if (mGridView != null) {
            mGridView.restoreImages();
        }
        if (mHeader != null) {
            mHeader.restoreImages();
        }
        if (mImagePrefetcher != null) {
            // Paired with pausePrefetching in releaseImages; pausing rather than cancelling lets
            // queued images continue here.
            mImagePrefetcher.resumePrefetching();
        }
    }

    @Override
    public void releaseImages() {
        if (mGridView != null) {
            mGridView.releaseImages();
        }
        if (mHeader != null) {
            mHeader.releaseImages();
        }
        if (mImagePrefetcher != null) {
            mImagePrefetcher.pausePrefetching();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mImagePrefetcher != null) {
            // Cancelling here, unlike pausing, drops queued images for good; cancelling the timer
            // stops it posting banner loads after destruction.
            mImagePrefetcher.cancelPrefetching();
        }
        if (mSellingAdvTimer != null) {
            mSellingAdvTimer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Partial state is never saved, which lets initializeValues assume that any restored user
        // comes with a matching product list and offset.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            outState.putParcelable(SAVED_STATE_DATA, mUser);
            outState.putBoolean(SAVED_STATE_PROFILE_PICTURE_CHANGED, mProfilePictureChanged);
            outState.putParcelableArrayList(SAVED_STATE_SELLING_DATA, mSellingProducts);
            outState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, mNoMoreItems);
            outState.putInt(SAVED_STATE_OFFSET, mOffset);
        }
    }

    @Override
    public void handleReload() {
        // Cleared in place so the adapter's reference to this list stays valid.
        mSellingProducts.clear();
        mNoMoreItems = false;
        mOffset = 0;
        if (mGridView != null) {
            mGridView.notifyDataSetChanged(true);
        }

        // With a null user, updateUser only clears mUser, so hasItems returns false until the new
        // profile arrives.
        updateUser(null);
        withServiceFragment(new ServiceTask<ProfileActivity, ProfileServiceFragment>() {
            @Override
            public void performTask(ProfileActivity baseActivity, ProfileServiceFragment serviceFragment) {
                serviceFragment.loadProfile(baseActivity.getProfileUserId());
            }
        });
    }

    @Override
    public boolean hasItems() {
        // Content counts as present once the profile is known, even with zero selling products.
        return mUser != null;
    }

    @Override
    public boolean canPullToRefresh() {
        return true;
    }

    public void refreshProfileIfLoaded() {
        // Only a completed profile is reloaded, so a load already in progress is not restarted.
        if (getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        }
    }

    private void handleScrollLoad(final int scrollPosition, final int visibleHeight, final int contentHeight) {
        withServiceFragment(new ServiceTask<BaseActivity, ProfileServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ProfileServiceFragment serviceFragment) {
                // Scroll loading stops after an error; loadNextPage clears the error, so a footer
                // tap is what resumes paging.
                boolean shouldLoad = getLoadingPageView().isLoadingComplete()
                        && !getLoadingPageView().isLoadingErrored()
                        && !getLoadingPageView().getNoMoreItems()
                        && !serviceFragment.isSellingProductsLoadingPending();
                if (shouldLoad) {
                    // Loads within four screen heights of the bottom: with contentHeight 5000 and
                    // visibleHeight 800 the threshold is 5000 - 3200 = 1800, so any scrollPosition
                    // above 1800 requests a page.
                    if (scrollPosition > contentHeight - visibleHeight * 4) {
                        loadNextPage();
                    }
                }
            }
        });
    }

    private void loadMoreIfNecessary() {
        withServiceFragment(new ServiceTask<BaseActivity, ProfileServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ProfileServiceFragment serviceFragment) {
                // Keeps chaining pages until at least 10 products are held or the server reports
                // no more; the pending check stops a second request while one is in flight, and
                // unlike the scroll path this one ignores an errored state.
                boolean shouldLoad = getLoadingPageView().isLoadingComplete()
                        && mSellingProducts.size() < 10
                        && !getLoadingPageView().getNoMoreItems()
                        && !serviceFragment.isSellingProductsLoadingPending();
                if (shouldLoad) {
                    loadNextPage();
                }
            }
        });
    }

    private void loadNextPage() {
        // Clearing first lets a footer tap after a failure retry and makes the scroll checks pass
        // again.
        getLoadingPageView().clearError();
        withServiceFragment(new ServiceTask<ProfileActivity, ProfileServiceFragment>() {
            @Override
            public void performTask(ProfileActivity baseActivity, ProfileServiceFragment serviceFragment) {
                // Uses mUser, which must already be set; mOffset is the previous page's
                // nextOffset, or 0 after a reload.
                serviceFragment.loadSellingProducts(mUser.getUserId(), mOffset);
            }
        });
    }

    /**
     * Returns the live list rather than a copy; ProfileAdapter reads it directly.
     */
    public ArrayList<WishProduct> getSellingProducts() {
        return mSellingProducts;
    }

    public void handleLoadingErrored(boolean userDeleted) {
        // A deleted account gets its own message; any other failure keeps the loading page's
        // existing error message.
        if (userDeleted) {
            getLoadingPageView().setErrorMessage(WishLocalApplication.getInstance().getString(R.string.user_deleted_account), false);
        }
        getLoadingPageView().markLoadingErrored();
    }

    public void handleLoadingSuccess(WishUser user) {
        updateUser(user);
        // With the profile in place, this starts the selling-product pages; a user with zero
        // listings was already marked as having no more items by updateUser.
        loadMoreIfNecessary();
    }

    public void updateUserImage(WishUser user) {
        if (mHeader != null) {
            mHeader.updateUserImage(user);
        }
    }

    public void handleSellingProductsLoadingErrored() {
        getLoadingPageView().markLoadingErrored();
    }

    public void handleSellingProductsLoadingSuccess(ArrayList<WishProduct> newProducts, int nextOffset, boolean noMoreItems) {
        mNoMoreItems = noMoreItems;
        // Marking the loading page view is what stops further scroll and top-up loads.
        if (mNoMoreItems) {
            getLoadingPageView().markNoMoreItems();
        }

        mOffset = nextOffset;
        // Appends before topping up, so loadMoreIfNecessary counts the new products: 6 held after
        // this page means another request, 12 means none.
        addSellingProducts(newProducts);
        loadMoreIfNecessary();
    }

    public void addSellingProducts(ArrayList<WishProduct> newProducts) {
        // A null list is allowed (the zero-listing path passes null) and still refreshes the grid.
        if (newProducts != null) {
            mSellingProducts.addAll(newProducts);
            for (WishProduct product : newProducts) {
                // Each new product's main image is queued so it is fetched ahead of display.
                mImagePrefetcher.queueImage(product.getMainImage());
            }
        }

        if (mGridView != null) {
            mGridView.notifyDataSetChanged();
        }
    }

    public void updateUser(WishUser user) {
        mUser = user;
        // A null user clears only the field and leaves the header and the loading state as they
        // are.
        if (mUser != null) {
            getLoadingPageView().markLoadingComplete();
            mHeader.setUser(mUser);
            // A zero selling count skips the product request and marks the end of the list at
            // offset 0.
            if (mUser.getSellingCount() == 0) {
                handleSellingProductsLoadingSuccess(null, 0, true);
            }

            // Runs once per fragment, including across recreation, because the flag is saved and
            // restored.
            if (!mProfilePictureChanged) {
                mProfilePictureChanged = true;

                withServiceFragment(new ServiceTask<ProfileActivity, ProfileServiceFragment>() {
                    @Override
                    public void performTask(ProfileActivity baseActivity, ProfileServiceFragment serviceFragment) {
                        // The activity decides whether a change is needed; the flag is set whether
                        // or not one happens.
                        if (baseActivity.getProfilePictureNeedsChanging()) {
                            serviceFragment.changeProfileImage();
                        }
                    }
                });
            }

            // Cancelling the previous timer keeps reloads and refreshes from stacking several
            // timers.
            if (ExperimentDataCenter.getInstance().isShowBucket("mobile_local_sell_banner")) {
                if (mSellingAdvTimer != null) {
                    mSellingAdvTimer.cancel();
                }
                mSellingAdvTimer = new Timer();
                // Fires immediately and then every 10000 ms (10 s) on the timer's own thread,
                // which hands the load to the main thread.
                mSellingAdvTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                loadSellAdvertisingInfo();
                            }
                        });
                    }
                }, 0L, 10000L);
            }
        }
    }

    private void loadSellAdvertisingInfo() {
        // The timer keeps running while the profile is reloading and the user is cleared
        if (mUser != null && mUser.getSellingCount() < 1) {
            // Only users with no listings trigger banner requests; for others the timer fires but
            // sends nothing.
            withServiceFragment(new ServiceTask<ProfileActivity, ProfileServiceFragment>() {
                @Override
                public void performTask(ProfileActivity baseActivity, ProfileServiceFragment serviceFragment) {
                    serviceFragment.loadSellAdvertisingInfo();
                }
            });
        }
    }

    public void updateSellAdvertisingInfo(WishSellAdvertisingInfo info) {
        // Forwards the service fragment's banner data to the header without checking it.
        mHeader.updateSellAdvertisingInfo(info);
    }

    // ProfileHeaderView.Callback implementation
    // ----------------------------------------------------------------------------------------

    @Override
    public void onReportUserClicked() {
        withActivity(new ActivityTask<ProfileActivity>() {
            @Override
            public void performTask(ProfileActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, ReportUserActivity.class);
                // The report screen receives the whole user object, not just the id.
                IntentUtil.putParcelableExtra(intent, ReportUserActivity.EXTRA_USER, mUser);
                baseActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void onUpdateProfileClicked() {
        withActivity(new ActivityTask<ProfileActivity>() {
            @Override
            public void performTask(ProfileActivity baseActivity) {
                Intent updateProfileIntent = new Intent();
                updateProfileIntent.setClass(baseActivity, UpdateProfileActivity.class);

                // The request code comes from the registered callback, so the result is routed
                // back to it.
                int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        // Only an OK result leads to a refresh, and refreshProfileIfLoaded reloads
                        // only a profile that had finished loading.
                        if (resultCode == Activity.RESULT_OK) {
                            withUiFragment(new UiTask<BaseActivity, ProfileFragment>() {
                                @Override
                                public void performTask(BaseActivity baseActivity, ProfileFragment uiFragment) {
                                    refreshProfileIfLoaded();
                                }
                            }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                        }
                    }
                });
                baseActivity.startActivityForResult(updateProfileIntent, requestCode);
            }
        });
    }

    @Override
    public void onRatingsClicked() {
        withActivity(new ActivityTask<ProfileActivity>() {
            @Override
            public void performTask(ProfileActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, UserRatingsActivity.class);
                // Passes only the user id; mUser must be set by the time the header is clicked.
                intent.putExtra(UserRatingsActivity.EXTRA_USER_ID, mUser.getUserId());
                baseActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void onSavedItemsClicked() {
        withActivity(new ActivityTask<ProfileActivity>() {
            @Override
            public void performTask(ProfileActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, SavedProductFeedActivity.class);
                // Passes the profile user's id, not necessarily the signed-in user's.
                intent.putExtra(SavedProductFeedActivity.EXTRA_USER_ID, mUser.getUserId());
                baseActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void onSellClicked() {
        withActivity(new ActivityTask<ProfileActivity>() {
            @Override
            public void performTask(ProfileActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, SellProductActivity.class);
                // Starts selling with no extras, the same destination as the sell action bar item
                // added at setup.
                baseActivity.startActivity(intent);
            }
        });
    }
}
