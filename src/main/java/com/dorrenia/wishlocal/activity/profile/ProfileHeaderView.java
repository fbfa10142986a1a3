/*
 * Builds the profile screen header from the inflated profile_header layout and fills it from a
 * WishUser. Taps on report, update profile, ratings, saves and sell are forwarded to an optional
 * Callback. setUser must run first: it stores the user and the logged-in flag, which
 * updateSellAdvertisingInfo and restoreImages read later. When the user sells nothing,
 * updateSellAdvertisingInfo can replace the selling text that setUser wrote. releaseImages and
 * restoreImages let the host free the profile image and load it again.
 */
package com.dorrenia.wishlocal.activity.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishSellAdvertisingInfo;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.rating.StarRatingView;

public class ProfileHeaderView extends LinearLayout {
    /**
     * Receives the header's tap events. Every listener checks for null first, so taps before
     * setCallback do nothing.
     */
    public interface Callback {
        void onReportUserClicked();
        void onUpdateProfileClicked();
        void onRatingsClicked();
        void onSavedItemsClicked();
        void onSellClicked();
    }
    
    private Callback mCallback;
    
    private TextView mNameText;
    private TextView mLocationText;
    private NetworkImageView mProfileImage;

    private TextView mReportUserButton;
    private TextView mUpdateProfileButton;

    private View mRatingArea;
    private TextView mStarRatingText;
    private StarRatingView mStarRating;

    private View mSavesArea;
    private TextView mSavesText;

    private View mSellingAdvArea;
    private NetworkImageView mSellingAdvSellerImage;
    private NetworkImageView mSellingAdvProductImage;
    private TextView mSellingAdvText;
    
    private TextView mSellingText;
    private TextView mSellButton;
    
    /**
     * Copied from the user in setUser. restoreImages uses it to choose between reloading from
     * ProfileDataCenter and the image view's own restore.
     */
    private boolean mIsLoggedInUser;
    /**
     * Last user passed to setUser. Until then it is null, and updateSellAdvertisingInfo hides the
     * advertisement views.
     */
    private WishUser mUser;
    
    public ProfileHeaderView(Context context) {
        super(context);
        
        init();
    }
    
