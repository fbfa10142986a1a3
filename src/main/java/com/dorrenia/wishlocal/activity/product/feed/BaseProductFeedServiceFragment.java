/*
 * Runs the location lookup and the network requests behind a product feed screen, and hands every
 * result to the fragment tagged as main content, a BaseProductFeedFragment. Location is fetched
 * first through the shared LocationManager. If the caller asks for them, the feed categories are
 * requested next, and both reach the fragment through completeLocationAndCategoryLoad. Product
 * pages are requested separately, PAGE_SIZE at a time, and each request carries a request index
 * chosen by the caller so its results can be matched. cancelAllRequests stops both services and
 * silences any pending location callback.
 */
package com.dorrenia.wishlocal.activity.product.feed;

import android.content.Intent;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.api.model.WishFeedOption;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductFeedCategoriesService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductFeedService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class BaseProductFeedServiceFragment extends ServiceFragment<BaseActivity> {
    /**
     * Number of products requested for each feed page in loadProducts.
     */
    public static final int PAGE_SIZE = 24;

    private GetProductFeedService mGetProductFeedService;
    private GetProductFeedCategoriesService mGetProductFeedCategoriesService;
    /**
     * Callback of the current location lookup, kept so it can be marked cancelled when a newer
     * lookup starts or when requests are cancelled.
     */
    private CancellableLocationManagerCallback mLocationManagerCallback;
    /**
     * Request index of the latest loadProducts call, which isLoadingProducts compares against.
     */
    private int mLastFeedRequestIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        // Both services are used without null checks in cancelAllRequests and in the load methods,
        // so they must exist before any of those run.
        mGetProductFeedService = new GetProductFeedService();
        mGetProductFeedCategoriesService = new GetProductFeedCategoriesService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();

        mGetProductFeedService.cancelAllRequests();
        mGetProductFeedCategoriesService.cancelAllRequests();
        cleanupLocationManagerCallback();
    }

    /**
     * The callback has already been handed to LocationManager, so it is flagged cancelled rather
     * than removed. Nulling the field makes a repeat call do nothing.
     */
    private void cleanupLocationManagerCallback() {
        if (mLocationManagerCallback != null) {
            mLocationManagerCallback.setCancelled(true);
            mLocationManagerCallback = null;
        }
    }

    /**
     * Registering the result callback yields the request code that startActivityForResult must
     * use, so the picker's result is routed back to that callback.
     */
    public void selectLocation() {
        withActivity(new BaseFragment.ActivityTask<BaseActivity>() {
            @Override
            public void performTask(BaseActivity activity) {
                Intent locationIntent = new Intent();
                locationIntent.setClass(activity, LocationPickerActivity.class);
                int requestCode = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent intent) {
                        // On OK, the picked location is stored as the local preference and pushed
                        // to the feed fragment. On RESULT_MAP_ERROR an error dialog is shown. Any
                        // other result code, such as a cancel, is ignored.
                        if (resultCode == BaseActivity.RESULT_OK) {
                            final WishLocation selectedLocation = (WishLocation) IntentUtil.getParcelableExtra(intent, LocationPickerActivity.EXTRA_LOCATION);
                            withUiFragment(new BaseFragment.UiTask<BaseActivity, BaseProductFeedFragment>() {
                                @Override
                                public void performTask(BaseActivity activity, BaseProductFeedFragment fragment) {
                                    LocationManager.getInstance().storeLocalLocationPreference(selectedLocation);
                                    fragment.setSelectedLocation(selectedLocation);
                                }
                            }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);

                        } else if (resultCode == LocationPickerActivity.RESULT_MAP_ERROR) {
                            // The location picker could not start the location service
                            withActivity(new BaseFragment.ActivityTask<BaseActivity>() {
                                @Override
                                public void performTask(BaseActivity activity) {
                                    String error = activity.getString(R.string.problem_starting_location_service);
                                    activity.startDialog(PromptDialogFragment.createErrorDialog(error));
                                }
                            });
                        }
                    }
                });
                activity.startActivityForResult(locationIntent, requestCode);
            }
        });
    }

    /**
     * Any earlier lookup is cancelled first, so only the newest callback reports. Success and
     * failure take the same path; the only difference is that a failure passes the manager's
     * default location with locationIsDefault set to true. When categoriesRequired is false, an
     * empty category list is sent instead of making a request.
     */
    public void loadLocationAndCategories(final boolean categoriesRequired) {
        cleanupLocationManagerCallback();

        mLocationManagerCallback = new CancellableLocationManagerCallback() {
            @Override
            public void onLocationLoaded(WishLocation location) {
                if (categoriesRequired) {
                    loadCategories(location, false);
                } else {
                    completeLocationAndCategoryLoad(location, new ArrayList<WishFeedOption>(), false);
                }
            }

            @Override
            public void onLocationLoadFailed(WishLocation defaultLocation) {
                if (categoriesRequired) {
                    loadCategories(defaultLocation, true);
                } else {
                    completeLocationAndCategoryLoad(defaultLocation, new ArrayList<WishFeedOption>(), true);
                }
            }
        };

        LocationManager.getInstance().getLocation(mLocationManagerCallback);
    }

    /**
     * On success, the location and its default flag are forwarded unchanged with the categories.
     * On failure, the server message is shown in a dialog, the fragment is told loading errored,
     * and the location is not delivered.
     */
    private void loadCategories(final WishLocation location, final boolean locationIsDefault) {
        mGetProductFeedCategoriesService.requestService(new GetProductFeedCategoriesService.SuccessCallback() {
            @Override
            public void onSuccess(ArrayList<WishFeedOption> categories) {
                completeLocationAndCategoryLoad(location, categories, locationIsDefault);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String message) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, BaseProductFeedFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, BaseProductFeedFragment fragment) {
                        activity.startDialog(PromptDialogFragment.createErrorDialog(message));
                        fragment.handleLoadingErrored();
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    /**
     * Every successful path of loadLocationAndCategories ends here, whether or not categories were
     * fetched.
     */
    private void completeLocationAndCategoryLoad(final WishLocation location, final ArrayList<WishFeedOption> categories, final boolean locationIsDefault) {
        withUiFragment(new BaseFragment.UiTask<BaseActivity, BaseProductFeedFragment>() {
            @Override
            public void performTask(BaseActivity activity, BaseProductFeedFragment fragment) {
                fragment.handleLoadingSuccess(location, categories, locationIsDefault);
            }
        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
    }

    /**
     * Returns true only while the feed service has a request pending and the latest call used this
     * index. For example, after loadProducts(3, ...) and then loadProducts(4, ...),
     * isLoadingProducts(3) is false even while a request is pending.
     */
    public boolean isLoadingProducts(int requestIndex) {
        return mGetProductFeedService.isPending() && mLastFeedRequestIndex == requestIndex;
    }

    public void loadProducts(final int requestIndex, GetProductFeedService.FeedContext context, final int offset) {
        // The index is recorded before the request starts, so isLoadingProducts sees it at once.
        // Each callback reports its own captured requestIndex, which lets the fragment tell which
        // request a result belongs to.
        mLastFeedRequestIndex = requestIndex;
        mGetProductFeedService.requestService(context, offset, PAGE_SIZE, new GetProductFeedService.SuccessCallback() {
            @Override
            public void onSuccess(final ArrayList<WishProduct> products, final int nextOffset, final boolean noMoreItems) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, BaseProductFeedFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, BaseProductFeedFragment fragment) {
                        fragment.handleProductLoadingSuccess(requestIndex, products, nextOffset, noMoreItems);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String message) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, BaseProductFeedFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, BaseProductFeedFragment fragment) {
                        // Only the first page shows an error dialog
                        if (offset == 0) {
                            // For example, a failed second page at offset 24 shows no dialog but
                            // still reaches handleProductLoadingErrored.
                            activity.startDialog(PromptDialogFragment.createErrorDialog(message));
                        }
                        fragment.handleProductLoadingErrored(requestIndex);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }
}
