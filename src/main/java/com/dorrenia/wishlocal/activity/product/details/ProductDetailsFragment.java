/*
 * Shows one product in a staggered grid: a header with the product details, related products below
 * it, and a bottom bar with the price and one action button chosen from the product's state.
 * handleReload clears all state and asks the service fragment to load the product by the
 * activity's id. The outcomes enter through the public handle methods: handleLoadingSuccess feeds
 * updateProduct, and loadMoreIfNecessary or scrolling then pages related products through
 * loadNextPage into handleRelatedProductsLoadingSuccess. State is written to the bundle only once
 * loading has completed, and initializeValues replays it through the same updateProduct and
 * success paths. Header callbacks either launch other activities with the current product or
 * forward save, sold and remove requests to the service fragment.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.browse.BrowseFragment;
import com.dorrenia.wishlocal.activity.image.ImageViewerActivity;
import com.dorrenia.wishlocal.activity.map.MapViewerActivity;
import com.dorrenia.wishlocal.activity.messages.ask.AskQuestionActivity;
import com.dorrenia.wishlocal.activity.messages.offer.MakeOfferActivity;
import com.dorrenia.wishlocal.activity.product.report.ReportProductActivity;
import com.dorrenia.wishlocal.activity.product.sell.SellProductActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.standalone.GetProductFeedService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The header view and the adapter both receive this fragment, so the callback methods below act on
 * the product it currently holds.
 */
