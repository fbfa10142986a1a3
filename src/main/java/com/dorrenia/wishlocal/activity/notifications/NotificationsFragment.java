/*
 * Shows the user's notifications as a paged list, loading one bucket at a time through
 * NotificationsServiceFragment, which calls back into handleLoadingSuccess or
 * handleLoadingErrored. A page is requested on reload, on a footer tap, when scrolling nears the
 * end, and while fewer than ten notifications are held. mBucket is the next bucket to request, and
 * mNoMoreItems ends the paging. Once loading is complete, the list, bucket and end flag are saved
 * in the instance state and fed back through handleLoadingSuccess when the fragment is recreated.
 */
package com.dorrenia.wishlocal.activity.notifications;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.api.model.WishNotification;
import com.dorrenia.wishlocal.link.DeepLink;
import com.dorrenia.wishlocal.link.DeepLinkManager;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.util.NotificationUtil;

import java.util.ArrayList;

public class NotificationsFragment extends LoadingUiFragment<NotificationsActivity> {
    private final static String SAVED_STATE_DATA = "SavedStateData";
    private final static String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";
    private final static String SAVED_STATE_OFFSET = "SavedStateOffset";

    private NotificationsAdapter mAdapter;
    private ListView mListView;
    private LoadingFooterView mLoadingFooter;
    /**
     * Set from the last successful load; it becomes true once the service reports the final
     * bucket.
     */
    private boolean mNoMoreItems;
    /**
     * Index of the next bucket to request; it is reset to 0 on reload.
     */
    private int mBucket;

