/*
 * Shows a summary of the product being asked about, including its image, name, vague location and
 * distance, plus a message box for the question. Sending, whether by the keyboard's Done action or
 * by the send button, hides the keyboard, checks that the message is not empty and then hands the
 * product id and text to AskQuestionServiceFragment. The distance is filled in later: initialize
 * asks the service fragment to compute it, and the service fragment calls back
 * updateDistanceFromProduct when the user's location is known.
 */
package com.dorrenia.wishlocal.activity.messages.ask;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.LocationUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

public class AskQuestionFragment extends UiFragment<AskQuestionActivity> {
    /**
     * Read from the host activity in initialize; the methods below expect it to be set, with a
     * location and a seller.
     */
    private WishProduct mProduct;
    private NetworkImageView mProductImage;
    private TextView mNameText;
    private TextView mLocationText;
    private TextView mDistanceText;
    private EditText mMessageText;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.ask_question_fragment;
    }

    /**
     * Image restore and release are passed on to the product image, guarded for calls made before
     * initialize.
     */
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
    protected void initialize() {
        mProduct = getBaseActivity().getProduct();
        mProductImage = (NetworkImageView) findViewById(R.id.ask_question_fragment_product_image);
        mProductImage.setCircleCrop(true);
        mProductImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication
                .getInstance().getResources().getColor(R.color.image_placeholder_background), 70,
                70));
        mProductImage.disableTouchEvents();
        mProductImage.setImage(mProduct.getMainImage());
        mNameText = (TextView) findViewById(R.id.ask_question_fragment_name_text);
        mNameText.setText(mProduct.getName());
        mLocationText = (TextView) findViewById(R.id.ask_question_fragment_location_text);
        mLocationText.setText(mProduct.getLocation().getVagueName());
        // Filled in later by updateDistanceFromProduct.
        mDistanceText = (TextView) findViewById(R.id.ask_question_fragment_distance_text);

        mMessageText = (EditText) findViewById(R.id.ask_question_fragment_message_text);
        mMessageText.setHint(getString(R.string.send_seller_a_message, mProduct.getSeller()
                .getFirstName()));
        mMessageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends; any other editor action returns false and is left to
                // default handling.
                boolean didHandle = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    send();
                    didHandle = true;
                }

                return didHandle;
            }
        });

        TextView sendButton = (TextView) findViewById(R.id.ask_question_fragment_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Starts the asynchronous distance lookup; the distance text stays as laid out unless a
        // location arrives.
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, AskQuestionServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity,
                                    AskQuestionServiceFragment serviceFragment) {
                serviceFragment.calculateDistanceFromProduct(mProduct);
            }
        });
    }

    /**
     * Makes the distance text visible only once a value is known; the country code is passed to
     * LocationUtil.getFuzzyDistance together with the meters.
     */
    public void updateDistanceFromProduct(double distanceMeters, String countryCode) {
        mDistanceText.setText(LocationUtil.getFuzzyDistance(distanceMeters, countryCode));
        mDistanceText.setVisibility(View.VISIBLE);
    }

    /**
     * A field fails when extractEditTextValue returns null for it; the first failure stops the
     * loop and shows a single error dialog.
     */
    private boolean validateFields() {
        boolean didFailValidation = false;
        ArrayList<EditText> requiredFields = new ArrayList<>();
        requiredFields.add(mMessageText);
        for (EditText item : requiredFields) {
            if (ViewUtil.extractEditTextValue(item) == null) {
                didFailValidation = true;
                break;
            }
        }

        if (didFailValidation) {
            withActivity(new BaseFragment.ActivityTask<AskQuestionActivity>() {
                @Override
                public void performTask(AskQuestionActivity activity) {
                    activity.startDialog(PromptDialogFragment.createErrorDialog(activity
                            .getString(R.string.fill_in_all_fields)));
                }
            });
        }

        return !didFailValidation;
    }

    private void send() {
        // The keyboard is hidden before validation, so it is gone even when the error dialog
        // opens.
        KeyboardUtil.hideKeyboard(this);

        if (validateFields()) {
            sendQuestion();
        }
    }

    /**
     * Reads the message text again at send time rather than reusing the value checked in
     * validateFields.
     */
    private void sendQuestion() {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, AskQuestionServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity,
                                    AskQuestionServiceFragment serviceFragment) {
                serviceFragment.askQuestion(mProduct.getProductId(),
                        ViewUtil.extractEditTextValue(mMessageText));
            }
        });
    }
}
