/*
 * Shows the reported user's photo and first name, a required comment field, and a block or unblock
 * control. Submitting, from the keyboard's Done action or the submit button, validates the comment
 * and asks ReportUserServiceFragment to send the report; the block button asks it to toggle
 * blocking. The service fragment calls back into handleBlockUserSuccess and handleCompletion.
 * mUser is the shared state: it is read from the activity in initialize, replaced or flipped after
 * a block change, and returned to the activity on completion or back press.
 */
package com.dorrenia.wishlocal.activity.profile.report;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

public class ReportUserFragment extends UiFragment<ReportUserActivity> {
    /**
     * The current view of the reported user. Its blocked flag drives the block texts and the
     * toggle direction, and it is the object returned to the caller.
     */
    private WishUser mUser;
    private NetworkImageView mProfileImage;
    private TextView mNameText;
    private EditText mCommentText;
    private TextView mBlockMessage, mBlockButton;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.report_user_fragment;
    }

    @Override
    public void restoreImages() {
        // mProfileImage stays null until initialize runs, so image restore and release calls made
        // before then do nothing.
        if (mProfileImage != null) {
            mProfileImage.restoreImages();
        }
    }

    @Override
    public void releaseImages() {
        if (mProfileImage != null) {
            mProfileImage.releaseImages();
        }
    }

    @Override
    protected void initialize() {
        // This must come first, because the image, name and block texts set up below all read
        // mUser.
        mUser = getBaseActivity().getReportedUser();

        mProfileImage = (NetworkImageView) findViewById(
                R.id.report_user_fragment_profile_image);
        mProfileImage.setCircleCrop(true);
        // The placeholder is a 70 by 70 circle filled with the placeholder background colour,
        // matching the circle crop set above.
        mProfileImage.setPlaceholder(
                NetworkImageView.createCircleDrawable(
                        WishLocalApplication.getInstance().getResources().getColor(
                                R.color.image_placeholder_background), 70, 70));
        mProfileImage.disableTouchEvents();
        mProfileImage.setImage(mUser.getProfileImage());

        mNameText = (TextView) findViewById(R.id.report_user_fragment_name_text);
        mNameText.setText(mUser.getFirstName());

        mCommentText = (EditText) findViewById(R.id.report_user_fragment_comment_text);
        mCommentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; returning false for any other action reports it as
                // not consumed, leaving it to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        TextView submitButton = (TextView) findViewById(R.id.report_user_fragment_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        mBlockMessage = (TextView) findViewById(R.id.report_user_fragment_block_message);
        mBlockButton = (TextView) findViewById(R.id.report_user_fragment_block_button);
        mBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBlockUser();
            }
        });

        // This runs only after both block views are found, since setupBlockUserUi writes to them.
        setupBlockUserUi();
    }

    @Override
    public boolean onBackPressed() {
        // Back goes through handleCompletion, so the caller still gets mUser, including any block
        // change made on this screen; returning true reports the press as handled.
        handleCompletion();
        return true;
    }

    private void setupBlockUserUi() {
        // Each state has its own message and button text, both formatted with the first name; for
        // example, a blocked user gets the unblock pair, offering to undo the block.
        if (mUser.isBlocked()) {
            mBlockMessage.setText(WishLocalApplication.getInstance()
                    .getString(R.string.report_user_unblock_message, mUser.getFirstName()));
            mBlockButton.setText(WishLocalApplication.getInstance()
                    .getString(R.string.report_user_unblock_button_text, mUser.getFirstName()));
        } else {
            mBlockMessage.setText(WishLocalApplication.getInstance()
                    .getString(R.string.report_user_block_message, mUser.getFirstName()));
            mBlockButton.setText(WishLocalApplication.getInstance()
                    .getString(R.string.report_user_block_button_text, mUser.getFirstName()));
        }
    }

    /**
     * Checks each required field in order; only the comment is listed here. The first field whose
     * extracted value is null shows the fill-in-all-fields error and returns false, so one submit
     * shows at most one dialog.
     */
    private boolean validateFields() {
        ArrayList<EditText> requiredFields = new ArrayList<>();
        requiredFields.add(mCommentText);

        for (EditText field : requiredFields) {
            if (ViewUtil.extractEditTextValue(field) == null) {
                withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
                    @Override
                    public void performTask(ReportUserActivity baseActivity) {
                        baseActivity.startDialog(
                                PromptDialogFragment.createErrorDialog(
                                        baseActivity.getString(R.string.fill_in_all_fields)));
                    }
                });
                return false;
            }
        }

        return true;
    }

    private void submit() {
        // The keyboard is hidden even when validation then fails and shows its error dialog.
        KeyboardUtil.hideKeyboard(this);
        if (!validateFields()) {
            return;
        }

        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ReportUserServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity,
                                    ReportUserServiceFragment serviceFragment) {
                // The comment is extracted again when the task runs rather than cached; it is the
                // value that has just passed validateFields.
                serviceFragment.reportUser(
                        mUser.getUserId(),
                        ViewUtil.extractEditTextValue(mCommentText));
            }
        });
    }

    private void handleBlockUser() {
        withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ReportUserServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity,
                                    ReportUserServiceFragment serviceFragment) {
                // The direction comes from the current flag: a blocked user is sent false
                // (unblock), and an unblocked user is sent true (block).
                boolean shouldBlock = !mUser.isBlocked();

                serviceFragment.blockUser(mUser.getUserId(), shouldBlock);
            }
        });
    }

    /**
     * Called by the service fragment after a successful block request. A returned user replaces
     * mUser. With null, the local flag is flipped to match the request, because blockUser always
     * asks for the opposite of the flag that mUser held at request time.
     */
    public void handleBlockUserSuccess(WishUser user) {
        if (user != null) {
            mUser = user;
        } else {
            mUser.setIsBlocked(!mUser.isBlocked());
        }

        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
            @Override
            public void performTask(ReportUserActivity baseActivity) {
                PromptDialogFragment<BaseActivity> successDialog;
                // This reads mUser after the update above, so a user who was just blocked gets the
                // block-success texts and an unblocked one gets the unblock texts.
                if (mUser.isBlocked()) {
                    successDialog = PromptDialogFragment.createOkDialog(
                            WishLocalApplication.getInstance().getString(R.string.block_user_success_title, mUser.getFirstName()),
                            WishLocalApplication.getInstance().getString(R.string.block_user_success_message, mUser.getFirstName()));
                } else {
                    successDialog = PromptDialogFragment.createOkDialog(
                            WishLocalApplication.getInstance().getString(R.string.unblock_user_success_title, mUser.getFirstName()),
                            WishLocalApplication.getInstance().getString(R.string.unblock_user_success_message, mUser.getFirstName()));
                }

                baseActivity.startDialog(successDialog);
            }
        });

        // Refreshes the message and button so they describe the new state, and the next tap
        // toggles the other way.
        setupBlockUserUi();
    }

    /**
     * Hands mUser to the activity, which sets it as the OK result and finishes. Both the back
     * press and the report-success dialog end here.
     */
    public void handleCompletion() {
        withActivity(new BaseFragment.ActivityTask<ReportUserActivity>() {
            @Override
            public void performTask(ReportUserActivity baseActivity) {
                baseActivity.handleCompletion(mUser);
            }
        });
    }

}