public class ProductDetailsFragment extends LoadingUiFragment<ProductDetailsActivity>
		implements ProductDetailsHeaderView.Callback {
	/**
	 * Bundle keys shared by onSaveInstanceState and initializeValues; both sides use the same
	 * constants, so the string values only need to stay unique.
	 */
	private static final String SAVED_STATE_DATA = "SavedStateData";
	private static final String SAVED_STATE_LOCATION = "SavedStateLocation";
	private static final String SAVED_STATE_RELATED_DATA = "SavedStateSellingData";
	private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";
	private static final String SAVED_STATE_OFFSET = "SavedStateOffset";
    private static final String SAVED_STATE_ACTION_MODAL_SHOWN = "SavedStateActionModalShown";

	/**
	 * Stays null until a product load succeeds and is set back to null by handleReload; hasItems
	 * reports on it.
	 */
	private WishProduct mProduct;
    private WishLocation mLocation;
    private ImageHttpPrefetcher mImagePrefetcher;
	/**
	 * Mirrors the ids in mRelatedProducts so filterProducts can drop items already shown by an
	 * earlier page; handleReload clears both together.
	 */
	private HashSet<String> mRelatedProductIds;
	private ArrayList<WishProduct> mRelatedProducts;
	/**
	 * Offset sent with the next related-products request, taken from nextOffset in
	 * handleRelatedProductsLoadingSuccess and reset to 0 on reload.
	 */
	private int mOffset;
	private boolean mNoMoreItems;
    /**
     * Keeps the seller action prompt to a single showing; it is saved in the bundle, so a rotation
     * does not show the prompt again.
     */
    private boolean mActionModalShown;

	private StaggeredGridView mGridView;
	private ProductDetailsAdapter mAdapter;
	private ProductDetailsHeaderView mHeader;
	private LoadingFooterView mLoadingFooter;

	private TextView mInactiveButton;
	private TextView mPriceText;
    private TextView mMakeOfferButton;
	private TextView mEditButton;

	@Override
	public int getLoadingContentLayoutResourceId() {
		return R.layout.product_details_fragment;
	}

	@Override
	public void initializeLoadingContentView(View view) {
		getBaseActivity().getActionBarManager().addActionBarItem(ActionBarItem.createSellActionBarItem());

		// Created before initializeValues runs, because restoring saved state adds into these
		// collections.
		mRelatedProducts = new ArrayList<>();
		mRelatedProductIds = new HashSet<>();

		mGridView = (StaggeredGridView) view.findViewById(R.id.product_details_fragment_gridview);
		mHeader = new ProductDetailsHeaderView(getBaseActivity());
		mHeader.setCallback(this);
		mAdapter = new ProductDetailsAdapter(getBaseActivity(), this);

		// The one prefetcher is shared with the adapter; addRelatedProducts queues main images on
		// it, releaseImages and restoreImages pause and resume it, and onDestroy cancels it.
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
        // The same footer is handed to the loading page view so its loading, error and no-more
        // states appear at the bottom of the grid.
        getLoadingPageView().setLoadingFooter(mLoadingFooter);
		mGridView.setAdapter(mAdapter);
		mAdapter.attachDefaultClickListener(mGridView);
		mGridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
			@Override
			public void onScrollChanged(int scrollPosition, int deltaY, int visibleHeight, int contentHeight) {
				handleScrollLoad(scrollPosition, visibleHeight, contentHeight);
			}
		});

		mInactiveButton = (TextView) view.findViewById(R.id.product_details_fragment_inactive_button);
		mPriceText = (TextView) view.findViewById(R.id.product_details_fragment_price_text);
		mMakeOfferButton = (TextView) view.findViewById(R.id.product_details_fragment_make_offer_button);
		mMakeOfferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleMakeOffer();
			}
		});
		mEditButton = (TextView) view.findViewById(R.id.product_details_fragment_edit_button);
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editProduct();
			}
		});

		// Must come last: updateProduct writes to the header, the price text and the buttons
		// assigned above.
		initializeValues();
	}

	private void initializeValues() {
		// With no saved state nothing is restored, and handleResume starts a reload because
		// loading has not completed. If the bundle lacks the keys, the getters return null, 0 and
		// false: updateProduct(null, null) leaves the page unloaded and a null related list adds
		// nothing.
		if (getSavedInstanceState() != null) {
            mActionModalShown = getSavedInstanceState().getBoolean(SAVED_STATE_ACTION_MODAL_SHOWN, false);
			WishProduct savedStateProductData =
                    getSavedInstanceState().getParcelable(SAVED_STATE_DATA);
			WishLocation savedStateLocation =
                    getSavedInstanceState().getParcelable(SAVED_STATE_LOCATION);
			// The product is restored first. When it has no related request id, updateProduct
			// already marks the list finished, and the saved values passed next overwrite mOffset
			// and mNoMoreItems.
			updateProduct(savedStateProductData, savedStateLocation);
			int savedStateOffset = getSavedInstanceState().getInt(SAVED_STATE_OFFSET);
			boolean savedStateNoMoreItems =
                    getSavedInstanceState().getBoolean(SAVED_STATE_NO_MORE_ITEMS);
			ArrayList<WishProduct> savedStateRelatedProductData =
                    getSavedInstanceState().getParcelableArrayList(SAVED_STATE_RELATED_DATA);
			handleRelatedProductsLoadingSuccess(savedStateRelatedProductData, savedStateOffset,
                    savedStateNoMoreItems);
		}
	}

	@Override
	public void handleResume() {
		super.handleResume();
		// An unfinished page is reloaded from scratch; a loaded one is only topped up with related
		// products.
		if (!getLoadingPageView().isLoadingComplete()) {
			getLoadingPageView().reload();
		} else if (mAdapter != null) {
			loadMoreIfNecessary();
		}
	}

	@Override
	public void restoreImages() {
		// Each reference is checked because these hooks may run before
		// initializeLoadingContentView has created the views.
		if (mGridView != null) {
			mGridView.restoreImages();
		}
		if (mHeader != null) {
			mHeader.restoreImages();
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

		if (mHeader != null) {
			mHeader.onDestroy();
		}
        if (mImagePrefetcher != null) {
            mImagePrefetcher.cancelPrefetching();
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is stored while loading is incomplete, so a recreated fragment reloads instead
		// of restoring a half-loaded page.
		if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
			outState.putParcelable(SAVED_STATE_DATA, mProduct);
			outState.putParcelable(SAVED_STATE_LOCATION, mLocation);
			outState.putParcelableArrayList(SAVED_STATE_RELATED_DATA, mRelatedProducts);
			outState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, mNoMoreItems);
			outState.putInt(SAVED_STATE_OFFSET, mOffset);
            outState.putBoolean(SAVED_STATE_ACTION_MODAL_SHOWN, mActionModalShown);
		}
	}

	@Override
	public void handleReload() {
		// Related data, ids, paging flag and offset are reset together so the first page after a
		// reload starts at offset 0 with no stale duplicates.
		mRelatedProducts.clear();
		mRelatedProductIds.clear();
		mNoMoreItems = false;
		mOffset = 0;
		if (mGridView != null) {
			mGridView.notifyDataSetChanged(true);
		}
		if (mHeader != null) {
			mHeader.refreshRelatedProductsHeaderVisibility();
		}
		// Passing null only clears the fields; updateProduct leaves the buttons and header
		// untouched in that case.
		updateProduct(null, null);

		withServiceFragment(new ServiceTask<ProductDetailsActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				serviceFragment.loadProductDetails(baseActivity.getProductId());
			}
		});
	}

	@Override
	public boolean hasItems() {
		return mProduct != null;
	}

	@Override
	public boolean canPullToRefresh() {
		return false;
	}

	private void handleScrollLoad(final int scrollPosition, final int visibleHeight, final int contentHeight) {
		withServiceFragment(new ServiceTask<BaseActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				// After an error this path stays blocked; paging resumes only through the footer's
				// tap-to-load, which calls loadNextPage and clears the error.
				boolean canLoadMore = getLoadingPageView().isLoadingComplete()
						&& !getLoadingPageView().isLoadingErrored()
						&& !getLoadingPageView().getNoMoreItems()
						&& !serviceFragment.isRelatedProductsLoadingPending();
				// Loads once the scroll position is within four screen heights of the end, e.g.
				// contentHeight 5000 and visibleHeight 800 give a threshold of 1800, so a scroll
				// position of 1900 triggers a page.
				if (canLoadMore && scrollPosition > contentHeight - visibleHeight * 4) {
					loadNextPage();
				}
			}
		});
	}

	private void loadMoreIfNecessary() {
		withServiceFragment(new ServiceTask<BaseActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				// Fills the grid until it holds at least 10 related products. Each successful page
				// calls this again, so pages of 6 new items would load twice (6, then 12) and
				// stop. Unlike the scroll path, it does not check the error flag.
				boolean canLoadMore = getLoadingPageView().isLoadingComplete()
						&& mRelatedProducts.size() < 10
						&& !getLoadingPageView().getNoMoreItems()
						&& !serviceFragment.isRelatedProductsLoadingPending();
				if (canLoadMore) {
					loadNextPage();
				}
			}
		});
	}

	private void loadNextPage() {
		// The error is cleared first so the footer leaves its error state while the request is
		// pending.
		getLoadingPageView().clearError();

		withServiceFragment(new ServiceTask<ProductDetailsActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				WishFeedOption sortOption = null;
				// Sort and distance come from the browse screen's saved preferences; a missing
				// preference or an id the config does not know falls back to the config's default
				// option.
				String sortId = PreferenceUtil.getString(BrowseFragment.PREFERENCE_NAME_SORT);
				if (sortId != null) {
					sortOption = ConfigDataCenter.getInstance().getFeedSortOption(sortId);
				}
				if (sortOption == null) {
					sortOption = ConfigDataCenter.getInstance().getDefaultFeedSortOption();
				}

				WishFeedOption distanceOption = null;
				String distanceId = PreferenceUtil.getString(BrowseFragment.PREFERENCE_NAME_DISTANCE);
				if (distanceId != null) {
					distanceOption = ConfigDataCenter.getInstance().getFeedDistanceOption(distanceId);
				}
				if (distanceOption == null) {
					distanceOption = ConfigDataCenter.getInstance().getDefaultFeedDistanceOption();
				}

				GetProductFeedService.FeedContext feedContext = new GetProductFeedService.FeedContext();
				// Reads the related request id from mProduct, so this relies on a product having
				// been loaded.
				feedContext.requestId = mProduct.getRelatedProductRequestId();
				feedContext.sortOption = sortOption;
				feedContext.distanceOption = distanceOption;
				feedContext.location = mLocation;

				// Sends mOffset, which holds the value the previous successful page returned as
				// its next offset.
				serviceFragment.loadRelatedProducts(feedContext, mOffset);
			}
		});
	}

	@Override
	public ArrayList<WishProduct> getRelatedProducts() {
		return mRelatedProducts;
	}

	public void handleLoadingErrored(boolean removed) {
		// For a removed product a specific message is set before the page is marked errored;
		// otherwise the loading view's own error text is used.
		if (removed) {
			getLoadingPageView().setErrorMessage(
                    WishLocalApplication.getInstance().getString(R.string.product_has_been_removed), false);
		}
		getLoadingPageView().markLoadingErrored();
	}

	public void handleLoadingSuccess(WishProduct product, WishLocation location) {
		updateProduct(product, location);

		// Starts filling the related grid as soon as the product is shown.
		loadMoreIfNecessary();
	}

	public void handleRelatedProductsLoadingErrored() {
		getLoadingPageView().markLoadingErrored();
	}

	public void handleRelatedProductsLoadingSuccess(ArrayList<WishProduct> products, int nextOffset,
                                                    boolean noMoreItems) {
		// The no-more flag is pushed to the loading page view before loadMoreIfNecessary runs,
		// because that check reads the view's flag, not mNoMoreItems.
		mNoMoreItems = noMoreItems;
		if (mNoMoreItems) {
			getLoadingPageView().markNoMoreItems();
		}
		mOffset = nextOffset;

		addRelatedProducts(products);

		loadMoreIfNecessary();
	}

	public void addRelatedProducts(ArrayList<WishProduct> newProducts) {
		// Only products whose ids are not already shown are appended. Their main images are queued
		// for prefetch, and their ids are recorded for later pages.
		newProducts = filterProducts(newProducts);
		if (newProducts != null) {
			for (WishProduct product : newProducts) {
				mRelatedProducts.add(product);
				mRelatedProductIds.add(product.getProductId());
				mImagePrefetcher.queueImage(product.getMainImage());
			}
		}

		// The header is refreshed even when nothing was added, such as the null list from
		// updateProduct, so the related-products heading reflects the current list.
		if (mHeader != null) {
			mHeader.refreshRelatedProductsHeaderVisibility();
		}
		if (mGridView != null) {
			mGridView.notifyDataSetChanged();
		}
	}

	private ArrayList<WishProduct> filterProducts(ArrayList<WishProduct> newProducts) {
		// A null or empty input is returned as is. Otherwise a new list is built, leaving the
		// caller's list unchanged.
		if (newProducts == null || newProducts.size() == 0) {
			return newProducts;
		}

		ArrayList<WishProduct> filteredProducts = new ArrayList<>();
		for (WishProduct product : newProducts) {
			if (!mRelatedProductIds.contains(product.getProductId())) {
				filteredProducts.add(product);
			}
		}

		return filteredProducts;
	}

	public void updateProduct(WishProduct newProduct, WishLocation location) {
		mProduct = newProduct;
		mLocation = location;
		// A null product only updates the fields; every view update below requires a product.
		if (mProduct != null) {
			getLoadingPageView().markLoadingComplete();
			// Without a request id there is no feed to page, so the list is marked finished with
			// offset 0. This sets the no-more flag that stops both loadMoreIfNecessary and scroll
			// loading.
			if (mProduct.getRelatedProductRequestId() == null) {
				// No related products feed: mark the list as complete
				handleRelatedProductsLoadingSuccess(null, 0, true);
			}

			mHeader.refreshProductInformation(mProduct, mLocation);
			mPriceText.setText(newProduct.getPrice().toFormattedString());

			// All three buttons are hidden first, so exactly one of them (or none) is visible
			// after the state checks below.
			mInactiveButton.setVisibility(View.GONE);
			mMakeOfferButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.GONE);

			// Checked in order: sold shows "sold", otherwise inactive shows "ended", otherwise the
			// logged-in seller gets the edit button, and anyone else gets make offer.
			if (newProduct.isSold()) {
				mInactiveButton.setVisibility(View.VISIBLE);
				mInactiveButton.setText(WishLocalApplication.getInstance().getString(R.string.sold));
			} else if (!newProduct.isActive()) {
				mInactiveButton.setVisibility(View.VISIBLE);
				mInactiveButton.setText(WishLocalApplication.getInstance().getString(R.string.ended));
			} else if (newProduct.isSoldByLoggedInUser()) {
                // The seller sees the action prompt only the first time their own active listing
                // is shown in this fragment.
                if (!mActionModalShown) {
                    mActionModalShown = true;

                    withActivity(new ActivityTask<ProductDetailsActivity>() {
                        @Override
                        public void performTask(ProductDetailsActivity baseActivity) {
                            ArrayList<PromptDialogChoice> choices = new ArrayList<>();
                            choices.add(new PromptDialogChoice(
                                    baseActivity.getString(R.string.view_listing), PROMPT_CHOICE_ID_VIEW_LISTING, false));
                            choices.add(new PromptDialogChoice(
                                    baseActivity.getString(R.string.edit_listing), PROMPT_CHOICE_ID_EDIT_LISTING, false));
                            choices.add(new PromptDialogChoice(
                                    baseActivity.getString(R.string.mark_sold), PROMPT_CHOICE_ID_MARK_SOLD, false));
                            choices.add(new PromptDialogChoice(
                                    baseActivity.getString(R.string.remove_listing), PROMPT_CHOICE_ID_REMOVE_LISTING, false));
                            PromptDialogFragment<BaseActivity> fragment = PromptDialogFragment.createDialog(
                                    baseActivity.getString(R.string.what_would_you_like_to_do),
                                    null, choices);

                            baseActivity.startDialog(fragment, new PromptDialogFragment.PromptDialogCallback() {
                                @Override
                                public void onChoiceSelected(PromptDialogFragment dialog, PromptDialogChoice choice) {
                                    // Only edit, mark sold and remove have actions; choosing view
                                    // listing, or cancelling, just closes the dialog and leaves
                                    // the page as it is.
                                    if (choice.getChoiceId() == PROMPT_CHOICE_ID_EDIT_LISTING) {
                                        editProduct();
                                    } else if (choice.getChoiceId() == PROMPT_CHOICE_ID_MARK_SOLD) {
                                        markProductSold();
                                    } else if (choice.getChoiceId() == PROMPT_CHOICE_ID_REMOVE_LISTING) {
                                        markProductRemoved();
                                    }
                                }

                                @Override
                                public void onCancel(PromptDialogFragment dialog) {
                                }
                            });
                        }
                    });
                }
				mEditButton.setVisibility(View.VISIBLE);
			} else {
				mMakeOfferButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public ArrayList<WishImage> getProductImages() {
		// Returns an empty list rather than null while no product is loaded.
		return (mProduct != null) ? mProduct.getImages() : new ArrayList<WishImage>();
	}

	@Override
	public void viewSeller() {
		// Opens the seller's profile by the user id of the product's seller.
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent newIntent = new Intent();
				newIntent.setClass(baseActivity, ProfileActivity.class);
				newIntent.putExtra(ProfileActivity.EXTRA_USER_ID, mProduct.getSeller().getUserId());
				baseActivity.startActivity(newIntent);
			}
		});
	}

	@Override
	public void editProduct() {
		// Opens the sell screen with the current product as a parcel extra, which is also the
		// target of the prompt's edit choice.
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent newIntent = new Intent();
				newIntent.setClass(baseActivity, SellProductActivity.class);
                IntentUtil.putParcelableExtra(newIntent, SellProductActivity.EXTRA_PRODUCT, mProduct);
				baseActivity.startActivity(newIntent);
			}
		});
	}

	@Override
	public void reportProduct() {
		// Opens the report screen with the current product as a parcel extra.
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent newIntent = new Intent();
				newIntent.setClass(baseActivity, ReportProductActivity.class);
                IntentUtil.putParcelableExtra(newIntent, ReportProductActivity.EXTRA_PRODUCT, mProduct);
				baseActivity.startActivity(newIntent);
			}
		});
	}

	@Override
	public void markProductSold() {
		// Forwards to the service fragment; this is also what the prompt's mark-sold choice calls.
		withServiceFragment(new ServiceTask<BaseActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				serviceFragment.markProductSold(mProduct);
			}
		});
	}

	@Override
	public void handleMakeOffer() {
		// Opens the offer screen with the current product; this is bound to the bottom bar's
		// make-offer button.
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent newIntent = new Intent();
				newIntent.setClass(baseActivity, MakeOfferActivity.class);
                IntentUtil.putParcelableExtra(newIntent, MakeOfferActivity.EXTRA_PRODUCT, mProduct);
				baseActivity.startActivity(newIntent);
			}
		});
	}

	@Override
	public void shareProduct() {
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
                // The share intent is built from the product's share URL and is started only when
                // IntentUtil returns one.
                Intent shareIntent = IntentUtil.getShareIntent(null, mProduct.getShareUrl());
                if (shareIntent != null) {
                    baseActivity.startActivity(shareIntent);
                }
			}
		});
	}

    @Override
    public void handleAskQuestion() {
        // Opens the question screen with the current product as a parcel extra.
        withActivity(new ActivityTask<ProductDetailsActivity>() {
            @Override
            public void performTask(ProductDetailsActivity baseActivity) {
                Intent newIntent = new Intent();
                newIntent.setClass(baseActivity, AskQuestionActivity.class);
                IntentUtil.putParcelableExtra(newIntent, AskQuestionActivity.EXTRA_PRODUCT, mProduct);
                baseActivity.startActivity(newIntent);
            }
        });
    }

	@Override
	public void markProductRemoved() {
		// Forwards removal of the current product to the service fragment; the prompt's remove
		// choice calls this.
		withServiceFragment(new ServiceTask<BaseActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				serviceFragment.markProductRemoved(mProduct);
			}
		});
	}

	@Override
	public void toggleSaveState() {
		withServiceFragment(new ServiceTask<BaseActivity, ProductDetailsServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, ProductDetailsServiceFragment serviceFragment) {
				// Branches on the current saved flag, then refreshes the header's save button
				// right after handing the request to the service fragment.
				if (mProduct.isSaved()) {
					serviceFragment.unsaveProduct(mProduct);
				} else {
					serviceFragment.saveProduct(mProduct);
				}
				mHeader.refreshSaveButton();
			}
		});
	}

	@Override
	public void showImageViewer(final int startIndex) {
		// The analytics event is logged before the viewer opens, even if no activity is attached
		// to run the task.
		WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_EXTRA_PHOTOS);
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent newIntent = new Intent();
				newIntent.setClass(baseActivity, ImageViewerActivity.class);
                // Passes the product's full image list and the tapped index, so the viewer opens
                // on that image.
                IntentUtil.putParcelableArrayListExtra(
                        newIntent, ImageViewerActivity.EXTRA_IMAGES, mProduct.getImages());
				newIntent.putExtra(ImageViewerActivity.EXTRA_START_INDEX, startIndex);
				baseActivity.startActivity(newIntent);
			}
		});
	}

    @Override
    public WishProduct getProduct() {
        return mProduct;
    }

    @Override
	public void showMapViewer() {
		// Opens the map on the product's location, with the vague-location extra set to true.
		withActivity(new ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent newIntent = new Intent();
				newIntent.setClass(baseActivity, MapViewerActivity.class);
				IntentUtil.putParcelableExtra(newIntent, MapViewerActivity.EXTRA_LOCATION,
                        mProduct.getLocation());
				newIntent.putExtra(MapViewerActivity.EXTRA_VAGUE_LOCATION, true);
				baseActivity.startActivity(newIntent);
			}
		});
	}

	public WishLocation getLocation() {
		return mLocation;
	}

    /**
     * Choice ids for the seller prompt, matched in its onChoiceSelected callback; 101 has no
     * branch there.
     */
    private static final int PROMPT_CHOICE_ID_VIEW_LISTING = 101;
    private static final int PROMPT_CHOICE_ID_EDIT_LISTING = 102;
    private static final int PROMPT_CHOICE_ID_MARK_SOLD = 103;
    private static final int PROMPT_CHOICE_ID_REMOVE_LISTING = 104;
}
