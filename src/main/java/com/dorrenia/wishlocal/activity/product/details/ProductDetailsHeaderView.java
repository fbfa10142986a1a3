/*
 * Builds the header of a product details screen: an image pager sized from the product's main
 * image, the name and listing age, seller details, the description, action buttons chosen by
 * listing state, a distance line, and a non-interactive map with a circle around the product's
 * vague location. Button, image and map taps are all handed to a Callback, which also supplies the
 * product, related products and image list. Most methods use mCallback without a null check, so
 * setCallback must run before any click, refreshSaveButton, restoreImages or
 * refreshProductInformation. The pager adapter reads images and opens the viewer back through this
 * view, and shares its prefetcher. releaseImages and restoreImages undo each other, and onDestroy
 * tears down the map and prefetching.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.content.Context;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.image.ImageRestorable;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.rating.StarRatingView;
import com.dorrenia.wishlocal.util.DateUtil;
import com.dorrenia.wishlocal.util.DisplayUtil;
import com.dorrenia.wishlocal.util.LocationUtil;
import com.dorrenia.wishlocal.util.TabletUtil;
import com.dorrenia.wishlocal.util.ValueUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ProductDetailsHeaderView extends LinearLayout implements ImageRestorable {
    /**
     * Contract the hosting screen fulfils: it owns the product, related products and image list,
     * and performs every user action this header triggers.
     */
    public static interface Callback {
        public WishProduct getProduct();
        public ArrayList<WishProduct> getRelatedProducts();
        public void toggleSaveState();
        public void reportProduct();
        public void shareProduct();
        public void viewSeller();
        public void handleAskQuestion();
        public void markProductSold();
        public void markProductRemoved();
        public void showImageViewer(int index);
        public void showMapViewer();
        public void editProduct();
        public void handleMakeOffer();
        public ArrayList<WishImage> getProductImages();
    }
    
    private NetworkImageView mSellerProfileImage;
    
    private TextView mSellerNameText;
    private StarRatingView mSellerRating;
    private TextView mLocationText;
    private TextView mLocationDistanceText;
    private TextView mRelatedProductsHeader;
    private TextView mDescriptionText;
    private View mDescriptionArea;
    private TextView mNameText;
    private TextView mTimestampText;
    private ImageView mShareButton;
    private ImageView mSaveButton;
    private ImageView mReportButton;
    private TextView mAskQuestionButton;
    private TextView mMarkSoldButton;
    private TextView mEndListingButton;
    private TextView mEndedPlaceholder;
    private MapView mMapView;
    /**
     * Stays null until getMapAsync delivers a map; once set it is kept, even across releaseMap, so
     * a later restore can configure it straight away.
     */
    private GoogleMap mMap;
    
    private ProductDetailsImageAdapter mImageAdapter;
    /**
     * A single prefetcher is shared with the adapter and, through it, with each pager page, so
     * pausing, resuming or cancelling it here affects all of the pages.
     */
    private ImageHttpPrefetcher mImagePrefetcher;
    private ViewPager mImageViewPager;
    
    private Callback mCallback;
    
    public ProductDetailsHeaderView(Context context) {
        super(context);
        
        init();
    }
    
    public ProductDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    public ProductDetailsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }
    
    /**
     * The layout is inflated with this view as its parent, so rootView is this view and each
     * findViewById searches the inflated children.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.product_details_header, this);
        
        setOrientation(VERTICAL);
        
        // The context is cast to ProductDetailsActivity, so this view must be created inside that
        // activity or construction throws ClassCastException.
        mImageAdapter = new ProductDetailsImageAdapter((ProductDetailsActivity)getContext(), this);
        mImagePrefetcher = new ImageHttpPrefetcher();
        mImageAdapter.setImagePrefetcher(mImagePrefetcher);
        mImageViewPager = (ViewPager) rootView.findViewById(R.id.product_details_header_image_view_pager);
        mImageViewPager.setAdapter(mImageAdapter);
        
        mNameText = (TextView) rootView.findViewById(R.id.product_details_header_name_text);
        mTimestampText = (TextView) rootView.findViewById(R.id.product_details_header_timestamp_text);
        mDescriptionArea = rootView.findViewById(R.id.product_details_header_description_area);
        mDescriptionText = (TextView) rootView.findViewById(R.id.product_details_header_description_text);
        
        mLocationText = (TextView) rootView.findViewById(R.id.product_details_header_location_text);
        mLocationDistanceText = (TextView) rootView.findViewById(R.id.product_details_header_location_distance_text);
        
        mSellerNameText = (TextView) rootView.findViewById(R.id.product_details_header_seller_name_text);
        mSellerRating = (StarRatingView) rootView.findViewById(R.id.product_details_header_seller_rating);
        mSellerProfileImage = (NetworkImageView) rootView.findViewById(R.id.product_details_header_seller_profile_image);
        mSellerProfileImage.setCircleCrop(true);
        // Until the seller photo loads, a 50 by 50 circle in the placeholder colour is shown.
        mSellerProfileImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 50, 50));
        // Touches are disabled on the image so that taps reach the surrounding seller area and
        // open the seller.
        mSellerProfileImage.disableTouchEvents();
        
        View sellerArea = rootView.findViewById(R.id.product_details_header_seller_area);
        sellerArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.viewSeller();
            }
        });
        
        mAskQuestionButton = (TextView) rootView.findViewById(R.id.product_details_header_ask_question_button);
        mAskQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.handleAskQuestion();
            }
        });
        mReportButton = (ImageView) rootView.findViewById(R.id.product_details_header_report_button);
        mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.reportProduct();
            }
        });
        
        mMarkSoldButton = (TextView) rootView.findViewById(R.id.product_details_header_mark_sold_button);
        mMarkSoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.markProductSold();
            }
        });
        
        mEndListingButton = (TextView) rootView.findViewById(R.id.product_details_header_end_listing_button);
        mEndListingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.markProductRemoved();
            }
        });
        
        mShareButton = (ImageView) rootView.findViewById(R.id.product_details_header_share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.shareProduct();
            }
        });
        
        mEndedPlaceholder = (TextView) rootView.findViewById(R.id.product_details_header_ended_placeholder);
        
        mSaveButton = (ImageView) rootView.findViewById(R.id.product_details_header_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.toggleSaveState();
            }
        });
        
        mRelatedProductsHeader = (TextView) rootView.findViewById(R.id.product_details_header_related_products_header);
        // Starts hidden; refreshRelatedProductsHeaderVisibility shows it once related products
        // exist.
        mRelatedProductsHeader.setVisibility(View.GONE);
        
        mMapView = (MapView) rootView.findViewById(R.id.product_details_header_map);
        // The MapView is created with no saved state, and any Throwable is swallowed so the rest
        // of the header still builds when the map cannot be created.
        try {
            mMapView.onCreate(null);
        } catch (Throwable t) {
        }
    }
    
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    
    /**
     * The callback's product must be non-null, and its saved flag selects the filled or outline
     * heart.
     */
    public void refreshSaveButton() {
        if (mCallback.getProduct().isSaved()) {
            mSaveButton.setImageResource(R.drawable.product_detail_heart_filled);
        } else {
            mSaveButton.setImageResource(R.drawable.product_detail_heart_outline);
        }
    }

    /**
     * Reverses releaseImages: reloads the seller photo and the live pager pages, resumes
     * prefetching, and rebuilds the map, which also needs a callback to be set.
     */
    @Override
    public void restoreImages() {
        if (mSellerProfileImage != null) {
            mSellerProfileImage.restoreImages();
        }
        
        if (mImageAdapter != null) {
            mImageAdapter.restoreImages();
        }
        
        if (mImagePrefetcher != null) {
            mImagePrefetcher.resumePrefetching();
        }
        
        restoreMap();
    }

    /**
     * Frees image memory and pauses prefetching; the map is cleared but mMap is kept so restoreMap
     * can reuse it without waiting.
     */
    @Override
    public void releaseImages() {
        if (mSellerProfileImage != null) {
            mSellerProfileImage.releaseImages();
        }
        
        if (mImageAdapter != null) {
            mImageAdapter.releaseImages();
        }
        
        if (mImagePrefetcher != null) {
            mImagePrefetcher.pausePrefetching();
        }
        
        releaseMap();
    }
    
    /**
     * Map creation, teardown and async requests are all wrapped in catch-all blocks, so a map
     * failure never stops prefetching from being cancelled here.
     */
    public void onDestroy() {
        if (mMapView != null) {
            try {
                mMapView.onDestroy();
            } catch (Throwable t) {
            }
        }
        
        if (mImagePrefetcher != null) {
            mImagePrefetcher.cancelPrefetching();
        }
    }
    
    /**
     * Height is the display width divided by the aspect ratio, capped by the larger of half the
     * width or the scaled main image height, then by the screen. Example: density 2, display 1080
     * by 1920, aspect ratio 1.0 and main image height 300 give 1080, a cap of max(540, 600) = 600,
     * so 600. In portrait the result is then limited to 1920 minus 250dp in pixels.
     */
    private int getDetailImageHeight(WishProduct product) {
        float density = WishLocalApplication.getInstance().getResources().getDisplayMetrics().density;
        int displayWidth = DisplayUtil.getDisplayWidth();
        int displayHeight = DisplayUtil.getDisplayHeight();
        
        int height = (int) (displayWidth / product.getAspectRatio());
        
        int productHeight = (int) (product.getMainImageHeight() * density);
        
        // Because the cap is never below half the display width, a very short main image still
        // gets a pager at least that tall, unless the aspect ratio already makes it shorter.
        int maxHeightDelta = displayWidth / 2;
        int maxHeight = Math.max(maxHeightDelta, productHeight);
        
        // A main image height of -1 skips this cap, leaving only the screen limit.
        if (product.getMainImageHeight() != -1 && maxHeight < height) {
            height = maxHeight;
        }
        
        // In portrait, or on any tablet, 250dp of screen is kept free below the images; a phone in
        // landscape may use the full display height.
        if (!DisplayUtil.isLandscape() || TabletUtil.isTablet()) {
            height = Math.min(height, displayHeight - (int) ValueUtil.convertDpToPx(250));
        } else {
            height = Math.min(height, displayHeight);
        }
        
        return height;
    }
    
    /**
     * Sets the pager height for this product, then rebuilds the prefetch queue from the product's
     * own images and redraws the pages.
     */
    private void resizeImageArea(WishProduct product) {
        int imageHeight = getDetailImageHeight(product);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight);
        mImageViewPager.setLayoutParams(layoutParams);
        
        // Cancelling first drops anything still queued for an earlier product before the new
        // images are queued.
        mImagePrefetcher.cancelPrefetching();
        for (WishImage image : product.getImages()) {
            mImagePrefetcher.queueImage(image);
        }
        mImageAdapter.notifyDataSetChanged();
    }
    
    public void refreshRelatedProductsHeaderVisibility() {
        // Shown only when a callback exists and returns a non-empty related list; a null callback
        // or list hides the header.
        if (mCallback != null && mCallback.getRelatedProducts() != null && mCallback.getRelatedProducts().size() > 0) {
            mRelatedProductsHeader.setVisibility(View.VISIBLE);
        } else {
            mRelatedProductsHeader.setVisibility(View.GONE);
        }
    }
    
    /**
     * The product's seller and location must be non-null; currentLocation may be null, in which
     * case the distance line stays hidden.
     */
    public void refreshProductInformation(WishProduct product, WishLocation currentLocation) {
        resizeImageArea(product);
        
        mNameText.setText(product.getName());
        mTimestampText.setText(DateUtil.getFuzzyDateFromNow(product.getLastUpdateTimestamp()));
        
        mSellerNameText.setText(product.getSeller().getFirstName());
        
        mSellerProfileImage.setImage(product.getSeller().getProfileImage());
        
        mImageAdapter.notifyDataSetChanged();
        // Stars and a count such as "(12)" appear only when the seller has at least one rating.
        if (product.getSeller().getRatingCount() > 0) {
            mSellerRating.setVisibility(View.VISIBLE);
            mSellerRating.setStarValue(product.getSeller().getAverageRating());
            mSellerRating.setSideText("(" + product.getSeller().getRatingCount() + ")");
        } else {
            mSellerRating.setVisibility(View.GONE);
        }
        
        if (product.getDescription() != null) {
            mDescriptionArea.setVisibility(View.VISIBLE);
            mDescriptionText.setText(product.getDescription());
        } else {
            mDescriptionArea.setVisibility(View.GONE);
        }
        
        // All four action views are reset first so that a refresh after a state change leaves no
        // stale button. Sold takes precedence over inactive, and only an active listing shows
        // actions: sold and end listing for the owner, ask question for everyone else.
        mAskQuestionButton.setVisibility(View.GONE);
        mEndListingButton.setVisibility(View.GONE);
        mMarkSoldButton.setVisibility(View.GONE);
        mEndedPlaceholder.setVisibility(View.GONE);
        
        if (product.isSold()) {
            mEndedPlaceholder.setVisibility(View.VISIBLE);
            mEndedPlaceholder.setText(WishLocalApplication.getInstance().getString(R.string.sold));
        } else if (!product.isActive()) {
            mEndedPlaceholder.setVisibility(View.VISIBLE);
            mEndedPlaceholder.setText(WishLocalApplication.getInstance().getString(R.string.ended));
        } else {
            if (product.isSoldByLoggedInUser()) {
                mEndListingButton.setVisibility(View.VISIBLE);
                mMarkSoldButton.setVisibility(View.VISIBLE);
            } else {
                mAskQuestionButton.setVisibility(View.VISIBLE);
            }
        }
        
        // The report button depends only on ownership, so it stays hidden on the owner's listing
        // even after it is sold or ended.
        if (product.isSoldByLoggedInUser()) {
            mReportButton.setVisibility(View.GONE);
        } else {
            mReportButton.setVisibility(View.VISIBLE);
        }
        
        refreshSaveButton();
        
        mLocationText.setText(product.getLocation().getVagueName());
        
        // The map is drawn from mCallback.getProduct(), not from the product argument, so both
        // must describe the same listing.
        restoreMap();
        
        // distanceTo returns metres between the two points, and the country code is passed along
        // to shape how that distance is worded.
        mLocationDistanceText.setVisibility(View.GONE);
        if (currentLocation != null) {
            Location loc1 = new Location("");
            loc1.setLatitude(currentLocation.getLatitude());
            loc1.setLongitude(currentLocation.getLongitude());
            
            Location loc2 = new Location("");
            loc2.setLatitude(product.getLocation().getLatitude());
            loc2.setLongitude(product.getLocation().getLongitude());
            
            mLocationDistanceText.setText(LocationUtil.getFuzzyDistance(
                    loc1.distanceTo(loc2), currentLocation.getCountryCode()));
            mLocationDistanceText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Clearing shapes and switching to MAP_TYPE_NONE stops map content from being drawn while
     * images are released.
     */
    private void releaseMap() {
        if (mMap != null) {
            mMap.clear();
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
    }
    
    /**
     * Does nothing until the callback has a product. A map already in hand is configured at once;
     * otherwise one is requested asynchronously, cached in mMap when ready, and configured then.
     */
    private void restoreMap() {
        if (mCallback.getProduct() != null) {
            if (mMap != null) {
                setupMap();
            } else {
                try {
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mMap = googleMap;
                            setupMap();
                        }
                    });
                } catch (Throwable t) {
                }
            }
        }
    }
    
    /**
     * Turns the map into a static preview: gestures, toolbar and location controls are off and any
     * tap opens the full map viewer. Clearing before adding the circle keeps repeated setups from
     * stacking circles, and the camera centres on the location at zoom 13.
     */
    private void setupMap() {
        if (mMap != null && mCallback.getProduct() != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.setMyLocationEnabled(false);
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    mCallback.showMapViewer();
                }
            });
            
            mMap.clear();
            
            int fillColor = WishLocalApplication.getInstance().getResources().getColor(R.color.main_translucent_very_dark);
            
            LatLng latLng = new LatLng(mCallback.getProduct().getLocation().getLatitude(), mCallback.getProduct().getLocation().getLongitude());
            CircleOptions circle = new CircleOptions()
                .center(latLng)
                .radius(WishLocation.VAGUE_LOCATION_RADIUS)
                .fillColor(fillColor)
                .strokeWidth(0);
            mMap.addCircle(circle);
            
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 13.0f);
            mMap.moveCamera(update);
        }
    }
    
    /**
     * Returns null when no callback is set; the adapter's getCount treats that as zero pages.
     */
    public ArrayList<WishImage> getProductImages() {
        return mCallback != null ? mCallback.getProductImages() : null;
    }
    
    public void showImageViewer(int index) {
        mCallback.showImageViewer(index);
    }
}