    /**
     * Shared with the adapter, which reads it directly for count and items, so every change must
     * be followed by notifyDataSetChanged.
     */
    private ArrayList<WishNotification> mNotifications;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.notifications_fragment;
    }

    @Override
    public void initializeLoadingContentView(View loadingContentView) {
        // add sell action bar item
        getBaseActivity().getActionBarManager().addActionBarItem(ActionBarItem.createSellActionBarItem());

        mNotifications = new ArrayList<WishNotification>();
        mLoadingFooter = new LoadingFooterView(getBaseActivity());
        mLoadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {

            @Override
            public void onTapToLoad() {
                loadNextPage();
            }
        });

        mListView = (ListView) loadingContentView.findViewById(R.id.notifications_fragment_listview);
        // The footer is added before setAdapter, which older Android versions require for footers,
        // and it is also registered with the loading page view.
        mListView.addFooterView(mLoadingFooter);
        getLoadingPageView().setLoadingFooter(mLoadingFooter);

        mAdapter = new NotificationsAdapter(getBaseActivity(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                handleScrollLoad(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer also reaches this listener. Its position lies past the last
                // notification, so getItem returns null and the click is ignored.
                WishNotification notification = mAdapter.getItem(position);
                if (notification != null) {
                    handleNotificationClick(notification);
                }
            }
        });

        initializeValues();
    }

    private void initializeValues() {
        // A bundle saved before loading finished lacks these keys, so the Bundle defaults 0, false
        // and null arrive. With a null list the page is not marked complete, and handleResume then
        // reloads it.
        if (getSavedInstanceState() != null) {
            // restore list data
            int nextBucket = getSavedInstanceState().getInt(SAVED_STATE_OFFSET);
            boolean noMoreItems = getSavedInstanceState().getBoolean(SAVED_STATE_NO_MORE_ITEMS);
            ArrayList<WishNotification> notifications = getSavedInstanceState()
                    .getParcelableArrayList(SAVED_STATE_DATA);
            handleLoadingSuccess(notifications, nextBucket, noMoreItems);
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();

        // An unfinished first load is restarted. Once loading is complete, visible rows get fresh
        // fuzzy timestamps and a short list may fetch more.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        } else if (mAdapter != null) {
            // refresh the timestamps
            mAdapter.refreshViews(mListView);
            loadMoreIfNecessary();
        }
    }

    @Override
    public void restoreImages() {
        if (mAdapter != null) {
            mAdapter.restoreImages(mListView);
        }
    }

    @Override
    public void releaseImages() {
        if (mAdapter != null) {
            mAdapter.releaseImages(mListView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is saved only after a completed load, so a half-loaded list is never restored as
        // if it were complete.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            // save list
            outState.putParcelableArrayList(SAVED_STATE_DATA, mNotifications);
            outState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, mNoMoreItems);
            outState.putInt(SAVED_STATE_OFFSET, mBucket);
        }
    }

    @Override
    public void handleReload() {
        // Resetting the list, end flag and bucket before loading bucket 0 makes the reload replace
        // the rows rather than append to them. The adapter is told at once so it stops showing the
        // old rows.
        mNotifications.clear();
        mNoMoreItems = false;
        mBucket = 0;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        loadNextPage();
    }

    private void loadNextPage() {
        // Clearing an earlier error lets scroll paging resume, since handleScrollLoad refuses to
        // load while the page is errored.
        getLoadingPageView().clearError();
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, NotificationsServiceFragment>() {

            @Override
            public void performTask(BaseActivity baseActivity, NotificationsServiceFragment serviceFragment) {
                serviceFragment.loadNotifications(mBucket);
            }
        });
    }

    @Override
    public boolean hasItems() {
        return mNotifications.size() > 0;
    }

    @Override
    public boolean canPullToRefresh() {
        return true;
    }

    public ArrayList<WishNotification> getNotifications() {
        return mNotifications;
    }

    private void handleScrollLoad(final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, NotificationsServiceFragment>() {

            @Override
            public void performTask(BaseActivity baseActivity, NotificationsServiceFragment serviceFragment) {
                // A scroll load needs a finished first load, no error, more items on the server
                // and no request already pending, so rapid scroll events do not stack requests.
                final boolean canPerformLoad = getLoadingPageView().isLoadingComplete()
                        && !getLoadingPageView().isLoadingErrored()
                        && !getLoadingPageView().getNoMoreItems()
                        && !serviceFragment.isNotificationLoadingPending();
                if (canPerformLoad) {
                    // Loads when the first visible row is within two screens of the end. For
                    // example, with 5 rows visible and 30 items including the footer, a load
                    // starts once firstVisibleItem exceeds 20.
                    if (firstVisibleItem > totalItemCount - (visibleItemCount * 2)) {
                        NotificationsFragment.this.loadNextPage();
                    }
                }
            }
        });
    }

    public void loadMoreIfNecessary() {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, NotificationsServiceFragment>() {

            @Override
            public void performTask(BaseActivity baseActivity, NotificationsServiceFragment serviceFragment) {
                // Fills short lists: while fewer than 10 notifications are held, each successful
                // page triggers the next until the server reports no more items.
                final boolean loadMore = getLoadingPageView().isLoadingComplete()
                        && mNotifications.size() < 10
                        && !getLoadingPageView().getNoMoreItems()
                        && !serviceFragment.isNotificationLoadingPending();
                if (loadMore) {
                    loadNextPage();
                }
            }
        });
    }

    public void handleLoadingErrored() {
        // handle error
        getLoadingPageView().markLoadingErrored();
    }

    public void handleLoadingSuccess(ArrayList<WishNotification> notifications, int nextBucket,
            boolean noMoreItems) {
        // clear the push notifications
        NotificationUtil.clearAllPushNotifications();

        // handle success
        mNoMoreItems = noMoreItems;
        // The end flag is kept both here, for saving, and on the loading page view, which the
        // paging checks read.
        if (noMoreItems) {
            getLoadingPageView().markNoMoreItems();
        }
        mBucket = nextBucket;
        // Items are appended before loadMoreIfNecessary so that its size check sees the new count.
        addNotifications(notifications);
        loadMoreIfNecessary();
    }

    public void addNotifications(ArrayList<WishNotification> notifications) {
        // A null list adds nothing and leaves the page not complete, but the adapter is still
        // notified.
        if (notifications != null) {
            mNotifications.addAll(notifications);
            getLoadingPageView().markLoadingComplete();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void markNotificationViewed(final WishNotification notification) {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, NotificationsServiceFragment>() {

            @Override
            public void performTask(BaseActivity baseActivity, NotificationsServiceFragment serviceFragment) {
                serviceFragment.markNotificationViewed(notification);
            }
        });
    }

    public void handleNotificationClick(final WishNotification notification) {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, NotificationsServiceFragment>() {

            @Override
            public void performTask(BaseActivity baseActivity, NotificationsServiceFragment serviceFragment) {
                // mark clicked on server and client
                notification.markClicked();
                serviceFragment.markNotificationClicked(notification);

                // handle deep link
                String target = notification.getTarget();
                // Only a notification with a target opens a deep link. The row refresh that
                // follows drops the highlight, because the notification is now clicked.
                if (target != null) {
                    DeepLinkManager.processDeepLink(baseActivity, new DeepLink(target));
                }

                // refresh listview
                mAdapter.refreshViews(mListView);
            }
        });
    }
}
