/*
 * Shows a form for recording the sale of the activity's product: image, name, asking price, an
 * editable selling price prefilled from the asking price, and an optional buyer chosen from a list
 * that MarkProductSoldServiceFragment loads. The loading page stays incomplete until
 * updateBuyerList receives a non-null list, either restored from saved state or delivered by
 * handleLoadingSuccess after handleReload asks the service fragment for it. mBuyer, mBuyerList and
 * the outside-seller checkbox are the shared state, and setBuyer and the checkbox listener both
 * lead into refreshBuyerView. The mark-sold button runs validateFields and then hands the product
 * id, buyer and price to the service fragment.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.api.model.WishLocalizedCurrencyValue;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.text.ThemedAutoCompleteTextView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

public class MarkProductSoldFragment extends LoadingUiFragment<MarkProductSoldActivity> {
    /**
     * Bundle keys written by onSaveInstanceState and read back in initializeValues; all three are
     * written together and only once loading has completed.
     */
    private static final String SAVED_STATE_DATA = "SavedStateData";
    private static final String SAVED_STATE_BUYER = "SavedStateBuyer";
    private static final String SAVED_STATE_OUTSIDE_SELLER = "SavedStateOutsideSeller";

    private WishProduct mProduct;
    /**
     * Null until a buyer list arrives; hasItems and updateBuyerList treat null as still loading,
     * while an empty list is a finished load with no candidate buyers.
     */
    private ArrayList<WishUser> mBuyerList;
    /**
     * Currently chosen buyer; null means none is chosen.
     */
    private WishUser mBuyer;

    private NetworkImageView mProductImage;
    private TextView mNameText;
    private TextView mAskingPriceText;
    private ThemedAutoCompleteTextView mSellingPriceText;
    private View mBuyerArea;
    private TextView mBuyerText;
    private View mOutsideSellerArea;
    private CheckBox mOutsideSellerCheckBox;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.mark_product_sold_fragment;
    }

    @Override
    public void restoreImages() {
        if (mProductImage != null) {
            mProductImage.restoreImages();
        }
    }

    @Override
    public void releaseImages() {
        if (mProductImage != null) {
            mProductImage.releaseImages();
        }
    }

    @Override
    public void initializeLoadingContentView(View fragmentView) {
        // The product comes from the hosting activity, so the activity must already hold it; every
        // later read of mProduct depends on this assignment.
        mProduct = getBaseActivity().getProduct();
        mProductImage = (NetworkImageView) fragmentView.findViewById(R.id.mark_product_sold_fragment_product_image);
        mProductImage.setCircleCrop(true);
        // Circular placeholder of 70 by 70 in the placeholder colour, shown until the product's
        // main image is set.
        mProductImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background),
                70, 70));
        mProductImage.disableTouchEvents();
        mProductImage.setImage(mProduct.getMainImage());
        mNameText = (TextView) fragmentView.findViewById(R.id.mark_product_sold_fragment_name_text);
        mNameText.setText(mProduct.getName());
        mAskingPriceText = (TextView) fragmentView.findViewById(R.id.mark_product_sold_fragment_asking_price_text);
        mAskingPriceText.setText(getString(R.string.asking_price, mProduct.getPrice().toFormattedString()));
        mSellingPriceText = (ThemedAutoCompleteTextView) fragmentView.findViewById(R.id.mark_product_sold_fragment_selling_price_text);
        // The hint is zero formatted in the product's currency, so a cleared field still shows the
        // expected format.
        mSellingPriceText.setHint(WishLocalizedCurrencyValue.getFormattedString(mProduct.getPrice().getLocalizedCurrencyCode(), 0.0, false));
        double price = mProduct.getPrice().getValue();
        // Whole prices drop the decimals: 25.0 becomes "25", while 19.5 becomes "19.50".
        if ((int) price == price) {
            mSellingPriceText.setText(Integer.toString((int) price));
        } else {
            // The text is parsed back with Double.parseDouble, so it needs a '.' decimal separator
            mSellingPriceText.setText(String.format(Locale.US, "%.2f", price));
        }
        mSellingPriceText.setClearButton(getResources().getDrawable(R.drawable.textview_clear));
        mBuyerArea = fragmentView.findViewById(R.id.mark_product_sold_fragment_buyer_area);
        mBuyerText = (TextView) fragmentView.findViewById(R.id.mark_product_sold_fragment_buyer_text);
        mBuyerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectBuyer();
            }
        });
        mOutsideSellerCheckBox = (CheckBox) fragmentView.findViewById(R.id.mark_product_sold_fragment_outside_seller_checkbox);
        // Any change to the box, whether from a tap, setBuyer or initializeValues, re-runs
        // refreshBuyerView so the buyer text hides while the box is checked.
        mOutsideSellerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshBuyerView();
            }
        });
        mOutsideSellerArea = fragmentView.findViewById(R.id.mark_product_sold_fragment_outside_seller_area);
        TextView outsideSellerCheckBoxText = (TextView) fragmentView.findViewById(R.id.mark_product_sold_fragment_outside_seller_checkbox_text);
        outsideSellerCheckBoxText.setText(WishLocalApplication.getInstance().getString(R.string.sold_outside_of_app, WishLocalApplication.getName()));
        // Tapping the label toggles the box, which in turn fires the listener above.
        outsideSellerCheckBoxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOutsideSellerCheckBox.setChecked(!mOutsideSellerCheckBox.isChecked());
            }
        });
        TextView markSoldButton = (TextView) fragmentView.findViewById(R.id.mark_product_sold_fragment_mark_sold_button);
        markSoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSold();
            }
        });
        // Runs after all views are bound, because initializeValues writes to the checkbox and
        // buyer views.
        initializeValues();
    }

    private void initializeValues() {
        withActivity(new ActivityTask<MarkProductSoldActivity>() {
            @Override
            public void performTask(MarkProductSoldActivity baseActivity) {
                ArrayList<WishUser> data = null;
                WishUser buyer = null;
                boolean outsideSeller = false;
                // A restored fragment takes its list, buyer and checkbox from the bundle and skips
                // the reminder; a fresh start takes the activity's buyer and shows the reminder
                // prompt.
                if (getSavedInstanceState() != null) {
                    data = getSavedInstanceState().getParcelableArrayList(SAVED_STATE_DATA);
                    // Saved before the buyers loaded, the state holds no buyer: the activity's stays.
                    buyer = getSavedInstanceState().containsKey(SAVED_STATE_BUYER) ?
                            getSavedInstanceState().getParcelable(SAVED_STATE_BUYER) : baseActivity.getBuyer();
                    outsideSeller = getSavedInstanceState().getBoolean(SAVED_STATE_OUTSIDE_SELLER, false);
                } else {
                    buyer = baseActivity.getBuyer();
                    ArrayList<PromptDialogChoice> promptChoices = new ArrayList<>();
                    // Ids 3 and 4 identify the choices in onChoiceSelected below; only id 4 closes
                    // the screen.
                    promptChoices.add(new PromptDialogChoice(baseActivity.getString(R.string.continue_text), 3, true));
                    promptChoices.add(new PromptDialogChoice(baseActivity.getString(R.string.cancel), 4, false));
                    PromptDialogFragment<BaseActivity> dialog = PromptDialogFragment.createDialog(baseActivity.getString(R.string.reminder),
                            baseActivity.getString(R.string.only_mark_sold_after_sale), promptChoices);
                    baseActivity.startDialog(dialog, new PromptDialogFragment.PromptDialogCallback() {
                        // Dismissing the prompt without a choice leaves the screen open, the same
                        // as choosing continue.
                        @Override
                        public void onCancel(PromptDialogFragment promptDialog) {

                        }

                        @Override
                        public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                            // Choice 4 is the cancel choice
                            if (choice.getChoiceId() == 4) {
                                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                                    @Override
                                    public void performTask(MarkProductSoldActivity baseActivity) {
                                        baseActivity.finishActivity();
                                    }
                                });
                            }
                        }
                    });
                }
                // The checkbox is set before the list and buyer, so setBuyer can override it: a
                // non-null buyer unchecks it.
                mOutsideSellerCheckBox.setChecked(outsideSeller);
                refreshBuyerView();
                // On a fresh start data is null, so the list stays null and loading is not marked
                // complete until a list arrives through handleLoadingSuccess.
                updateBuyerList(data);
                // fromSelection is false here, so a null buyer keeps whatever checkbox state was
                // restored.
                setBuyer(buyer, false);
            }
        });
    }

    @Override
    public void handleResume() {
        super.handleResume();

        // Resuming while loading is unfinished restarts loading on the loading view.
        if (!this.getLoadingPageView().isLoadingComplete()) {
            this.getLoadingPageView().reload();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before loading completes nothing is saved, so a later restore gets a null list and falls
        // back to the activity's buyer.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            outState.putParcelableArrayList(SAVED_STATE_DATA, mBuyerList);
            outState.putParcelable(SAVED_STATE_BUYER, mBuyer);
            outState.putBoolean(SAVED_STATE_OUTSIDE_SELLER, mOutsideSellerCheckBox.isChecked());
        }
    }

    @Override
    public boolean hasItems() {
        // An empty list counts as having items, so a load that found no buyers still counts as
        // content.
        return mBuyerList != null;
    }

    @Override
    public boolean canPullToRefresh() {
        return false;
    }

    @Override
    public void handleReload() {
        // Clearing to null first puts the list back in the loading state, since updateBuyerList
        // does not mark completion for null.
        updateBuyerList(null);
        withServiceFragment(new ServiceTask<MarkProductSoldActivity, MarkProductSoldServiceFragment>() {
            @Override
            public void performTask(MarkProductSoldActivity baseActivity, MarkProductSoldServiceFragment serviceFragment) {
                serviceFragment.loadBuyerList(baseActivity.getProduct().getProductId());
            }
        });
    }

    /**
     * The picker result passes true; there a null buyer checks the outside-seller box, while with
     * false a null buyer leaves the box as it was. A non-null buyer always unchecks it.
     */
    public void setBuyer(WishUser buyer, boolean fromSelection) {
        mBuyer = buyer;
        if (mBuyer != null) {
            mOutsideSellerCheckBox.setChecked(false);
        } else if (fromSelection && mBuyer == null) {
            mOutsideSellerCheckBox.setChecked(true);
        }
        refreshBuyerView();
    }

    private void handleSelectBuyer() {
        withServiceFragment(new ServiceTask<BaseActivity, MarkProductSoldServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, MarkProductSoldServiceFragment serviceFragment) {
                serviceFragment.selectBuyer(mBuyerList);
            }
        });
    }

    private void refreshBuyerView() {
        // A checked box hides the buyer text; a set buyer hides the outside-seller option and
        // shows the buyer's first name, while no buyer shows the select prompt in the secondary
        // colour.
        if (mOutsideSellerCheckBox.isChecked()) {
            mBuyerText.setVisibility(View.GONE);
        } else {
            mBuyerText.setVisibility(View.VISIBLE);
        }
        if (mBuyer != null) {
            mOutsideSellerArea.setVisibility(View.GONE);
            mBuyerText.setText(mBuyer.getFirstName());
            mBuyerText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_primary));
        } else {
            mOutsideSellerArea.setVisibility(View.VISIBLE);
            mBuyerText.setText(WishLocalApplication.getInstance().getString(R.string.select_buyer));
            mBuyerText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
        }
    }

    public void handleLoadingErrored() {
        getLoadingPageView().markLoadingErrored();
    }

    /**
     * Any delivered list, empty included, completes loading through updateBuyerList.
     */
    public void handleLoadingSuccess(ArrayList<WishUser> buyerList) {
        updateBuyerList(buyerList);
    }

    public void updateBuyerList(ArrayList<WishUser> items) {
        mBuyerList = items;
        if (mBuyerList != null) {
            // An empty list hides the buyer area, which also turns mustPickBuyer off.
            if (mBuyerList.size() == 0) {
                mBuyerArea.setVisibility(View.GONE);
            } else {
                mBuyerArea.setVisibility(View.VISIBLE);
            }
            getLoadingPageView().markLoadingComplete();
        }
    }

    /**
     * The requirement is read from the buyer area's visibility, so it is only meaningful after
     * updateBuyerList has shown or hidden that area.
     */
    private boolean mustPickBuyer() {
        return (mBuyerArea.getVisibility() == View.VISIBLE);
    }

    /**
     * Checks run in order and stop at the first failure, each showing one error dialog: a missing
     * price, then a price that is not a positive number, then a missing buyer when one is required
     * and the outside-seller box is unchecked.
     */
    private boolean validateFields() {
        ArrayList<EditText> necessaryFields = new ArrayList<>();
        necessaryFields.add(mSellingPriceText);
        for (EditText editText : necessaryFields) {
            // A null extracted value counts as an empty field.
            if (ViewUtil.extractEditTextValue(editText) == null) {
                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                    @Override
                    public void performTask(MarkProductSoldActivity baseActivity) {
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(
                                baseActivity.getString(R.string.fill_in_all_fields)));
                    }
                });
                return false;
            }
        }

        String sellingPriceStr = ViewUtil.extractEditTextValue(mSellingPriceText);
        try {
            double sellingPrice = Double.parseDouble(sellingPriceStr);
            // "0" and "-5" fail here, "abc" fails in the catch below, and "12.5" passes.
            if (sellingPrice <= 0) {
                withActivity(new ActivityTask<MarkProductSoldActivity>() {
                    @Override
                    public void performTask(MarkProductSoldActivity baseActivity) {
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(
                                baseActivity.getString(R.string.enter_valid_price)));
                    }
                });
                return false;
            }
        } catch (NumberFormatException e) {
            withActivity(new ActivityTask<MarkProductSoldActivity>() {
                @Override
                public void performTask(MarkProductSoldActivity baseActivity) {
                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(
                            baseActivity.getString(R.string.enter_valid_price)));
                }
            });
            return false;
        }

        // Passes when the buyer area is hidden, when the box is checked, or when a buyer is set.
        if (mustPickBuyer() && !mOutsideSellerCheckBox.isChecked() && mBuyer == null) {
            withActivity(new ActivityTask<MarkProductSoldActivity>() {
                @Override
                public void performTask(MarkProductSoldActivity baseActivity) {
                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(
                            baseActivity.getString(R.string.you_must_select_a_buyer)));
                }
            });
            return false;
        }

        return true;
    }

    private void markSold() {
        // The keyboard is closed before validation, so any dialog that follows opens with it
        // hidden.
        KeyboardUtil.hideKeyboard(this);

        if (!validateFields()) {
            return;
        }

        withServiceFragment(new ServiceTask<BaseActivity, MarkProductSoldServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, MarkProductSoldServiceFragment serviceFragment) {
                double sellingPrice;
                try {
                    // The text is parsed again here; validation has already rejected non-numbers,
                    // so the zero fallback is reached only if the text no longer parses.
                    sellingPrice = Double.parseDouble(ViewUtil.extractEditTextValue(mSellingPriceText));
                } catch (NumberFormatException e) {
                    sellingPrice = 0;
                }
                // The buyer is sent only when the buyer area is shown and the box is unchecked;
                // otherwise null is sent even if mBuyer holds a user.
                serviceFragment.markProductSold(mProduct.getProductId(),
                        (mustPickBuyer() && !mOutsideSellerCheckBox.isChecked()) ? mBuyer : null, sellingPrice);
            }
        });
    }
}
