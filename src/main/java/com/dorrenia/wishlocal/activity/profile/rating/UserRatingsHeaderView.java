/*
 * A header view showing one user's first name, circle-cropped profile image, average star rating
 * and rating count above the ratings list. It inflates its own layout into itself from every
 * constructor, and the owning list pushes data in through setUser and image memory handling
 * through releaseImages and restoreImages.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.rating.StarRatingView;

public class UserRatingsHeaderView extends LinearLayout {
    private TextView mNameText;
    private NetworkImageView mProfileImage;
    private StarRatingView mStarRating;

    public UserRatingsHeaderView(Context context) {
        super(context);
        init();
    }

    public UserRatingsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserRatingsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this as parent, so the layout's views become children of this
        // LinearLayout.
        View view = inflater.inflate(R.layout.user_ratings_header, this);

        mNameText = (TextView) view.findViewById(R.id.user_ratings_header_name_text);
        mProfileImage = (NetworkImageView) view.findViewById(R.id.user_ratings_header_profile_image);
        mStarRating = (StarRatingView) view.findViewById(R.id.user_ratings_header_star_rating);

        mProfileImage.setCircleCrop(true);
        // A 70 by 70 circle in the placeholder colour is shown until the network image arrives,
        // matching the circle crop.
        mProfileImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background),
                70, 70));
        // Touch events on the image are disabled.
        mProfileImage.disableTouchEvents();

        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Expects a non-null user, since its fields are read without checks.
     */
    public void setUser(WishUser user) {
        mNameText.setText(user.getFirstName());
        mProfileImage.setImage(user.getProfileImage());
        mStarRating.setStarValue(user.getAverageRating());
        // The count is shown in parentheses beside the stars, for example "(12)" for twelve
        // ratings.
        mStarRating.setSideText("(" + user.getRatingCount() + ")");
    }

    public void releaseImages() {
        // The null checks make these safe to call before init has assigned the image view.
        if (mProfileImage != null) {
            mProfileImage.releaseImages();
        }
    }

    public void restoreImages() {
        if (mProfileImage != null) {
            mProfileImage.restoreImages();
        }
    }
}
