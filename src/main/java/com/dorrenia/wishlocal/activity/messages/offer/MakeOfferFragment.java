/*
 * Shows the product's image, name, asking price and vague location above an offer field that
 * starts with the asking price in it. The Done key and the button both go through makeOffer, which
 * hides the keyboard, checks the value and then passes it to the service fragment to send.
 * initialize asks the service fragment to work out the distance to the product. The result comes
 * back through updateDistanceFromProduct, which is the only place the distance text is shown. The
 * product and the counter-offer flag come from the host activity's intent, so they must be set
 * before initialize runs.
 */
package com.dorrenia.wishlocal.activity.messages.offer;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishLocalizedCurrencyValue;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.text.ThemedAutoCompleteTextView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.LocationUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

public class MakeOfferFragment extends UiFragment<MakeOfferActivity> {
    /**
     * Cached from the activity in initialize and read again later by sendOffer.
     */
    private WishProduct mProduct;
    private boolean mIsCounterOffer;

    private NetworkImageView mProductImage;
    private TextView mNameText;
    private TextView mAskingPriceText;
    private TextView mLocationText;
    private TextView mDistanceText;
    private ThemedAutoCompleteTextView mOfferValueText;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.make_offer_fragment;
    }

    @Override
    public void restoreImages() {
        // The image view is null until initialize has run, so the image callbacks may arrive
        // before it exists.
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
    protected void initialize() {
        mProduct = getBaseActivity().getProduct();
        mIsCounterOffer = getBaseActivity().isCounterOffer();

        mProductImage = (NetworkImageView) findViewById(R.id.make_offer_fragment_product_image);
        mProductImage.setCircleCrop(true);
        // A 70 by 70 circle in the placeholder color, drawn to match the circle crop while the
        // image loads.
        mProductImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 70, 70));
        mProductImage.disableTouchEvents();
        mProductImage.setImage(mProduct.getMainImage());

        mNameText = (TextView) findViewById(R.id.make_offer_fragment_name_text);
        mNameText.setText(mProduct.getName());

        mAskingPriceText = (TextView) findViewById(R.id.make_offer_fragment_asking_price_text);
        mAskingPriceText.setText(getString(R.string.asking_price, mProduct.getPrice().toFormattedString()));

        mLocationText = (TextView) findViewById(R.id.make_offer_fragment_location_text);
        mLocationText.setText(mProduct.getLocation().getVagueName());

        mDistanceText = (TextView) findViewById(R.id.make_offer_fragment_distance_text);

        mOfferValueText = (ThemedAutoCompleteTextView) findViewById(R.id.make_offer_fragment_offer_value_text);
        // The hint shows zero formatted in the product's own currency, and the offer is sent in
        // that same currency code.
        mOfferValueText.setHint(WishLocalizedCurrencyValue.getFormattedString(mProduct.getPrice().getLocalizedCurrencyCode(), 0.0, false));
        double price = mProduct.getPrice().getValue();
        // Prefill with the asking price, without decimals when it is a whole number
        if ((int) price == price) {
            mOfferValueText.setText(Integer.toString((int) price));
        } else {
            // Locale.US keeps a dot as the decimal separator, so Double.parseDouble can read the
            // value back later. For example, 12.5 becomes "12.50", while 12.0 took the branch
            // above and became "12".
            mOfferValueText.setText(String.format(Locale.US, "%.2f", price));
        }
        mOfferValueText.setClearButton(getResources().getDrawable(R.drawable.textview_clear));
        mOfferValueText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action is consumed. Any other action returns false and gets its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    makeOffer();
                    handled = true;
                }
                return handled;
            }
        });

        TextView makeOfferButton = (TextView) findViewById(R.id.make_offer_fragment_make_offer_button);
        if (mIsCounterOffer) {
            makeOfferButton.setText(R.string.make_counter_offer);
        } else {
            makeOfferButton.setText(R.string.make_offer);
        }
        makeOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeOffer();
            }
        });

        // Posted to the view's queue, so it runs after initialize returns. It puts the caret after
        // the prefilled price so the user can edit it at once.
        mOfferValueText.post(new Runnable() {
            @Override
            public void run() {
                mOfferValueText.requestFocus();
                mOfferValueText.setSelection(mOfferValueText.getText().length());
            }
        });

        // Starts the location lookup. Its result arrives asynchronously in
        // updateDistanceFromProduct.
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, MakeOfferServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, MakeOfferServiceFragment fragment) {
                fragment.calculateDistanceFromProduct(mProduct);
            }
        });
    }

    /**
     * Stops at the first problem, shows one error dialog for it and returns false. A null from
     * ViewUtil.extractEditTextValue counts as an empty field. After that, "0" or "-5" fail the
     * positive check and "abc" fails parsing, and both cases show the enter_valid_price message.
     */
    private boolean validateFields() {
        ArrayList<EditText> requiredFields = new ArrayList<>();
        requiredFields.add(mOfferValueText);

        for (EditText field : requiredFields) {
            if (ViewUtil.extractEditTextValue(field) == null) {
                withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                    @Override
                    public void performTask(MakeOfferActivity activity) {
                        activity.startDialog(PromptDialogFragment.createErrorDialog(activity.getString(R.string.fill_in_all_fields)));
                    }
                });
                return false;
            }
        }

        String offerValue = ViewUtil.extractEditTextValue(mOfferValueText);
        try {
            double offerValueDouble = Double.parseDouble(offerValue);
            if (offerValueDouble <= 0.0) {
                withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                    @Override
                    public void performTask(MakeOfferActivity activity) {
                        activity.startDialog(PromptDialogFragment.createErrorDialog(activity.getString(R.string.enter_valid_price)));
                    }
                });
                return false;
            }
        } catch (NumberFormatException e) {
            withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                @Override
                public void performTask(MakeOfferActivity activity) {
                    activity.startDialog(PromptDialogFragment.createErrorDialog(activity.getString(R.string.enter_valid_price)));
                }
            });
            return false;
        }

        return true;
    }

    /**
     * The distance is in meters, because it comes from Location.distanceTo in the service
     * fragment. LocationUtil turns it into readable text using the country code of the user's
     * location.
     */
    public void updateDistanceFromProduct(double distance, String countryCode) {
        mDistanceText.setText(LocationUtil.getFuzzyDistance(distance, countryCode));
        mDistanceText.setVisibility(View.VISIBLE);
    }

    /**
     * The keyboard is hidden whether or not the value passes the checks.
     */
    private void makeOffer() {
        KeyboardUtil.hideKeyboard(this);
        if (validateFields()) {
            sendOffer();
        }
    }

    /**
     * The value is parsed again here. Because validateFields already parsed it, the 0.0 fallback
     * only applies if the field changes in between. The thread id comes from the activity's
     * intent, and the currency comes from the product's asking price.
     */
    private void sendOffer() {
        withServiceFragment(new BaseFragment.ServiceTask<MakeOfferActivity, MakeOfferServiceFragment>() {
            @Override
            public void performTask(MakeOfferActivity activity, MakeOfferServiceFragment fragment) {
                double value = 0.0;
                try {
                    value = Double.parseDouble(ViewUtil.extractEditTextValue(mOfferValueText));
                } catch (NumberFormatException ignored) {}
                fragment.sendOffer(mProduct.getProductId(), activity.getMessageThreadId(), mProduct.getPrice().getLocalizedCurrencyCode(), value, mIsCounterOffer);
            }
        });
    }
}
