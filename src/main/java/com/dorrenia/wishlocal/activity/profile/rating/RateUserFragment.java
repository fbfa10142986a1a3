/*
 * Shows the photo and first name of the user being rated and collects a star value and a comment
 * for them. handleReload asks RateUserServiceFragment to load details for the activity's user id,
 * and the service fragment answers through handleLoadingSuccess or handleLoadingErrored. Both
 * paths go through updateRatingDetails, which stores mUser and mRating and fills the views.
 * Submitting checks the inputs first and then hands the values back to the service fragment. After
 * loading completes, mUser and mRating are saved in the instance state and restored when the view
 * is rebuilt, so a rotation needs no new request.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.model.WishUserRating;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.rating.StarRatingView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

public class RateUserFragment extends LoadingUiFragment<RateUserActivity> {
    private static final String SAVED_STATE_USER = "SavedStateUser";
    private static final String SAVED_STATE_RATING = "SavedStateRating";

    private NetworkImageView mProfileImage;
    private TextView mNameText;
    private StarRatingView mStarRating;
    private EditText mCommentText;

    /**
     * Set only in updateRatingDetails. A non-null user is what marks loading complete, and
     * hasItems reports it.
     */
    private WishUser mUser;
    /**
     * The rating fetched with the user, if any. When present, its comment and stars prefill the
     * form.
     */
    private WishUserRating mRating;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.rate_user_fragment;
    }

    @Override
    public void restoreImages() {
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
    public void initializeLoadingContentView(View view) {
        mProfileImage = (NetworkImageView) view.findViewById(R.id.rate_user_fragment_profile_image);
        mProfileImage.setCircleCrop(true);
        // The placeholder is a 70 by 70 circle in the placeholder background color, so the spot
        // looks filled before the network image arrives.
        mProfileImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 70, 70));
        mProfileImage.disableTouchEvents();

        mNameText = (TextView) view.findViewById(R.id.rate_user_fragment_name_text);
        mStarRating = (StarRatingView) view.findViewById(R.id.rate_user_fragment_star_rating);
        mStarRating.setAllowsUserInput(true);

        mCommentText = (EditText) view.findViewById(R.id.rate_user_fragment_comment_text);
        mCommentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action submits and returns true. Other editor actions return false
                // and keep the keyboard's default behavior.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        TextView submitButton = (TextView) view.findViewById(R.id.rate_user_fragment_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // This runs after every view is bound, because updateRatingDetails writes to those views.
        initializeValues();
    }

    /**
     * Restores the saved user and rating. If the state was saved before loading completed, neither
     * key is present, both values come back null and updateRatingDetails changes nothing.
     */
    private void initializeValues() {
        if (getSavedInstanceState() != null) {
            WishUser user = getSavedInstanceState().getParcelable(SAVED_STATE_USER);
            WishUserRating rating = getSavedInstanceState().getParcelable(SAVED_STATE_RATING);
            updateRatingDetails(user, rating);
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();
        // A restored user has already marked loading complete, so the network reload only runs on
        // a fresh start or after a failed load.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys are written only once loading has completed. This keeps a half-loaded screen from
        // restoring as complete.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            outState.putParcelable(SAVED_STATE_USER, mUser);
            outState.putParcelable(SAVED_STATE_RATING, mRating);
        }
    }

    @Override
    public boolean hasItems() {
        return mUser != null;
    }

    @Override
    public boolean canPullToRefresh() {
        return false;
    }

    @Override
    public void handleReload() {
        // Passing nulls clears mUser and mRating. The views keep their current text, because
        // updateRatingDetails only writes to them for non-null values.
        updateRatingDetails(null, null);

        withServiceFragment(new BaseFragment.ServiceTask<RateUserActivity, RateUserServiceFragment>() {
            @Override
            public void performTask(RateUserActivity baseActivity, RateUserServiceFragment serviceFragment) {
                serviceFragment.loadRatingDetails(baseActivity.getProfileUserId());
            }
        });
    }

    /**
     * For a deleted user, the deleted-account text replaces the error message before the page is
     * marked as errored. For other errors, the page's existing error message is kept.
     */
    public void handleLoadingErrored(boolean userDeleted) {
        if (userDeleted) {
            getLoadingPageView().setErrorMessage(WishLocalApplication.getInstance().getString(R.string.user_deleted_account), false);
        }
        getLoadingPageView().markLoadingErrored();
    }

    public void handleLoadingSuccess(WishUser user, WishUserRating rating) {
        updateRatingDetails(user, rating);
    }

    public void updateRatingDetails(WishUser user, WishUserRating rating) {
        mUser = user;
        mRating = rating;

        // A user alone completes the loading page. The rating is applied separately, so a user
        // with no prior rating still shows an empty form.
        if (mUser != null) {
            mProfileImage.setImage(mUser.getProfileImage());
            mNameText.setText(mUser.getFirstName());

            getLoadingPageView().markLoadingComplete();
        }

        if (mRating != null) {
            mCommentText.setText(mRating.getComment());
            mStarRating.setStarValue(mRating.getRating());
        }
    }

    /**
     * Stops at the first failure and shows just one error dialog. Empty required text is checked
     * before the stars. A comment field for which extractEditTextValue returns null counts as
     * empty.
     */
    private boolean validateFields() {
        boolean valid = false;
        // Every EditText in this list must be non-empty. New required fields only need to be added
        // here.
        ArrayList<EditText> requiredFields = new ArrayList<EditText>();
        requiredFields.add(mCommentText);

        for (EditText field : requiredFields) {
            if (ViewUtil.extractEditTextValue(field) == null) {
                withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
                    @Override
                    public void performTask(RateUserActivity baseActivity) {
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.fill_in_all_fields)));
                    }
                });
                return valid;
            }
        }

        // A star value of 0 means no star was picked, so that is rejected.
        if (mStarRating.getStarValue() == 0) {
            withActivity(new BaseFragment.ActivityTask<RateUserActivity>() {
                @Override
                public void performTask(RateUserActivity baseActivity) {
                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.pick_star_rating)));
                }
            });
            return valid;
        }

        valid = true;
        return valid;
    }

    private void submit() {
        // The keyboard is hidden before validation, so an error dialog does not open under it.
        KeyboardUtil.hideKeyboard(this);

        if (validateFields()) {
            withServiceFragment(new ServiceTask<BaseActivity, RateUserServiceFragment>() {
                @Override
                public void performTask(BaseActivity baseActivity, RateUserServiceFragment serviceFragment) {
                    // The comment is read through extractEditTextValue, the same call validation
                    // used, so the text sent is the text that was checked.
                    serviceFragment.rateUser(mUser.getUserId(), mStarRating.getStarValue(), ViewUtil.extractEditTextValue(mCommentText));
                }
            });
        }
    }
}
