/*
 * Performs the network side of marking a product sold and relays results to
 * MarkProductSoldFragment, found by the main content tag. loadBuyerList fetches candidate buyers,
 * selectBuyer launches UserListPickerActivity and forwards the pick, and markProductSold posts the
 * sale behind a loading dialog and ends with a confirmation that hands the updated product to the
 * activity. Both service objects are created in initializeServices and cancelled together in
 * cancelAllRequests, so cancelling relies on initialization having run.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.picker.UserListPickerActivity;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetProductBuyerListService;
import com.dorrenia.wishlocal.api.service.standalone.MarkProductSoldService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class MarkProductSoldServiceFragment extends ServiceFragment<MarkProductSoldActivity> {
    private MarkProductSoldService mMarkProductSoldService;
    private GetProductBuyerListService mGetProductBuyerListService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        mGetProductBuyerListService = new GetProductBuyerListService();
        mMarkProductSoldService = new MarkProductSoldService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();

        mGetProductBuyerListService.cancelAllRequests();
        mMarkProductSoldService.cancelAllRequests();
    }

    /**
     * A result callback is registered first to obtain the request code that the picker is then
     * started with, so the picker's result reaches this callback.
     */
    public void selectBuyer(final ArrayList<WishUser> buyerList) {
        withActivity(new ActivityTask<MarkProductSoldActivity>() {
            @Override
            public void performTask(MarkProductSoldActivity baseActivity) {
                Intent pickerIntent = new Intent();
                pickerIntent.setClass(baseActivity, UserListPickerActivity.class);
                // The loaded list becomes the picker's options, and the sold-outside-the-app text
                // is passed as its default text.
                IntentUtil.putParcelableArrayListExtra(pickerIntent, UserListPickerActivity.EXTRA_OPTIONS, buyerList);
                pickerIntent.putExtra(UserListPickerActivity.EXTRA_DEFAULT_TEXT, WishLocalApplication.getInstance()
                        .getString(R.string.sold_outside_of_app, WishLocalApplication.getName()));
                int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        // Only RESULT_OK is handled, so a cancelled picker leaves the current
                        // buyer unchanged; the selected user may be null, which setBuyer with true
                        // turns into a checked outside-seller box.
                        if (resultCode == Activity.RESULT_OK) {
                            final WishUser buyer = (WishUser) IntentUtil.getParcelableExtra(data, UserListPickerActivity.EXTRA_SELECTED_USER);
                            withUiFragment(new UiTask<BaseActivity, MarkProductSoldFragment>() {
                                @Override
                                public void performTask(BaseActivity baseActivity, MarkProductSoldFragment uiFragment) {
                                    uiFragment.setBuyer(buyer, true);
                                }
                            }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                        }
                    }
                });
                baseActivity.startActivityForResult(pickerIntent, requestCode);
            }
        });
    }

    public void loadBuyerList(String productId) {
        // Both outcomes finish loading on the fragment, so the page leaves the loading state after
        // either response.
        mGetProductBuyerListService.requestService(productId, new GetProductBuyerListService.SuccessCallback() {
            @Override
            public void onSuccess(final ArrayList<WishUser> items) {
                withUiFragment(new UiTask<BaseActivity, MarkProductSoldFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, MarkProductSoldFragment uiFragment) {
                        uiFragment.handleLoadingSuccess(items);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withUiFragment(new UiTask<BaseActivity, MarkProductSoldFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, MarkProductSoldFragment uiFragment) {
                        // A failure is reported as an empty list: loading completes, the buyer
                        // area is hidden and no buyer is required, and the error message is not
                        // shown.
                        uiFragment.handleLoadingSuccess(new ArrayList<WishUser>());
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    public void markProductSold(final String productId, final WishUser buyer, final double sellingPrice) {
        withActivity(new ActivityTask<MarkProductSoldActivity>() {
            @Override
            public void performTask(MarkProductSoldActivity baseActivity) {
                // The loading dialog goes up before the request and is hidden by both callbacks
                // before they open their own dialogs.
                baseActivity.showLoadingDialog();
            }
        });

        // A null buyer sends a null user id, recording the sale without a buyer.
        String buyerUserId = (buyer != null) ? buyer.getUserId() : null;
        mMarkProductSoldService.requestService(productId, buyerUserId, sellingPrice, new MarkProductSoldService.SuccessCallback() {
            @Override
            public void onSuccess(final WishProduct product) {
                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                    @Override
                    public void performTask(MarkProductSoldActivity baseActivity) {
                        baseActivity.hideLoadingDialog();
                        PromptDialogFragment<BaseActivity> prompt = PromptDialogFragment.createOkDialog(
                                baseActivity.getString(R.string.product_marked_sold),
                                baseActivity.getString(R.string.thanks_for_marking_sold));
                        // Dismissing the confirmation and choosing any option both pass the
                        // product returned by the server to handleCompletion.
                        baseActivity.startDialog(prompt, new PromptDialogFragment.PromptDialogCallback() {
                            @Override
                            public void onCancel(PromptDialogFragment promptDialog) {
                                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                                    @Override
                                    public void performTask(MarkProductSoldActivity baseActivity) {
                                        baseActivity.handleCompletion(product);
                                    }
                                });
                            }

                            @Override
                            public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                                    @Override
                                    public void performTask(MarkProductSoldActivity baseActivity) {
                                        baseActivity.handleCompletion(product);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                    @Override
                    public void performTask(MarkProductSoldActivity baseActivity) {
                        // The server message is used when present; the generic string only when it
                        // is null.
                        String message = (errorMessage != null ? errorMessage : baseActivity.getString(R.string.error_marking_product_sold));
                        baseActivity.hideLoadingDialog();
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(message));
                    }
                });
            }
        });
    }
}
