/*
 * Runs the network and location work behind the product details screen and hands each result to
 * the main-content ProductDetailsFragment through withUiFragment, or to the activity through
 * withActivity. Loading details is a chain: the product request succeeds, then a location is
 * fetched, and only then does the fragment receive both. Services are created in
 * initializeServices and cancelled together in cancelAllRequests, which also flags any pending
 * location callback as cancelled. Saving and unsaving change the product locally before sending
 * requests without callbacks, while marking sold or removed goes through another activity or a
 * confirmation dialog and then re-renders the fragment with the returned product and the location
 * the fragment already has.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductFeedService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductService;
import com.dorrenia.wishlocal.api.service.standalone.MarkProductRemovedService;
import com.dorrenia.wishlocal.api.service.standalone.UnwishForProductService;
import com.dorrenia.wishlocal.api.service.standalone.WishForProductService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class ProductDetailsServiceFragment extends ServiceFragment<ProductDetailsActivity> {
	/**
	 * Number of products asked for in each related-products page; the offset for the following
	 * page comes back from the service as nextOffset.
	 */
	public static final int PAGE_SIZE = 24;

	private GetProductService mGetProductService;
	private MarkProductRemovedService mMarkProductRemovedService;
	private WishForProductService mWishForProductService;
	private UnwishForProductService mUnwishForProductService;

	/**
	 * Callback of the latest location request, kept so it can be flagged cancelled when a newer
	 * product load starts or all requests are cancelled.
	 */
	private CancellableLocationManagerCallback mLocationManagerCallback;

	private GetProductFeedService mGetProductFeedService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeServices() {
		super.initializeServices();

		mGetProductService = new GetProductService();
		mMarkProductRemovedService = new MarkProductRemovedService();
		mWishForProductService = new WishForProductService();
		mUnwishForProductService = new UnwishForProductService();

		mGetProductFeedService = new GetProductFeedService();
	}

	@Override
	protected void cancelAllRequests() {
		super.cancelAllRequests();

		mGetProductService.cancelAllRequests();
		mMarkProductRemovedService.cancelAllRequests();
		mWishForProductService.cancelAllRequests();
		mUnwishForProductService.cancelAllRequests();
		// The location lookup is not an ApiService, so it is stopped by flagging its callback
		// rather than by cancelling requests.
		cleanupLocationManagerCallback();

		mGetProductFeedService.cancelAllRequests();
	}

	/**
	 * Has no effect when no location request is pending, so repeated calls change nothing after
	 * the first.
	 */
	private void cleanupLocationManagerCallback() {
		if (mLocationManagerCallback != null) {
			mLocationManagerCallback.setCancelled(true);
			mLocationManagerCallback = null;
		}
	}

	/**
	 * Fetches the product first, then the location; the details are shown only after both steps
	 * finish. On failure, GetProductService.ERROR_CODE_PRODUCT_REMOVED is passed to the fragment as
	 * true and any other code as false.
	 */
	public void loadProductDetails(final String productId) {
		mGetProductService.requestService(productId, new GetProductService.SuccessCallback() {
			@Override
			public void onSuccess(final WishProduct product) {
				// The product is captured by the location callback and delivered together with the
				// location; the fragment hears nothing of success at this point.
				getCurrentLocation(product);
			}

		}, new ApiService.DefaultCodeFailureCallback() {
			@Override
			public void onFailure(final String errorMessage, final int errorCode) {
				withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
						fragment.handleLoadingErrored(errorCode == GetProductService.ERROR_CODE_PRODUCT_REMOVED);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}
		});
	}

	private void getCurrentLocation(final WishProduct product) {
		// Any callback from an earlier load is flagged cancelled first, so after two quick loads
		// only the newest one holds the field.
		cleanupLocationManagerCallback();

		mLocationManagerCallback = new CancellableLocationManagerCallback() {
			@Override
			public void onLocationLoaded(final WishLocation location) {
				withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
						fragment.handleLoadingSuccess(product, location);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}

			@Override
			public void onLocationLoadFailed(final WishLocation defaultLocation) {
				withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
						fragment.handleLoadingSuccess(product, defaultLocation);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}
		};
		LocationManager.getInstance().getLocation(mLocationManagerCallback);
	}

	/**
	 * Reports whether a related-products page request is in flight, so a caller can skip asking
	 * for another page meanwhile.
	 */
	public boolean isRelatedProductsLoadingPending() {
		return mGetProductFeedService.isPending();
	}

	/**
	 * Asks for PAGE_SIZE products starting at offset, for example 0 first and then the nextOffset
	 * from the previous success; the fragment gets the page, the next offset and whether the feed
	 * has no more items.
	 */
	public void loadRelatedProducts(final GetProductFeedService.FeedContext feedContext, final int offset) {
		mGetProductFeedService.requestService(feedContext, offset, PAGE_SIZE,
				new GetProductFeedService.SuccessCallback() {
					@Override
					public void onSuccess(final ArrayList<WishProduct> products, final int nextOffset, final boolean noMoreItems) {
						withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
							@Override
							public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
								fragment.handleRelatedProductsLoadingSuccess(products, nextOffset, noMoreItems);
							}
						}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
					}
				}, new ApiService.DefaultFailureCallback() {
					@Override
					public void onFailure(String errorMessage) {
						withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
							@Override
							public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
								fragment.handleRelatedProductsLoadingErrored();
							}
						}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
					}
				});
	}

	public void markProductSold(final WishProduct product) {
		withActivity(new BaseFragment.ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(ProductDetailsActivity baseActivity) {
				Intent intent = new Intent();
				intent.setClass(baseActivity, MarkProductSoldActivity.class);
				IntentUtil.putParcelableExtra(intent, MarkProductSoldActivity.EXTRA_PRODUCT, product);

				// Registering the callback yields the request code, which is passed to
				// startActivityForResult so the result is routed back to this callback.
				int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
					@Override
					public void onActivityResult(BaseActivity baseActivity, int requestCode, int resultCode, final Intent data) {
						// Only RESULT_OK carries an updated product; any other result leaves the
						// screen unchanged.
						if (resultCode == Activity.RESULT_OK) {
							final WishProduct product = (WishProduct) IntentUtil.getParcelableExtra(
									data, MarkProductSoldActivity.EXTRA_PRODUCT);
							withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
								@Override
								public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
									// Keeps the location the fragment already holds instead of
									// fetching it again.
									fragment.handleLoadingSuccess(product, fragment.getLocation());
								}
							}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
						}
					}
				});
				baseActivity.startActivityForResult(intent, requestCode);
			}
		});
	}

	/**
	 * The saved flag is set locally before the request, and the request has null callbacks, so a
	 * failed request is neither reported nor reverted.
	 */
	public void saveProduct(final WishProduct product) {
		product.markSaved(true);
		mWishForProductService.requestService(product.getProductId(), null, null);
	}

	/**
	 * Mirror of saveProduct: the flag is cleared locally first and the outcome of the request is
	 * not observed.
	 */
	public void unsaveProduct(final WishProduct product) {
		product.markSaved(false);
		mUnwishForProductService.requestService(product.getProductId(), null, null);
	}

	public void markProductRemoved(final WishProduct product) {
		withActivity(new BaseFragment.ActivityTask<ProductDetailsActivity>() {
			@Override
			public void performTask(final ProductDetailsActivity baseActivity) {
				PromptDialogFragment dialog = PromptDialogFragment.createYesNoDialog(
						baseActivity.getString(R.string.are_you_sure),
						baseActivity.getString(R.string.are_you_sure_remove_product));
				baseActivity.startDialog(dialog, new PromptDialogFragment.PromptDialogCallback() {
					@Override
					public void onChoiceSelected(PromptDialogFragment dialog, PromptDialogChoice choice) {
						// Only the Yes choice sends the request; any other choice, or cancelling
						// the dialog, does nothing.
						if (choice.getChoiceId() == PromptDialogFragment.CHOICE_ID_YES) {
							withActivity(new BaseFragment.ActivityTask<ProductDetailsActivity>() {
								@Override
								public void performTask(ProductDetailsActivity baseActivity) {
									// The loading dialog shown here is hidden on both the success
									// and the failure path below.
									baseActivity.showLoadingDialog();
								}
							});

							mMarkProductRemovedService.requestService(product.getProductId(),
									new MarkProductRemovedService.SuccessCallback() {
										@Override
										public void onSuccess(final WishProduct product) {
											withUiFragment(new BaseFragment.UiTask<BaseActivity, ProductDetailsFragment>() {
												@Override
												public void performTask(BaseActivity baseActivity, ProductDetailsFragment fragment) {
													baseActivity.hideLoadingDialog();
													// The product returned by the server replaces the
													// displayed one, reusing the fragment's current
													// location.
													fragment.handleLoadingSuccess(product, fragment.getLocation());
												}
											}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
										}
									}, new ApiService.DefaultFailureCallback() {
										@Override
										public void onFailure(final String errorMessage) {
											// Failure needs only the activity, to hide the loading
											// dialog and show the error message.
											withActivity(new BaseFragment.ActivityTask<ProductDetailsActivity>() {
												@Override
												public void performTask(ProductDetailsActivity baseActivity) {
													baseActivity.hideLoadingDialog();
													baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
												}
											});
										}
									});
						}
					}

					@Override
					public void onCancel(PromptDialogFragment dialog) {
					}
				});
			}
		});
	}
}
