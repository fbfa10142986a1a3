package com.dorrenia.wishlocal.activity.product.feed;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.product.sell.SellProductActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.standalone.GetProductFeedService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;
import com.dorrenia.wishlocal.util.ValueUtil;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public abstract class BaseProductFeedFragment<A extends BaseActivity> extends LoadingUiFragment<A> {
    private ViewPager mViewPager;
    private BaseProductFeedPagerAdapter mAdapter;
    private View mTabAreaContainer;
    private View mFloatingSellArea;
    private ImageButton mFloatingSellButton;
    private TextView mFloatingSellText;
    private TextView mFloatingFilterText;
    private TextView mFloatingHeaderText;
    private ImageButton mFloatingFilterButton;
    /**
     * Guard flags for the floating buttons. Animator listeners set them while a slide runs, and
     * the show and hide methods return early while they are true, so a call made during an
     * animation is ignored rather than stacked.
     */
    private Boolean mFloatingSellAnimating;
    private Boolean mFloatingFilterAnimating;
    private LayoutInflater mLayoutInflater;
    private HorizontalScrollView mSelectedFiltersScroller;
    private View mSimplifiedFilterContainer;
    private LinearLayout mSelectedFiltersContainer;
    private LinearLayout mFilterArea;
    private View mBackFillArea;
    private PagerSlidingTabStrip mTabStrip;

    private View mFloatingFilterArea;

    private TextView mSimplifiedFilterText;

    /**
     * Applied filter values, the ones used to build feed requests; the filter panel's pending
     * choices are kept in the option views and the location text's tag until they are applied.
     */
    private WishFeedOption mDistanceOption;
    private WishFeedOption mSortOption;
    private WishLocation mLocation;
    /**
     * Page the tab strip treats as selected; kept in step with the pager by setSelectedTab and the
     * tab strip's onPageSelected.
     */
    private int mCurrentIndex;
    /**
     * True from the moment showFilters starts until the hide animation in hideFilters ends, so it
     * stays true while the panel is sliding away.
     */
    private boolean mIsFiltering;
    private ArrayList<WishFeedOption> mFeedCategories;
    /**
     * Whether the last product response said the current feed has nothing more to load;
     * showBackFillOptions refuses to run unless it is true.
     */
    private Boolean mNoMoreItems;
    private int mCurrentDistance;
    /**
     * Index into the configured distance options of the band currently being loaded;
     * handleProductLoadingSuccess advances it and resetHybridOption puts it back to 0.
     */
    private int mCurrentHybridDistanceOption;
    /**
     * One entry per exhausted distance band, holding the shiftedPageIndex reported when that band
     * ran out; updateSimplifiedFilter adds them up as running item-count boundaries.
     */
    private ArrayList<Integer> mIndexDistanceMap;

    private TextView mLocationHeaderText;
    private TextView mLocationText;
    private TextView mSortOptionsHeaderText;
    private FlowLayout mSortOptionsContainer;
    private TextView mDistanceOptionsHeaderText;
    private FlowLayout mDistanceOptionsContainer;
    private TextView mSelectedFilterDistanceText;
    private TextView mSelectedFilterSortText;
    private TextView mSelectedFilterLocationText;

    private static final String SAVED_STATE_DISTANCE_OPTION = "SavedStateDistanceOption";
    private static final String SAVED_STATE_SORT_OPTION = "SavedStateSortOption";
    private static final String SAVED_STATE_LOCATION = "SavedStateLocation";
    private static final String SAVED_STATE_FEED_CATEGORIES = "SavedStateFeedCategories";
    private static final String SAVED_STATE_CURRENT_INDEX = "SavedStateCurrentIndex";
    /**
     * Prefix for per-page saved bundles; getPagedDataSavedInstanceStateKey appends the page index,
     * so page 2 uses "SavedStateData_2".
     */
    private static final String SAVED_STATE_PAGED_DATA_PREFIX = "SavedStateData_";

    private static final String SAVED_STATE_IS_FILTERING = "SavedStateIsFiltering";
    private static final String SAVED_STATE_SELECTED_LOCATION = "SavedStateSelectedLocation";
    private static final String SAVED_STATE_SELECTED_SORT_OPTION = "SavedStateSelectedSortOption";
    private static final String SAVED_STATE_SELECTED_DISTANCE_OPTION = "SavedStateSelectedDistanceOption";

    /**
     * Ids given to the action bar items built in refreshActionBar and matched again in
     * handleActionBarItemSelected.
     */
    private static final int ACTION_ID_SHOW_FILTER = 2000;
    private static final int ACTION_ID_APPLY_FILTER = 2001;
    private static final int ACTION_ID_CANCEL_FILTER = 2002;

    /**
     * Full-travel duration; the tab area scales it by the fraction of the hidden size it actually
     * moves, the filter panel and floating buttons use it as is.
     */
    private static final long TAB_AREA_ANIMATION_DURATION_MS = 250;
    private static final long FILTER_AREA_ANIMATION_DURATION_MS = 250;

    /**
     * The loading container inflates this layout once loading content is needed;
     * initializeLoadingContentView then binds its views.
     */
    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.base_product_feed_fragment;
    }

    /**
     * Binds every view and listener, then restores values. The order matters: the animation flags
     * and mFeedCategories must exist, the option lists must be populated and the selected-filter
     * labels found before initializeValues runs, because it restores selections into those
     * containers and writes those labels.
     */
    @Override
    public void initializeLoadingContentView(View view) {
        initFloatingSellAnimations();

        mLayoutInflater = getBaseActivity().getLayoutInflater();
        mFeedCategories = new ArrayList<>();
        mNoMoreItems = false;

        mViewPager = (ViewPager) view.findViewById(R.id.base_product_feed_fragment_view_pager);
        mAdapter = new BaseProductFeedPagerAdapter(getBaseActivity(), this);
        mViewPager.setAdapter(mAdapter);

        mTabAreaContainer = view.findViewById(R.id.base_product_feed_fragment_tab_area);
        mFilterArea = (LinearLayout) view.findViewById(R.id.base_product_feed_fragment_filter_area);
        mSelectedFiltersScroller = (HorizontalScrollView) view.findViewById(R.id.base_product_feed_fragment_selected_filters_scroller);
        mSelectedFiltersContainer = (LinearLayout) view.findViewById(R.id.base_product_feed_fragment_selected_filters_container);

        // Tapping the summary row of applied filters opens the full filter panel.
        mSelectedFiltersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilters();
            }
        });

        mSimplifiedFilterContainer = view.findViewById(R.id.base_product_feed_fragment_simplified_filters_container);
        mSimplifiedFilterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSimplifiedFilterClicked();
            }
        });

        mSimplifiedFilterText = (TextView) view.findViewById(R.id.base_product_feed_fragment_simplified_filter_text);

        mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.base_product_feed_fragment_tab_strip);
        mBackFillArea = view.findViewById(R.id.base_product_feed_fragment_backfill_area);

        mFloatingHeaderText = (TextView) view.findViewById(R.id.base_product_feed_fragment_floating_header_text);
        mFloatingSellArea = view.findViewById(R.id.base_product_feed_fragment_floating_sell_area);
        mFloatingSellButton = (ImageButton) view.findViewById(R.id.base_product_feed_fragment_floating_sell_button);
        // Opens the sell screen as a new activity after logging the click.
        mFloatingSellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_FLOATING_SELL);
                Intent intent = new Intent();
                intent.setClass(getBaseActivity(), SellProductActivity.class);
                startActivity(intent);
            }
        });
        mFloatingSellText = (TextView) view.findViewById(R.id.base_product_feed_fragment_floating_sell_text);
        mFloatingFilterArea = view.findViewById(R.id.base_product_feed_fragment_floating_filter_area);
        mFloatingFilterButton = (ImageButton) view.findViewById(R.id.base_product_feed_fragment_floating_filter_button);
        mFloatingFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_FLOATING_FILTER);
                showFilters();
            }
        });
        mFloatingFilterText = (TextView) view.findViewById(R.id.base_product_feed_fragment_floating_filter_text);

        mLocationHeaderText = (TextView) view.findViewById(R.id.base_product_feed_fragment_location_header_text);
        mLocationText = (TextView) view.findViewById(R.id.base_product_feed_fragment_location_text);
        // Location choice is delegated to the service fragment; the result is expected back
        // through setSelectedLocation.
        mLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withServiceFragment(new ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                        serviceFragment.selectLocation();
                    }
                });
            }
        });
        mSortOptionsHeaderText = (TextView) view.findViewById(R.id.base_product_feed_fragment_sort_option_header_text);
        mSortOptionsContainer = (FlowLayout) view.findViewById(R.id.base_product_feed_fragment_sort_option_container);
        mDistanceOptionsHeaderText = (TextView) view.findViewById(R.id.base_product_feed_fragment_distance_option_header_text);
        mDistanceOptionsContainer = (FlowLayout) view.findViewById(R.id.base_product_feed_fragment_distance_option_container);
        // Options come from ConfigDataCenter and are inflated once here; setSelected* calls later
        // only toggle their selected state.
        populateSortOptions();
        populateDistanceOptions();

        mSelectedFilterDistanceText = (TextView) view.findViewById(R.id.base_product_feed_fragment_selected_filter_distance_text);
        mSelectedFilterSortText = (TextView) view.findViewById(R.id.base_product_feed_fragment_selected_filter_sort_text);
        mSelectedFilterLocationText = (TextView) view.findViewById(R.id.base_product_feed_fragment_selected_filter_location_text);

        TextView filterApplyButton = (TextView) view.findViewById(R.id.base_product_feed_fragment_filter_apply_button);
        filterApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFilterApply();
            }
        });

        mLocationHeaderText.setText(getString(R.string.display_items_near));

        // Unsortable feeds keep neither filter row, which also changes the sizes reported by
        // getHiddenTabAreaSize and getTabAreaSize.
        if (!isFeedSortable()) {
            mSimplifiedFilterContainer.setVisibility(View.GONE);
            mSelectedFiltersScroller.setVisibility(View.GONE);
        }

        // The first argument of onPageScrolled is the page position, so any scroll clears the
        // back-fill options and, when the scrolled position is not the first page, also drops the
        // sell button; landing on a new page does both.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int offset, float percent, int pixelOffset) {
                hideBackFillOptions();
                if (offset != 0) {
                    hideFloatingSellButton();
                }
            }

            @Override
            public void onPageSelected(int index) {
                hideBackFillOptions();
                hideFloatingSellButton();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Runs after all views exist because it can reopen the filter panel and select options
        // inside it.
        initializeValues();
    }

    /**
     * Picks the starting sort and distance in order of precedence: saved instance state, then the
     * option id stored under the subclass's preference name, then the ConfigDataCenter default.
     * Example: no saved state and a stored sort id that the config no longer knows gives null from
     * getFeedSortOption, so the default sort is used. Location and categories come only from saved
     * state here; on a fresh start they stay empty until handleLoadingSuccess.
     */
    private void initializeValues() {
        int initialTabIndex = 0;
        WishFeedOption sortOption = null;
        WishFeedOption distanceOption = null;
        mCurrentDistance = 0;
        mCurrentHybridDistanceOption = 0;
        mIndexDistanceMap = new ArrayList<>();
        if (getSavedInstanceState() != null) {
            initialTabIndex = getSavedInstanceState().getInt(SAVED_STATE_CURRENT_INDEX);
            sortOption = getSavedInstanceState().getParcelable(SAVED_STATE_SORT_OPTION);
            distanceOption = getSavedInstanceState().getParcelable(SAVED_STATE_DISTANCE_OPTION);
            WishLocation location = getSavedInstanceState().getParcelable(SAVED_STATE_LOCATION);
            ArrayList<WishFeedOption> options = getSavedInstanceState().getParcelableArrayList(SAVED_STATE_FEED_CATEGORIES);
            // Restores location first so the filter panel opened below can copy it into its
            // location tag.
            updateLocationAndCategories(location, options);

            // The panel is reopened without animation, which first copies the applied values into
            // it, and then the pending selections saved at the time overwrite them.
            if (getSavedInstanceState().getBoolean(SAVED_STATE_IS_FILTERING)) {
                showFilters(false);
                WishLocation selectedLocation = getSavedInstanceState().getParcelable(SAVED_STATE_SELECTED_LOCATION);
                if (selectedLocation != null) {
                    setSelectedLocation(selectedLocation);
                }

                WishFeedOption selectedSortOption = getSavedInstanceState().getParcelable(SAVED_STATE_SELECTED_SORT_OPTION);
                if (selectedSortOption != null) {
                    setSelectedSortOption(selectedSortOption);
                }

                WishFeedOption selectedDistanceOption = getSavedInstanceState().getParcelable(SAVED_STATE_SELECTED_DISTANCE_OPTION);
                if (selectedDistanceOption != null) {
                    setSelectedDistanceOption(selectedDistanceOption);
                }
            }
        }

        if (sortOption == null) {
            String sortPreferenceName = getStoredSortPreferenceName();
            if (sortPreferenceName != null) {
                String sortOptionId = PreferenceUtil.getString(sortPreferenceName);
                if (sortOptionId != null) {
                    sortOption = ConfigDataCenter.getInstance().getFeedSortOption(sortOptionId);
                }
            }

            if (sortOption == null) {
                sortOption = ConfigDataCenter.getInstance().getDefaultFeedSortOption();
            }
        }
        if (distanceOption == null) {
            String distancePreferenceName = getStoredDistancePreferenceName();
            if (distancePreferenceName != null) {
                String distanceOptionId = PreferenceUtil.getString(distancePreferenceName);
                if (distanceOptionId != null) {
                    distanceOption = ConfigDataCenter.getInstance().getFeedDistanceOption(distanceOptionId);
                }
            }
            if (distanceOption == null) {
                distanceOption = ConfigDataCenter.getInstance().getDefaultFeedDistanceOption();
            }
        }
        // Location stays as already set; no reload is triggered here.
        updateFilters(sortOption, distanceOption);

        setSelectedTab(initialTabIndex);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    public void handleResume() {
        super.handleResume();
        // A feed that never finished loading is reloaded on resume; a loaded one lets the adapter
        // resume its pages instead.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        } else if (mAdapter != null) {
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
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
    }

    /**
     * Consumes the back press only while the filter panel is open, closing it without applying;
     * otherwise the caller handles back.
     */
    @Override
    public boolean onBackPressed() {
        boolean success = false;
        if (mIsFiltering) {
            handleFilterCancel();
            success = true;
        }

        return success;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before loading completes, so a restore from that point falls back to
        // stored preferences, defaults and page 0.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete() && mAdapter != null) {
            outState.putParcelable(SAVED_STATE_DISTANCE_OPTION, mDistanceOption);
            outState.putParcelable(SAVED_STATE_SORT_OPTION, mSortOption);
            outState.putParcelableArrayList(SAVED_STATE_FEED_CATEGORIES, mFeedCategories);
            outState.putParcelable(SAVED_STATE_LOCATION, mLocation);
            outState.putInt(SAVED_STATE_CURRENT_INDEX, mViewPager.getCurrentItem());

            // Pending panel choices are written only while filtering; on restore a missing flag
            // reads as false and the panel stays closed.
            if (mIsFiltering) {
                outState.putBoolean(SAVED_STATE_IS_FILTERING, mIsFiltering);
                outState.putParcelable(SAVED_STATE_SELECTED_LOCATION, getSelectedLocation());
                outState.putParcelable(SAVED_STATE_SELECTED_DISTANCE_OPTION, getSelectedDistanceOption());
                outState.putParcelable(SAVED_STATE_SELECTED_SORT_OPTION, getSelectedSortOption());
            }
            // The adapter adds its own entries to the same bundle, which
            // getSavedInstanceState(int) and clearSavedInstanceState read back per page.
            mAdapter.handleSaveInstanceState(outState);
        }
    }

    public String getPagedDataSavedInstanceStateKey(int index) {
        return SAVED_STATE_PAGED_DATA_PREFIX + index;
    }

    /**
     * Per-page saved bundle, or null when there is no saved state or nothing stored for that
     * index.
     */
    public Bundle getSavedInstanceState(int index) {
        return (getSavedInstanceState() != null ? getSavedInstanceState().getBundle(getPagedDataSavedInstanceStateKey(index)) : null);
    }

    /**
     * Removes the page's bundle from the saved state so it is not restored a second time.
     */
    public void clearSavedInstanceState(int index) {
        if (getSavedInstanceState() != null) {
            getSavedInstanceState().remove(getPagedDataSavedInstanceStateKey(index));
        }
    }

    /**
     * Records the index before moving the pager so the colour refresh highlights the new tab.
     */
    private void setSelectedTab(int index) {
        mCurrentIndex = index;
        mViewPager.setCurrentItem(mCurrentIndex);
        refreshTabStripFontColors();
    }

    public void handleLoadingErrored() {
        getLoadingPageView().markLoadingErrored();
    }

    /**
     * When the server fell back to a default location on a sortable feed, the user is prompted to
     * pick one. Both choosing the single option and cancelling the dialog open the location
     * selector, so dismissing the prompt still leads to it.
     */
    public void handleLoadingSuccess(WishLocation location, ArrayList<WishFeedOption> feedCategories, boolean locationIsDefault) {
        updateLocationAndCategories(location, feedCategories);

        if (locationIsDefault && isFeedSortable()) {
            withActivity(new ActivityTask<A>() {
                @Override
                public void performTask(final A activity) {
                    ArrayList<PromptDialogChoice> choices = new ArrayList<>();
                    choices.add(new PromptDialogChoice(activity.getString(R.string.pick_location), 3, true));

                    PromptDialogFragment<BaseActivity> fragment = PromptDialogFragment.createDialog(activity.getString(R.string.pick_location),
                            activity.getString(R.string.pick_your_location_for_items),
                            choices
                    );
                    activity.startDialog(fragment, new PromptDialogFragment.PromptDialogCallback() {
                        @Override
                        public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                            withServiceFragment(new ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
                                @Override
                                public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                                    serviceFragment.selectLocation();
                                }
                            });
                        }

                        @Override
                        public void onCancel(PromptDialogFragment promptDialog) {
                            withServiceFragment(new ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
                                @Override
                                public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                                    serviceFragment.selectLocation();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Replaces the location (without reloading pages) and the category list, then, only on the
     * transition from not loaded to loaded, sets up the tab strip. Example: handleReload passes
     * nulls, so mLocation becomes null and nothing is marked complete; the following success
     * passes a location, isLoadingComplete is still false, and initial setup runs once. A null
     * category list leaves the list empty.
     */
    public void updateLocationAndCategories(WishLocation location, ArrayList<WishFeedOption> feedCategories) {
        updateFilters(location, false);
        mFeedCategories.clear();
        if (feedCategories != null) {
            mFeedCategories.addAll(feedCategories);
        }

        boolean performInitialSetup = false;
        // A null location keeps the screen in its loading state; only a real location completes
        // loading and builds the action bar.
        if (mLocation != null) {
            if (!getLoadingPageView().isLoadingComplete()) {
                performInitialSetup = true;
            }

            getLoadingPageView().markLoadingComplete();
            refreshActionBar();
        }

        if (mAdapter != null) {
            // Feed count depends on loading state and categories, so the pager must be told after
            // both change.
            mAdapter.notifyDataSetChanged();
        }

        if (performInitialSetup) {
            // Preselects the first category whose id matches the main request id ignoring case;
            // with no match or a null main id the pager stays on its current page.
            if (canShowFeedCategories() && mFeedCategories.size() > 0) {
                mTabStrip.setVisibility(View.VISIBLE);
                String mainCategory = getMainRequestId();
                if (mainCategory != null) {
                    for (int j = 0; j < mFeedCategories.size(); j++) {
                        if (mFeedCategories.get(j).getOptionId().equalsIgnoreCase(mainCategory)) {
                            setSelectedTab(j);
                            break;
                        }
                    }
                }
            } else {
                mTabStrip.setVisibility(View.GONE);
            }

            customizeTabStrip();
            // The tab strip takes over the pager's change events and forwards them to the listener
            // set next, separately from the one added in initializeLoadingContentView.
            mTabStrip.setViewPager(mViewPager);
            mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int offset, float percent, int pixelOffset) {
                    // Dragging between tabs reveals a collapsed tab area, but not while a tab-area
                    // animation is already attached.
                    if (mTabAreaContainer.getAnimation() == null) {
                        showTabArea(true);
                    }
                }

                @Override
                public void onPageSelected(int offset) {
                    // Only a change to a different page counts as a category click; reselecting
                    // the current page is not logged.
                    if (offset != mCurrentIndex) {
                        WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_NATIVE_CATEGORY);
                    }
                    mCurrentIndex = offset;
                    refreshTabStripFontColors();
                }

                @Override
                public void onPageScrollStateChanged(int scrollState) {
                    // Once a swipe settles, the adapter resumes the visible pages.
                    if (scrollState == ViewPager.SCROLL_STATE_IDLE && mAdapter != null) {
                        mAdapter.handleResume();
                    }
                }
            });
            refreshTabStripFontColors();
        }
    }

    public void handleProductLoadingErrored(int index) {
        if (mAdapter != null) {
            mAdapter.handleLoadingErrored(index);
        }
    }

    /**
     * Receives one page of products. When a distance band runs out and another band remains, it
     * forwards the page as a continuing one and returns, so the floating buttons are left alone;
     * otherwise it updates them and hands the page to the adapter with the values as received.
     */
    public void handleProductLoadingSuccess(int index, ArrayList<WishProduct> products, int shiftedPageIndex, boolean noMoreItems) {
        mNoMoreItems = noMoreItems;
        if (noMoreItems) {
            ArrayList<WishFeedOption> distanceOptions = ConfigDataCenter.getInstance().getFeedDistanceOptions();
            // Recorded before advancing, so entry n describes band n and updateSimplifiedFilter
            // can treat the list as band lengths.
            mIndexDistanceMap.add(shiftedPageIndex);

            // Move on to the next distance range while there are more ranges to load
            mCurrentHybridDistanceOption++;
            // Worked example with four distance options: exhausting ranges 0, 1 and 2 moves on to
            // the next one and keeps paging. Exhausting the last range, 3, makes the counter 4,
            // which is not below 4, so the code falls through.
            if (mCurrentHybridDistanceOption < distanceOptions.size() && mAdapter != null) {
                // Offset 0 and noMoreItems false make the adapter keep paging, and the next
                // request goes to the next band.
                mAdapter.handleLoadingSuccess(index, products, 0, false);
                return;
            }
        }

        // All bands exhausted brings up the back-fill sell and filter options; an empty page
        // lowers the sell button; a non-empty page raises it and refreshes the distance summary
        // for the first item.
        if (noMoreItems) {
            showBackFillOptions();
        } else if (products == null || products.size() == 0) {
            hideFloatingSellButton();
        } else if (!mNoMoreItems) {
            showFloatingSellButton();
            updateSimplifiedFilter(0, StaggeredGridView.ScrollDirection.DOWN);

        }

        if (mAdapter != null) {
            mAdapter.handleLoadingSuccess(index, products, shiftedPageIndex, noMoreItems);
        }
    }

    /**
     * Each request covers one distance band, selected by mCurrentHybridDistanceOption.
     * getFeedContext supplies the request id, sort and location, and this method then overwrites the
     * distance fields.
     */
    public void loadProducts(final int index, String requestId, final int shiftedPageIndex) {
        // Example with distance options [A, B, C] and the band counter at 1: the request carries a
        // minimum of A and a maximum of B; at 0 no minimum is set, so band 0 starts from zero
        // distance.
        final GetProductFeedService.FeedContext feedContext = getFeedContext(requestId);
        ArrayList<WishFeedOption> distanceOptions = ConfigDataCenter.getInstance().getFeedDistanceOptions();
        if (mCurrentHybridDistanceOption > 0) {
            feedContext.minDistanceOption = distanceOptions.get(mCurrentHybridDistanceOption - 1);
        }
        feedContext.distanceOption = distanceOptions.get(mCurrentHybridDistanceOption);
        // Unsortable feeds get no sort from getFeedContext, so a fixed last-updated sort is
        // supplied for them as well as for a missing applied sort.
        if (feedContext.sortOption == null) {
            feedContext.sortOption = new WishFeedOption("sort_last_updated", "Last Updated");
        }

        withServiceFragment(new ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                serviceFragment.loadProducts(index, feedContext, shiftedPageIndex);
            }
        });
    }

    /**
     * Rebuilds the action bar from scratch each time. Before loading completes the bar is left
     * empty; while filtering it offers cancel and apply; otherwise it offers sell, filter
     * (sortable feeds only) and search.
     */
    protected void refreshActionBar() {
        withActivity(new ActivityTask<A>() {
            @Override
            public void performTask(A activity) {
                activity.getActionBarManager().clearActionBarItems();

                if (getLoadingPageView().isLoadingComplete()) {
                    if (mIsFiltering) {
                        activity.getActionBarManager().setTitle(WishLocalApplication.getInstance().getString(R.string.filter));
                        activity.getActionBarManager().addActionBarItem(new ActionBarItem(
                                WishLocalApplication.getInstance().getString(R.string.cancel),
                                ACTION_ID_CANCEL_FILTER,
                                R.drawable.action_bar_cancel
                        ));
                        activity.getActionBarManager().addActionBarItem(new ActionBarItem(
                                WishLocalApplication.getInstance().getString(R.string.apply),
                                ACTION_ID_APPLY_FILTER,
                                R.drawable.action_bar_apply
                        ));
                    } else {
                        activity.getActionBarManager().setTitle(WishLocalApplication.getInstance().getString(R.string.browse));
                        activity.getActionBarManager().addActionBarItem(ActionBarItem.createSellActionBarItem());
                        if (isFeedSortable()) {
                            activity.getActionBarManager().addActionBarItem(new ActionBarItem(
                                    WishLocalApplication.getInstance().getString(R.string.filter),
                                    ACTION_ID_SHOW_FILTER,
                                    R.drawable.action_bar_filter
                            ));
                        }
                        activity.getActionBarManager().addActionBarItem(ActionBarItem.createSearchActionBarItem());
                    }
                }
            }
        });
    }

    /**
     * Sizes are given in dp and converted to pixels for the tab strip; the underline is hidden by
     * its zero height.
     */
    private void customizeTabStrip() {
        int height = (int) ValueUtil.convertDpToPx(3.0f);
        int textSize = (int) ValueUtil.convertDpToPx(14.0f);

        mTabStrip.setUnderlineHeight(0);
        mTabStrip.setUnderlineColorResource(R.color.main_primary);
        mTabStrip.setIndicatorHeight(height);
        mTabStrip.setIndicatorColorResource(R.color.dark_translucent_white);
        mTabStrip.setDividerColorResource(R.color.main_primary);
        mTabStrip.setTextColorResource(android.R.color.white);
        mTabStrip.setTextSize(textSize);
    }

    /**
     * Relies on the tab strip's first child being the row of tab TextViews; the tab at
     * mCurrentIndex is white and the rest translucent white. Skipped when categories are not
     * shown.
     */
    private void refreshTabStripFontColors() {
        if (canShowFeedCategories()) {
            LinearLayout tabsContainer = (LinearLayout) mTabStrip.getChildAt(0);
            for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                TextView tabChild = (TextView) tabsContainer.getChildAt(i);
                if (i == mCurrentIndex) {
                    tabChild.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    tabChild.setTextColor(getResources().getColor(R.color.dark_translucent_white));
                }
            }
        }
    }

    /**
     * Moves the tab area back to a top margin of 0. The translation plays from the current margin
     * to the target and, with fill-after off, the end listener commits the move by setting the
     * margin. Example: hidden size 93 px and current margin -31 gives a 31 px move lasting 31/93
     * of 250 ms, about 83 ms; animate false makes it instant.
     */
    public void showTabArea(boolean animate) {
        int topOffset = getTabAreaOffset();
        int proposedOffset = 0;
        if (topOffset != proposedOffset) {
            mTabAreaContainer.clearAnimation();

            int yMovement = proposedOffset - topOffset;
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, yMovement);
            animation.setDuration((animate ? (int) ((((double) Math.abs(yMovement)) / ((double) getHiddenTabAreaSize())) * TAB_AREA_ANIMATION_DURATION_MS) : 0));
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTabAreaOffset(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mTabAreaContainer.startAnimation(animation);
        }
    }

    /**
     * Collapses the tab area to a top margin of minus the hidden size, timed the same way as
     * showTabArea. When nothing is collapsible the hidden size is 0, the target equals a margin of
     * 0 and no animation starts.
     */
    public void hideTabArea(boolean animate) {
        final int proposedOffset = -getHiddenTabAreaSize();
        int topOffset = getTabAreaOffset();

        if (topOffset != proposedOffset) {
            mTabAreaContainer.clearAnimation();

            int yMovement = proposedOffset - topOffset;
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, yMovement);
            animation.setDuration((animate ? (int) ((((double) Math.abs(yMovement)) / ((double) getHiddenTabAreaSize())) * TAB_AREA_ANIMATION_DURATION_MS) : 0));
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTabAreaOffset(proposedOffset);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mTabAreaContainer.startAnimation(animation);
        }
    }

    /**
     * Both flags are Boolean objects and must be set here before any show or hide method unboxes
     * them.
     */
    private void initFloatingSellAnimations() {
        mFloatingSellAnimating = false;
        mFloatingFilterAnimating = false;
    }

    /**
     * Does nothing while a sell animation runs or the area is already visible. The area is made
     * visible before it slides up to translation 0, and its label stays hidden on this path.
     */
    public void showFloatingSellButton() {
        if (!mFloatingSellAnimating && mFloatingSellArea.getVisibility() != View.VISIBLE) {
            mFloatingSellArea.setVisibility(View.VISIBLE);
            mFloatingSellText.setVisibility(View.GONE);
            mFloatingSellArea.animate().translationY(0).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mFloatingSellAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFloatingSellAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Slides the sell area down by 85 dp and only then sets it GONE, so the visibility check in
     * showFloatingSellButton sees it as visible until the slide ends.
     */
    public void hideFloatingSellButton() {
        if (!mFloatingSellAnimating && mFloatingSellArea.getVisibility() != View.GONE) {
            mFloatingSellArea.animate().translationY(ValueUtil.convertDpToPx(85)).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mFloatingSellAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFloatingSellAnimating = false;
                    mFloatingSellArea.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Runs only when neither button is animating, the filter area is not yet visible and the feed
     * has no more items. Stage one dims the backdrop and slides the sell area up; when that ends,
     * the sell area moves 80 dp left while the filter area appears and moves 80 dp right, and each
     * label appears when its own slide ends.
     */
    public void showBackFillOptions() {
        if (!mFloatingFilterAnimating && !mFloatingSellAnimating && mFloatingFilterArea.getVisibility() != View.VISIBLE && mNoMoreItems) {
            mBackFillArea.setBackgroundColor(getResources().getColor(R.color.very_dark_translucent_white));
            mFloatingSellArea.setVisibility(View.VISIBLE);
            mFloatingSellArea.animate().translationY(0).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // This flag stays true through both stages, since only the second stage's end
                    // clears it, which blocks hide calls in between.
                    mFloatingSellAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFloatingSellArea.animate().translationX(-ValueUtil.convertDpToPx(80)).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mFloatingSellAnimating = false;
                            mFloatingSellText.setVisibility(View.VISIBLE);
                            mFloatingHeaderText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    // Set directly rather than in the listener so the flag is already true as the
                    // filter slide starts.
                    mFloatingFilterAnimating = true;
                    mFloatingFilterArea.setVisibility(View.VISIBLE);
                    mFloatingFilterArea.animate().translationX(ValueUtil.convertDpToPx(80)).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mFloatingFilterAnimating = false;
                            mFloatingFilterText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Reverses the back-fill layout only while the filter area is shown: the backdrop clears, the
     * sell area returns to translation 0 and stays visible, and the filter area slides back and
     * becomes GONE. All labels are hidden as the slides start.
     */
    public void hideBackFillOptions() {
        if (!mFloatingFilterAnimating && !mFloatingSellAnimating && mFloatingFilterArea.getVisibility() != View.GONE) {
            mBackFillArea.setBackgroundColor(getResources().getColor(R.color.transparent));
            mFloatingSellArea.animate().translationX(0).translationY(0).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mFloatingSellAnimating = true;
                    mFloatingSellText.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFloatingSellAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mFloatingFilterArea.animate().translationX(0).setDuration(FILTER_AREA_ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mFloatingFilterAnimating = true;

                    mFloatingSellText.setVisibility(View.INVISIBLE);
                    mFloatingFilterText.setVisibility(View.INVISIBLE);
                    mFloatingHeaderText.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFloatingFilterAnimating = false;
                    mFloatingFilterArea.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * The tab area's position is its FrameLayout top margin, between minus the hidden size and 0.
     */
    public int getTabAreaOffset() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTabAreaContainer.getLayoutParams();
        return params.topMargin;
    }

    /**
     * Clears any running translation first so it is not added on top of the new margin, then
     * clamps. Example with hidden size 93 px: -120 becomes -93 and 10 becomes 0.
     */
    public void setTabAreaOffset(int offset) {
        mTabAreaContainer.clearAnimation();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTabAreaContainer.getLayoutParams();
        params.topMargin = Math.min(Math.max(offset, -getHiddenTabAreaSize()), 0);
        mTabAreaContainer.setLayoutParams(params);
    }

    /**
     * Height that can scroll out of view: 45 dp for the selected-filters row and 48 dp for the tab
     * strip, each counted only while visible.
     */
    public int getHiddenTabAreaSize() {
        int hiddenSize = 0;
        if (mSelectedFiltersScroller.getVisibility() == View.VISIBLE) {
            hiddenSize += (int) ValueUtil.convertDpToPx(45);
        }
        if (mTabStrip.getVisibility() == View.VISIBLE) {
            hiddenSize += (int) ValueUtil.convertDpToPx(48);
        }

        return hiddenSize;
    }

    /**
     * Full height of the tab area. Unlike the hidden size it also counts the simplified-filter row
     * when the selected-filters row is not visible. Example with the simplified row and tabs
     * visible: total 93 dp but hidden 48 dp, so the simplified row stays on screen when collapsed.
     */
    public int getTabAreaSize() {
        int size = 0;
        if (mSelectedFiltersScroller.getVisibility() == View.VISIBLE) {
            size += (int) ValueUtil.convertDpToPx(45);
        } else if (mSimplifiedFilterContainer.getVisibility() == View.VISIBLE) {
            size += (int) ValueUtil.convertDpToPx(45);
        }
        if (mTabStrip.getVisibility() == View.VISIBLE) {
            size += (int) ValueUtil.convertDpToPx(48);
        }

        return size;
    }

    public void showFilters() {
        showFilters(true);
    }

    /**
     * Opens the panel only for sortable feeds and only when not already filtering. mIsFiltering is
     * set before setSelectedLocation so that the location is staged in the panel; with the flag
     * still false it would be applied and all pages reloaded.
     */
    public void showFilters(boolean animate) {
        if (isFeedSortable() && !mIsFiltering) {
            WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.IMPRESSION_MOBILE_FEED_FILTER);

            KeyboardUtil.hideKeyboard(this);
            mIsFiltering = true;
            setSelectedLocation(mLocation);
            setSelectedSortOption(mSortOption);
            setSelectedDistanceOption(mDistanceOption);
            mFilterArea.clearAnimation();

            // Starts one pager height above and, with fill-before, is drawn there before the first
            // frame, so the panel does not flash in place; it becomes visible when the slide
            // starts.
            TranslateAnimation animation = new TranslateAnimation(0, 0, -mViewPager.getHeight(), 0);
            animation.setDuration(animate ? FILTER_AREA_ANIMATION_DURATION_MS : 0);
            animation.setFillBefore(true);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFilterArea.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshActionBar();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFilterArea.startAnimation(animation);
        }
    }

    public void hideFilters() {
        hideFilters(true);
    }

    /**
     * Slides the panel up by its own height; the flag, visibility and action bar change only when
     * the slide ends, so showFilters stays blocked until then.
     */
    public void hideFilters(boolean animate) {
        if (isFeedSortable() && mIsFiltering) {
            KeyboardUtil.hideKeyboard(this);
            mFilterArea.clearAnimation();

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mFilterArea.getHeight());
            animation.setDuration(animate ? FILTER_AREA_ANIMATION_DURATION_MS : 0);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterArea.setVisibility(View.GONE);
                    mIsFiltering = false;

                    refreshActionBar();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFilterArea.startAnimation(animation);
        }
    }

    /**
     * Applies the panel's choices, falling back to the applied value for anything left unselected.
     * Option ids are stored under the subclass's preference names, where initializeValues reads
     * them on the next start, then the filters are updated with a full adapter reload, the panel
     * closes and the tab area snaps fully open without animation.
     */
    public void handleFilterApply() {
        WishLocation appliedLocation = getSelectedLocation();
        if (appliedLocation == null) {
            appliedLocation = mLocation;
        }

        WishFeedOption appliedSort = getSelectedSortOption();
        if (appliedSort == null) {
            appliedSort = mSortOption;
        }

        WishFeedOption appliedDistance = getSelectedDistanceOption();
        if (appliedDistance == null) {
            appliedDistance = mDistanceOption;
        }

        String sortPreferenceName = getStoredSortPreferenceName();
        if (sortPreferenceName != null) {
            PreferenceUtil.setString(sortPreferenceName, appliedSort.getOptionId());
        }

        String distancePreferenceName = getStoredDistancePreferenceName();
        if (distancePreferenceName != null) {
            PreferenceUtil.setString(distancePreferenceName, appliedDistance.getOptionId());
        }

        updateFilters(appliedLocation, appliedSort, appliedDistance, true);

        hideFilters();
        showTabArea(false);
    }

    /**
     * Leaves the applied values untouched; the next showFilters resets the panel from them.
     */
    private void handleFilterCancel() {
        hideFilters();
    }

    /**
     * Inflated with the container for its layout params but not attached; populateFilterOption
     * adds it.
     */
    private TextView createFilterOption(FlowLayout container) {
        return (TextView) mLayoutInflater.inflate(R.layout.base_product_feed_fragment_filter_option, container, false);
    }

    /**
     * The option is stored as the view's tag, which is how setSelectedFilterOption matches it and
     * getSelectedFilterOption reads it back.
     */
    private void populateFilterOption(final WishFeedOption filterOption, final FlowLayout container) {
        TextView item = createFilterOption(container);
        item.setText(filterOption.getTitle());
        item.setTag(filterOption);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedFilterOption(filterOption, container);
            }
        });
        container.addView(item);
    }

    /**
     * Single selection by option id: the matching view is selected and every other tagged view is
     * cleared; a null option clears them all. Views without a WishFeedOption tag are left as they
     * are.
     */
    private void setSelectedFilterOption(WishFeedOption option, FlowLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View viewItem = container.getChildAt(i);
            if (viewItem instanceof View) {
                if (viewItem.getTag() != null && viewItem.getTag() instanceof WishFeedOption) {
                    WishFeedOption viewOption = (WishFeedOption) viewItem.getTag();
                    if (option != null && option.getOptionId().equals(viewOption.getOptionId())) {
                        viewItem.setSelected(true);
                    } else {
                        viewItem.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the tag of the first selected child, or null when none is selected.
     */
    public WishFeedOption getSelectedFilterOption(FlowLayout container) {
        WishFeedOption selectedOption = null;

        for (int i = 0; i < container.getChildCount(); i++) {
            View viewItem = container.getChildAt(i);
            if (viewItem instanceof View) {
                if (viewItem.isSelected()) {
                    selectedOption = (WishFeedOption) viewItem.getTag();
                    break;
                }
            }
        }

        return selectedOption;
    }

    private void populateSortOptions() {
        ArrayList<WishFeedOption> sortOptions = ConfigDataCenter.getInstance().getFeedSortOptions();
        for (final WishFeedOption option : sortOptions) {
            populateFilterOption(option, mSortOptionsContainer);
        }
    }

    /**
     * Only marks a view in the panel; the applied sort changes in updateFilters.
     */
    public void setSelectedSortOption(WishFeedOption sortOption) {
        setSelectedFilterOption(sortOption, mSortOptionsContainer);
    }

    public WishFeedOption getSelectedSortOption() {
        return getSelectedFilterOption(mSortOptionsContainer);
    }

    private void populateDistanceOptions() {
        ArrayList<WishFeedOption> distanceOptions = ConfigDataCenter.getInstance().getFeedDistanceOptions();
        for (final WishFeedOption option : distanceOptions) {
            populateFilterOption(option, mDistanceOptionsContainer);
        }
    }

    public void setSelectedDistanceOption(WishFeedOption distanceOption) {
        setSelectedFilterOption(distanceOption, mDistanceOptionsContainer);
    }

    public WishFeedOption getSelectedDistanceOption() {
        return getSelectedFilterOption(mDistanceOptionsContainer);
    }

    /**
     * Outside the panel a location takes effect at once and reloads every page; inside the panel
     * it is only staged on the location text until applied or cancelled.
     */
    public void setSelectedLocation(WishLocation location) {
        if (!mIsFiltering) {
            updateFilters(location, true);
        } else {
            mLocationText.setTag(location);
            updateSelectedLocationView();
        }
    }

    /**
     * Any tag that is not a WishLocation reads as no selection.
     */
    public WishLocation getSelectedLocation() {
        Object locationTag = mLocationText.getTag();
        if (locationTag == null || !(locationTag instanceof WishLocation)) {
            locationTag = null;
        }

        return (WishLocation) locationTag;
    }

    /**
     * A staged location shows its most precise name in primary text colour; without one the prompt
     * to select a location appears in secondary colour.
     */
    private void updateSelectedLocationView() {
        WishLocation selectedLocation = getSelectedLocation();
        if (selectedLocation != null) {
            mLocationText.setText(selectedLocation.getMostPreciseName());
            mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_primary));

        } else {
            mLocationText.setText(WishLocalApplication.getInstance().getString(R.string.select_location));
            mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
        }
    }

    /**
     * Keeps the applied sort and distance and replaces only the location.
     */
    public void updateFilters(WishLocation selectedLocation, boolean refreshAfterUpdate) {
        updateFilters(selectedLocation, mSortOption, mDistanceOption, refreshAfterUpdate);
    }

    /**
     * Keeps the applied location and never reloads.
     */
    public void updateFilters(WishFeedOption selectedSort, WishFeedOption selectedDistance) {
        updateFilters(mLocation, selectedSort, selectedDistance, false);
    }

    /**
     * Assigns all three values even when null, but labels are rewritten only for non-null values,
     * so a null leaves the previous label text showing. Pages reload only when asked.
     */
    public void updateFilters(WishLocation selectedLocation, WishFeedOption selectedSort, WishFeedOption selectedDistance, boolean refreshAfterUpdate) {
        mLocation = selectedLocation;
        mSortOption = selectedSort;
        mDistanceOption = selectedDistance;

        if (mLocation != null) {
            mSelectedFilterLocationText.setText(getString(R.string.near_prefix, mLocation.getMostPreciseName()));
        }

        if (mDistanceOption != null) {
            mSelectedFilterDistanceText.setText(getString(R.string.distance_prefix, mDistanceOption.getTitle()));
        }

        if (mSortOption != null) {
            mSelectedFilterSortText.setText(getString(R.string.sort_by_prefix, mSortOption.getTitle()));
        }

        if (refreshAfterUpdate) {
            if (mAdapter != null) {
                mAdapter.reloadAll();
            }
        }
    }

    /**
     * Zero until loading completes, so the pager shows no pages; afterwards one page per category,
     * or a single page when categories are not shown.
     */
    protected int getFeedTypeCount() {
        if (!getLoadingPageView().isLoadingComplete()) {
            return 0;
        }
        return (canShowFeedCategories() ? mFeedCategories.size() : 1);
    }

    /**
     * Indexes outside the category list, or any index when categories are hidden, fall back to the
     * main request id, which is null unless a subclass supplies one.
     */
    protected String getRequestId(int index) {
        if (!canShowFeedCategories() || index < 0 || index >= mFeedCategories.size()) {
            return getMainRequestId();
        } else {
            return mFeedCategories.get(index).getOptionId();
        }
    }

    protected String getFeedTitle(int index) {
        if (!canShowFeedCategories() || index < 0 || index >= mFeedCategories.size()) {
            return "";
        } else {
            return mFeedCategories.get(index).getTitle();
        }
    }

    /**
     * Sort and distance are included only for sortable feeds; loadProducts then replaces the
     * distance with the current band in every case.
     */
    protected GetProductFeedService.FeedContext getFeedContext(String requestId) {
        GetProductFeedService.FeedContext feedContext = new GetProductFeedService.FeedContext();
        feedContext.requestId = requestId;
        if (isFeedSortable()) {
            feedContext.sortOption = mSortOption;
            feedContext.distanceOption = mDistanceOption;
        }
        feedContext.location = mLocation;

        return feedContext;
    }

    public abstract boolean canShowFeedCategories();

    /**
     * Null means no tab is preselected after loading and single-page feeds request with a null id.
     */
    protected String getMainRequestId() {
        return null;
    }

    /**
     * The loading container treats a known location as having content.
     */
    @Override
    public boolean hasItems() {
        return mLocation != null;
    }

    @Override
    public boolean canPullToRefresh() {
        return false;
    }

    /**
     * Clears location and categories before asking for them again, which puts the feed back into
     * its loading state until handleLoadingSuccess supplies a location.
     */
    @Override
    public void handleReload() {
        refreshActionBar();
        updateLocationAndCategories(null, null);
        withServiceFragment(new ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                serviceFragment.loadLocationAndCategories(canShowFeedCategories());
            }
        });
    }

    /**
     * Ids not created in refreshActionBar fall through to the parent, whose result is returned.
     */
    @Override
    public boolean handleActionBarItemSelected(int id) {
        boolean success = true;

        if (id == ACTION_ID_SHOW_FILTER) {
            showFilters();
        } else if (id == ACTION_ID_APPLY_FILTER) {
            handleFilterApply();
        } else if (id == ACTION_ID_CANCEL_FILTER) {
            handleFilterCancel();
        } else {
            success = super.handleActionBarItemSelected(id);
        }

        return success;
    }

    abstract public boolean isFeedSortable();

    /**
     * Builds the distance summary for the item at index. Example with mIndexDistanceMap [20, 15]
     * and four options: index 5 is below 20, band 0; index 25 is below 35, band 1; index 40 passes
     * both, giving min(2, 3) = 2. For the unlimited option the text says "over" the previous
     * band's title instead.
     */
    public void updateSimplifiedFilter(int index, StaggeredGridView.ScrollDirection direction) {
        ArrayList<WishFeedOption> distanceOptions = ConfigDataCenter.getInstance().getFeedDistanceOptions();
        // Find which distance range the given item index falls into. Past every recorded
        // boundary it is the range being paged now, at most the last one.
        int effectiveIndex = Math.min(mIndexDistanceMap.size(), distanceOptions.size() - 1);
        int sum = 0;
        for (int i = 0; i < mIndexDistanceMap.size(); i++) {
            sum += mIndexDistanceMap.get(i);
            if (index < sum) {
                effectiveIndex = i;
                break;
            }
        }

        WishFeedOption feedOption = distanceOptions.get(effectiveIndex);
        String distance = feedOption.getTitle();
        String location = "";
        String textBlock;
        if (mLocation != null) {
            location = mLocation.getMostPreciseName();
            if (feedOption.getOptionId().equals("distance_unlimited")) {
                WishFeedOption previousOption = distanceOptions.get(effectiveIndex - 1);
                distance = previousOption.getTitle();
                textBlock = getString(R.string.distance_over, distance, location);
            } else {
                textBlock = getString(R.string.distance_away_from, distance, location);
            }
        } else {
            if (feedOption.getOptionId().equals("distance_unlimited")) {
                WishFeedOption previousOption = distanceOptions.get(effectiveIndex - 1);
                distance = previousOption.getTitle();
                textBlock = getString(R.string.distance_over_you, distance);
            } else {
                textBlock = getString(R.string.distance_away_from_you, distance);
            }
        }
        // Distance and location are coloured at their first occurrence in the formatted text.
        SpannableString spannableString = new SpannableString(textBlock);
        int startIndex = textBlock.indexOf(distance);
        int endIndex = startIndex + distance.length();
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_primary)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (mLocation != null) {
            startIndex = textBlock.indexOf(location);
            endIndex = startIndex + location.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_primary)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mSimplifiedFilterText.setText(spannableString);
    }

    /**
     * Tapping the summary row leads straight to location selection rather than the full filter
     * panel.
     */
    private void handleSimplifiedFilterClicked() {
        withServiceFragment(new ServiceTask<BaseActivity, BaseProductFeedServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, BaseProductFeedServiceFragment serviceFragment) {
                serviceFragment.selectLocation();
            }
        });
    }

    /**
     * Starts the walk through distance bands over from the first band and forgets every recorded
     * band boundary.
     */
    public void resetHybridOption() {
        mCurrentHybridDistanceOption = 0;
        mIndexDistanceMap.clear();
    }

    /**
     * Null turns off both reading the stored sort in initializeValues and writing it in
     * handleFilterApply.
     */
    public String getStoredSortPreferenceName() {
        return null;
    }

    /**
     * Null turns off storing and restoring the distance choice, the same way as for sort.
     */
    public String getStoredDistancePreferenceName() { return null; }
}