    public ProfileHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    public ProfileHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }
    
    /**
     * Shared by all three constructors. It inflates the layout with this view as parent, looks up
     * each child by id and wires the tap listeners. The casts assume the layout holds views of
     * these types under these ids.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.profile_header, this);
        
        mNameText = (TextView) contentView.findViewById(R.id.profile_header_name_text);
        mLocationText = (TextView) contentView.findViewById(R.id.profile_header_location_text);
        
        mProfileImage = (NetworkImageView) contentView.findViewById(R.id.profile_header_profile_image);
        // The profile image is cropped to a circle and shows a white circle placeholder, built
        // with the two 80 arguments, until the network image is set. Touch events on it are
        // disabled.
        mProfileImage.setCircleCrop(true);
        mProfileImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(android.R.color.white), 80, 80));
        mProfileImage.disableTouchEvents();
        
        mReportUserButton = (TextView) contentView.findViewById(R.id.profile_header_report_user_button);
        mReportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onReportUserClicked();
                }
            }
        });
        
        mUpdateProfileButton = (TextView) contentView.findViewById(R.id.profile_header_update_profile_button);
        mUpdateProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onUpdateProfileClicked();
                }
            }
        });
        
        mRatingArea = contentView.findViewById(R.id.profile_header_rating_area);
        mStarRatingText = (TextView) contentView.findViewById(R.id.profile_header_star_rating_text);
        mStarRating = (StarRatingView) contentView.findViewById(R.id.profile_header_star_rating);
        mRatingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onRatingsClicked();
                }
            }
        });
        
        mSavesArea = contentView.findViewById(R.id.profile_header_saves_area);
        mSavesText = (TextView) contentView.findViewById(R.id.profile_header_saves_text);
        mSavesArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onSavedItemsClicked();
                }
            }
        });
        
        // The advert's product and seller images use placeholder circles in the image placeholder
        // colour and are circle-cropped. The area stays in the layout's initial state until
        // updateSellAdvertisingInfo sets its visibility.
        mSellingAdvArea = contentView.findViewById(R.id.profile_header_selling_image_area);
        mSellingAdvProductImage = (NetworkImageView) contentView.findViewById(R.id.profile_header_selling_product_image);
        mSellingAdvProductImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 100, 100));

        mSellingAdvProductImage.setCircleCrop(true);
        mSellingAdvSellerImage = (NetworkImageView) contentView.findViewById(R.id.profile_header_selling_user_image);
        mSellingAdvSellerImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 100, 100));

        mSellingAdvSellerImage.setCircleCrop(true);
        mSellingAdvText = (TextView) contentView.findViewById(R.id.profile_header_selling_adv_text);
        mSellingText = (TextView) contentView.findViewById(R.id.profile_header_selling_text);
        mSellButton = (TextView) contentView.findViewById(R.id.profile_header_sell_button);
        mSellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged on every tap, even when no callback is set.
                WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_LOCAL_START_SELLING_PROFILE);
                if (mCallback != null) {
                    mCallback.onSellClicked();
                }
            }
        });
        
        setOrientation(VERTICAL);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    
    /**
     * The user must not be null, because its methods are called directly. Each section handled
     * here sets its visibility in both branches, so a second call with another user fully resets
     * these sections. The advert area is not touched here.
     */
    public void setUser(final WishUser user) {
        mUser = user;
        mIsLoggedInUser = user.isLoggedInUser();
        mNameText.setText(user.getFirstName());
        
        updateUserImage(user);
        // Without a default location, the localized unknown-location string is shown instead of a
        // vague place name.
        if (user.getDefaultLocation() != null) {
            mLocationText.setText(user.getDefaultLocation().getVagueName());
        } else {
            mLocationText.setText(getContext().getString(R.string.unknown_location));
        }
        
        // The owner of the profile gets the update button; anyone viewing another user gets the
        // report button.
        if (user.isLoggedInUser()) {
            mReportUserButton.setVisibility(View.GONE);
            mUpdateProfileButton.setVisibility(View.VISIBLE);
        } else {
            mReportUserButton.setVisibility(View.VISIBLE);
            mUpdateProfileButton.setVisibility(View.GONE);
        }
        
        // The area is shown only for a positive count. For example, a rating count of 3 is passed
        // both as the plural quantity and as the format argument of R.plurals.rating_count.
        if (user.getRatingCount() > 0) {
            mRatingArea.setVisibility(View.VISIBLE);
            mStarRating.setStarValue(user.getAverageRating());
            mStarRatingText.setText(getContext().getResources().getQuantityString(
                    R.plurals.rating_count, user.getRatingCount(), user.getRatingCount()));
        } else {
            mRatingArea.setVisibility(View.GONE);
        }
        
        // Same rule as ratings: zero saves hides the saves area entirely.
        if (user.getWishesCount() > 0) {
            mSavesArea.setVisibility(View.VISIBLE);
            mSavesText.setText(getContext().getResources().getQuantityString(
                    R.plurals.save_count, user.getWishesCount(), user.getWishesCount()));
        } else {
            mSavesArea.setVisibility(View.GONE);
        }
        
        // With items for sale the count text is shown and the sell button hidden. With none, the
        // no-items text is shown and the button appears only for the logged-in user.
        if (user.getSellingCount() > 0) {
            mSellingText.setText(getContext().getResources().getQuantityString(
                    R.plurals.selling_count, user.getSellingCount(), user.getSellingCount()));
            mSellButton.setVisibility(View.GONE);
        } else {
            mSellingText.setText(getContext().getResources().getString(R.string.no_items_for_sale));
            // Only the logged in user gets the sell button
            if (user.isLoggedInUser()){
                mSellButton.setVisibility(View.VISIBLE);
            } else {
                mSellButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Public so the image-upload flow can swap only the picture without rebinding the whole user.
     */
    public void updateUserImage(final WishUser user) {
        mProfileImage.setImage(user.getProfileImage());
    }
    
    /**
     * The advert is shown only when the info is non-null, a user has been set and that user's
     * selling count is below 1. In that case the selling text is replaced with the listing
     * placeholder string.
     */
    public void updateSellAdvertisingInfo(final WishSellAdvertisingInfo sellAdvInfo) {
        if (sellAdvInfo != null
            && mUser != null
            && mUser.getSellingCount() < 1) {
            // Advertisement is available and the user has no items for sale
            mSellingAdvArea.setVisibility(VISIBLE);
            mSellingAdvText.setVisibility(VISIBLE);
            mSellingAdvSellerImage.setImage(new WishImage(sellAdvInfo.getSellerProfileUrl()));
            mSellingAdvProductImage.setImage(new WishImage(sellAdvInfo.getImageUrl()));
            mSellingAdvText.setText(sellAdvInfo.getMessage());
            mSellingText.setText(getContext().getResources().getString(R.string.listing_will_be_here));
        } else {
            // Either no advertisement is found, or there are products for sale, whose count
            // setUser wrote and which stays.
            if (mUser != null && mUser.getSellingCount() < 1) {
                mSellingText.setText(getContext().getResources().getString(R.string.no_items_for_sale));
            }
            mSellingAdvArea.setVisibility(GONE);
            mSellingAdvText.setVisibility(GONE);
        }
    }

    /**
     * mProfileImage is assigned in init, so after construction the null check always passes.
     */
    public void releaseImages() {
        if (mProfileImage != null) {
            mProfileImage.releaseImages();
        }
    }

    public void restoreImages() {
        if (mProfileImage != null) {
            // For the logged-in user the image is set again from ProfileDataCenter. For anyone
            // else the view restores what it released.
            if (mIsLoggedInUser) {
                mProfileImage.setImage(ProfileDataCenter.getInstance().getProfileImage());
            } else {
                mProfileImage.restoreImages();
            }
        }
    }
}
