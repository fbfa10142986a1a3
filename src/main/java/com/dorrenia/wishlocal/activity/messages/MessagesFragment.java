/*
 * Shows the user's message threads as two swipeable pages, buying at index 0 and selling at index
 * 1, with a tab button and an unviewed-count badge for each. The ViewPager, the tab buttons and
 * the restore path all go through mCurrentIndex, which refreshTabSelection reads to highlight a
 * button. Loaded pages arrive from the service fragment through handleLoadingSuccess and
 * handleLoadingErrored and are passed on to MessagesAdapter. Badge counts come from
 * StatusDataCenter; they are refreshed on resume and on that data center's update events, but only
 * while the fragment is resumed.
 */
package com.dorrenia.wishlocal.activity.messages;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.api.datacenter.StatusDataCenter;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.application.ApplicationEventManager;
import com.dorrenia.wishlocal.util.NotificationUtil;

import java.util.ArrayList;

public class MessagesFragment extends UiFragment<MessagesActivity> implements
        ApplicationEventManager.ApplicationEventCallback {
    private static final String SAVED_STATE_PAGED_DATA_PREFIX = "SavedStateData_";
    private static final String SAVED_STATE_CURRENT_INDEX = "SavedStateCurrentIndex";

    private ViewPager mViewPager;
    private MessagesAdapter mAdapter;
    private View mBuyingButton;
    private TextView mBuyingBadgeText;
    private View mSellingButton;
    private TextView mSellingBadgeText;
    /**
     * Index of the shown page; kept in step by both swipes (onPageSelected) and tab clicks
     * (setSelectedTab).
     */
    private int mCurrentIndex;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.messages_fragment;
    }

    @Override
    protected void initialize() {
        getBaseActivity().getActionBarManager().addActionBarItem(
                ActionBarItem.createSellActionBarItem());

        mViewPager = (ViewPager) findViewById(R.id.messages_fragment_view_pager);
        mAdapter = new MessagesAdapter(getBaseActivity(), this);
        mViewPager.setAdapter(mAdapter);
        // A swipe only updates the index and the highlight; the pager has already moved itself, so
        // setSelectedTab is not needed here.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
                refreshTabSelection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The adapter resume runs only after a scroll settles, not on every drag or settle
                // step.
                if (state != ViewPager.SCROLL_STATE_IDLE) return;

                if (mAdapter != null) {
                    mAdapter.handleResume();
                }
            }
        });

        mBuyingButton = findViewById(R.id.messages_fragment_buying_button);
        mBuyingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already shown reloads its page instead of switching.
                if (mCurrentIndex == 0) {
                    mAdapter.reloadCurrent();
                    return;
                }

                setSelectedTab(0);
            }
        });
        mBuyingBadgeText = (TextView) findViewById(R.id.messages_fragment_buying_button_badge_text);
        mSellingButton = findViewById(R.id.messages_fragment_selling_button);
        mSellingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentIndex == 1) {
                    mAdapter.reloadCurrent();
                    return;
                }
                setSelectedTab(1);
            }
        });
        mSellingBadgeText = (TextView) findViewById(R.id.messages_fragment_selling_button_badge_text);

        // Subscribes to data-center update events keyed by the StatusDataCenter class name, so
        // onApplicationEventReceived can refresh the badges.
        ApplicationEventManager.getInstance().addCallback(
                ApplicationEventManager.EventType.DATA_CENTER_UPDATED,
                StatusDataCenter.getInstance().getClass().toString(), this);

        // Runs last because setSelectedTab and refreshBadges need the pager, buttons and badge
        // views found above.
        initializeValues();
    }

    private void initializeValues() {
        // With no saved state, opens on selling (1) when the seller has unviewed messages,
        // otherwise on buying (0); a saved index always wins over this default.
        int defaultTab = 0;
        if (StatusDataCenter.getInstance().getUnviewedSellerMessageCount() > 0) {
            defaultTab = 1;
        }
        setSelectedTab(getSavedInstanceState() != null ? getSavedInstanceState().getInt(
                SAVED_STATE_CURRENT_INDEX) : defaultTab);

        refreshBadges();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Badges are refreshed here as well because update events that arrive while paused are ignored
     * by onApplicationEventReceived.
     */
    @Override
    public void handleResume() {
        super.handleResume();

        refreshBadges();

        if (mAdapter != null) {
            mAdapter.handleResume();
        }
    }

    @Override
    public void restoreImages() {
        if (mAdapter != null) {
            mAdapter.restoreImages();
        }
    }

    @Override
    public void releaseImages() {
        if (mAdapter != null) {
            mAdapter.releaseImages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is read from the pager itself; both it and the adapter's state are saved only
        // once initialize has created the adapter.
        if (mAdapter != null) {
            outState.putInt(SAVED_STATE_CURRENT_INDEX, mViewPager.getCurrentItem());
            mAdapter.handleSaveInstanceState(outState);
        }
    }

    /**
     * Builds the per-page key, e.g. page 1 gives "SavedStateData_1".
     */
    public String getPagedDataSavedInstanceStateKey(int pageIndex) {
        return SAVED_STATE_PAGED_DATA_PREFIX + pageIndex;
    }

    /**
     * Returns null when there is no saved state or no bundle stored for that page.
     */
    public Bundle getSavedInstanceState(int pageIndex) {
        return getSavedInstanceState() != null ? getSavedInstanceState().getBundle(
                getPagedDataSavedInstanceStateKey(pageIndex)) : null;
    }

    /**
     * Drops a page's saved bundle so it is not restored a second time.
     */
    public void clearSavedInstanceState(int pageIndex) {
        if (getSavedInstanceState() != null) {
            getSavedInstanceState().remove(getPagedDataSavedInstanceStateKey(pageIndex));
        }
    }

    private void setSelectedTab(int index) {
        mCurrentIndex = index;
        mViewPager.setCurrentItem(mCurrentIndex);
        refreshTabSelection();
    }

    /**
     * Any index other than 0 highlights the selling button.
     */
    private void refreshTabSelection() {
        if (mCurrentIndex == 0) {
            mBuyingButton.setSelected(true);
            mSellingButton.setSelected(false);
        } else {
            mBuyingButton.setSelected(false);
            mSellingButton.setSelected(true);
        }
    }

    /**
     * A badge shows its count only when above zero and is hidden otherwise; the null checks cover
     * calls made before initialize has found the views.
     */
    private void refreshBadges() {
        if (mBuyingBadgeText != null) {
            int unviewedCount = StatusDataCenter.getInstance().getUnviewedBuyerMessageCount();
            if (unviewedCount > 0) {
                mBuyingBadgeText.setVisibility(View.VISIBLE);
                mBuyingBadgeText.setText(Integer.toString(unviewedCount));
            } else {
                mBuyingBadgeText.setVisibility(View.GONE);
            }
        }

        if (mSellingBadgeText != null) {
            int unviewedCount = StatusDataCenter.getInstance().getUnviewedSellerMessageCount();
            if (unviewedCount > 0) {
                mSellingBadgeText.setVisibility(View.VISIBLE);
                mSellingBadgeText.setText(Integer.toString(unviewedCount));
            } else {
                mSellingBadgeText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onApplicationEventReceived(ApplicationEventManager.EventType eventType, String dataCenterKey,
                                           ApplicationEventManager.ApplicationEventBundle annotationBundle) {
        // Events while paused are skipped; handleResume catches the badges up.
        if (isResumed()) {
            refreshBadges();
        }
    }

    public void handleLoadingErrored(int requestIndex) {
        if (mAdapter != null) {
            mAdapter.handleLoadingErrored(requestIndex);
        }

    }

    public void handleLoadingSuccess(int requestIndex,
                                     ArrayList<WishMessageThread> messageThreads, int nextStart,
                                     boolean noMoreItems) {
        // Clears every push notification on each successful load, before the adapter receives the
        // data.
        NotificationUtil.clearAllPushNotifications();

        if (mAdapter != null) {
            mAdapter.handleLoadingSuccess(requestIndex, messageThreads, nextStart, noMoreItems);
        }
    }
}
