/*
 * Lets the user type a phone number and returns it to the calling activity. The Done editor action
 * and the done button both go through sharePhoneNumber, which does nothing when the field is
 * empty. Otherwise it hides the keyboard, sets a RESULT_OK intent carrying the number under
 * EXTRA_PHONE_NUMBER, and finishes the host activity.
 */
package com.dorrenia.wishlocal.activity.messages.phonenumber;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.ui.text.ThemedAutoCompleteTextView;
import com.dorrenia.wishlocal.util.KeyboardUtil;

public class SharePhoneNumberFragment extends UiFragment<SharePhoneNumberActivity> {
    private ThemedAutoCompleteTextView mPhoneNumberText;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.share_phone_number_fragment;
    }

    @Override
    protected void initialize() {
        mPhoneNumberText = (ThemedAutoCompleteTextView) findViewById(R.id.share_phone_number_number_text);
        mPhoneNumberText.setHint(R.string.chat_default_number);
        mPhoneNumberText.setClearButton(getResources().getDrawable(R.drawable.textview_clear));
        mPhoneNumberText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; returning false for any other action leaves it
                // to the text view's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sharePhoneNumber();
                    return true;
                } else {
                    return false;
                }
            }
        });

        TextView doneButton = (TextView) findViewById(R.id.share_phone_number_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sharePhoneNumber();
            }
        });

        // Posted so the focus request runs on a later pass of the UI thread, after initialize has
        // returned.
        mPhoneNumberText.post(new Runnable() {

            @Override
            public void run() {
                mPhoneNumberText.requestFocus();
            }
        });
    }

    private void sharePhoneNumber() {
        // Empty input does nothing: the screen stays open and no result is set.
        if (mPhoneNumberText.getText().length() > 0) {
            // return the set phone number
            final String phoneNumber = mPhoneNumberText.getText().toString();
            // The number is captured as a final local above so the anonymous task can use it.
            withActivity(new BaseFragment.ActivityTask<SharePhoneNumberActivity>() {

                @Override
                public void performTask(SharePhoneNumberActivity baseActivity) {
                    // close
                    KeyboardUtil.hideKeyboard(baseActivity);

                    // return the data
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(SharePhoneNumberActivity.EXTRA_PHONE_NUMBER, phoneNumber);
                    // The result is set before finishing so the caller receives RESULT_OK together
                    // with the number.
                    baseActivity.setResult(Activity.RESULT_OK, resultIntent);
                    baseActivity.finishActivity();
                }
            });
        }
    }

    /**
     * Nothing to release or restore, because this screen holds no images.
     */
    @Override
    public void restoreImages() {
    }

    @Override
    public void releaseImages() {
    }
}
