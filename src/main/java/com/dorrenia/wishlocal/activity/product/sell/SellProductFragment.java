/*
 * Drives the screen for listing a new product or editing an existing one, either as a three-page
 * wizard (pictures, then price and location, then details) or as one page, chosen by an experiment
 * bucket. initialize binds the views and listeners, then initializeValues fills the fields from
 * saved state, from the product being edited, or from the activity's queue of image URIs. Picked
 * images are uploaded one at a time through the service fragment, which calls back into
 * completeImageUpload or the handleImageUriUpload methods. Location and tag choices also go
 * through the service fragment and come back via setLocation and setTag. Each submit path
 * validates the fields, then hands images, name, price, location, tag and description to the
 * service fragment's submitProduct.
 */
package com.dorrenia.wishlocal.activity.product.sell;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.image.ImageViewerActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger.WishAnalyticsEvent;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.datacenter.ExperimentDataCenter;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocalizedCurrencyValue;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishTag;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.ui.image.DeletableImageView;
import com.dorrenia.wishlocal.ui.image.ImageRestorable;
import com.dorrenia.wishlocal.ui.stepper.StepperView;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the LocationManager callback, so an automatic location lookup can fill in mLocation
 * when none was restored or taken from the product.
 */
public class SellProductFragment extends UiFragment<SellProductActivity>
        implements LocationManager.LocationManagerCallback {
    /**
     * Id of the Done action bar item, which is added only in the one-page layout;
     * handleActionBarItemSelected matches on it.
     */
    private static final int ACTION_ID_DONE = -3001;

    /**
     * Bundle keys used by onSaveInstanceState and read back in initializeValues; each key must
     * match in both places or that field comes back as its default.
     */
    private static final String STORED_STATE_IMAGE_URIS_TO_PROCESS = "StoredStateImageUrisToProcess";
    private static final String STORED_STATE_TRACKED_STEPS = "StoredStateTrackedSteps";
    private static final String STORED_STATE_IMAGES = "StoredStateImages";
    private static final String STORED_STATE_NAME = "StoredStateName";
    private static final String STORED_STATE_PRICE = "StoredStatePrice";
    private static final String STORED_STATE_LOCATION = "StoredStateLocation";
    private static final String STORED_STATE_TAG = "StoredStateTag";
    private static final String STORED_STATE_DESCRIPTION = "StoredStateDescription";
    private static final String STORED_STATE_CURRENT_PAGE = "StoredStateCurrentPage";

    /**
     * Choice id of the "list item" button in the back-press prompt; the other prompt choices use
     * the plain ids 2 and 4.
     */
    private static final int PROMPT_CHOICE_ID_LIST_PRODUCT = 101;

    /**
     * Queue of image URIs still waiting to upload, processed from the head: index 0 is the one
     * being uploaded, and it is removed only when its success or failure callback arrives.
     */
    private ArrayList<Uri> mImageUrisToProcess;
    /**
     * Step indexes whose impression event has already been logged; it is saved with the instance
     * state so a recreated screen does not log the same step twice.
     */
    private ArrayList<Integer> mTrackedSteps;
    /**
     * Images already uploaded and attached to the listing; this list, not the views, is what gets
     * submitted and what validatePageOne counts.
     */
    private ArrayList<WishImage> mImages;
    private WishLocation mLocation;
    private WishTag mTag;
    /**
     * Index of the visible wizard page: 0, 1 or 2. The one-page layout leaves it at 0.
     */
    private int mCurrentPage;

    private StepperView mStepper;

    private EditText mNameText;
    private EditText mPriceText;
    private EditText mDescriptionText;

    private TextView mTagText;

    private TextView mAddDescriptionText;
    private TextView mLocationText;

    private HorizontalScrollView mImageScroller;
    private LinearLayout mImageContainer;
    private TextView mDescriptionTitle;
    private TextView mTagTitle;

    private View mPageOne;
    private View mPageTwo;
    private View mPageThree;

    /**
     * isOneStep is asked again on each call rather than cached, so the layout picked here and the
     * later branches in initialize and onBackPressed agree only if the bucket gives the same
     * answer each time.
     */
    @Override
    protected int getLayoutResourceId() {
        return isOneStep() ? R.layout.sell_product_one_page_fragment : R.layout.sell_product_fragment;
    }

    /**
     * Inflation is delayed, which is why the image methods below check mImageContainer for null
     * before touching it.
     */
    @Override
    protected boolean shouldDelayInflate() {
        return true;
    }

    /**
     * Forwards to every child of the image strip that implements ImageRestorable. Does nothing
     * before initialize has found the container.
     */
    @Override
    public void restoreImages() {
        if (mImageContainer != null) {
            for (int i = 0; i < mImageContainer.getChildCount(); i++) {
                View childView = mImageContainer.getChildAt(i);
                if (childView instanceof ImageRestorable) {
                    ((ImageRestorable) childView).restoreImages();
                }
            }
        }
    }

    /**
     * Mirror of restoreImages. Tells each ImageRestorable child in the strip to release its
     * images, and is skipped while the container is still null.
     */
    @Override
    public void releaseImages() {
        if (mImageContainer != null) {
            for (int i = 0; i < mImageContainer.getChildCount(); i++) {
                View childView = mImageContainer.getChildAt(i);
                if (childView instanceof ImageRestorable) {
                    ((ImageRestorable) childView).releaseImages();
                }
            }
        }
    }

    /**
     * Binds every view and listener for whichever layout isOneStep selected, then fills in values.
     * Ids that exist only in the wizard layout (stepper, pages, next buttons) or only in the
     * one-page layout (add-description link, titles, done button) are looked up only inside their
     * branch.
     */
    @Override
    protected void initialize() {
        // Captured once so the focus listeners below log edit-field analytics only while creating
        // a new listing, never while editing.
        final boolean isEditMode = getBaseActivity().getProduct() != null;

        mImageScroller = (HorizontalScrollView) findViewById(R.id.sell_product_fragment_image_scroller);
        mImageContainer = (LinearLayout) findViewById(R.id.sell_product_fragment_image_container);
        mNameText = (EditText) findViewById(R.id.sell_product_fragment_name_text);
        // Pressing the keyboard's Done key on the name field tries to leave page one, just like
        // the Next button.
        mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPageOne();
                    return true;
                }
                return false;
            }
        });
        mNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !isEditMode) {
                    WishAnalyticsLogger
                            .trackEvent(WishAnalyticsEvent.CLICK_LOCAL_SELL_EDIT_NAME);
                }
            }
        });
        mPriceText = (EditText) findViewById(R.id.sell_product_fragment_price_text);
        // Hint shows a zero amount formatted in the configured currency, so the empty field shows
        // the expected price format.
        mPriceText.setHint(WishLocalizedCurrencyValue.getFormattedString(
                ConfigDataCenter.getInstance().getCurrencyCode(),
                0.0, false));
        mPriceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !isEditMode) {
                    WishAnalyticsLogger
                            .trackEvent(WishAnalyticsEvent.CLICK_LOCAL_SELL_EDIT_PRICE);
                }
            }
        });
        mLocationText = (TextView) findViewById(R.id.sell_product_fragment_location_text);
        mLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectLocation();
            }
        });
        mTagText = (TextView) findViewById(R.id.sell_product_fragment_tag_text);
        mTagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectTag();
            }
        });
        mDescriptionText = (EditText) findViewById(R.id.sell_product_fragment_description_text);
        mDescriptionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The one-step form checks every field, as its Done button does.
                    if (isOneStep()) {
                        submitOnePage();
                    } else {
                        submitPageThree();
                    }
                    return true;
                }
                return false;
            }
        });
        mDescriptionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !isEditMode) {
                    WishAnalyticsLogger
                            .trackEvent(WishAnalyticsEvent.CLICK_LOCAL_SELL_EDIT_DESCRIPTION);
                }
            }
        });
        // Wizard layout. The three stepper labels are added in page order, so step index 0, 1 and
        // 2 line up with mCurrentPage and mPageOne, mPageTwo and mPageThree.
        if (!isOneStep()) {
            mStepper = (StepperView) findViewById(R.id.sell_product_fragment_stepper);
            mStepper.addStep(WishLocalApplication.getInstance().getString(R.string.pictures));
            mStepper.addStep(WishLocalApplication.getInstance().getString(R.string.price));
            mStepper.addStep(WishLocalApplication.getInstance().getString(R.string.details));
            // Tapping an earlier step jumps back with no checks. Tapping a later step only submits
            // the current page, so the screen moves forward by at most one page: from page 0,
            // tapping step 2 lands on page 1 if page one is valid, and otherwise stays on page 0.
            mStepper.setCallback(new StepperView.StepperCallback() {
                @Override
                public void onStepSelected(int selectedStep) {
                    if (selectedStep < mCurrentPage) {
                        mCurrentPage = selectedStep;
                        refreshSelectedPage();
                    } else if (selectedStep > mCurrentPage) {
                        // Make an attempt to move to the next step.  If it doesn't
                        // work, we'll stay on the current page.
                        if (mCurrentPage == 0) {
                            submitPageOne();
                        } else if (mCurrentPage == 1) {
                            submitPageTwo();
                        } else if (mCurrentPage == 2) {
                            submitPageThree();
                        }
                    }
                }
            });

            mPageOne = findViewById(R.id.sell_product_fragment_page_one);
            mPageTwo = findViewById(R.id.sell_product_fragment_page_two);
            mPageThree = findViewById(R.id.sell_product_fragment_page_three);

            TextView pageOneNextButton = (TextView) findViewById(R.id.sell_product_fragment_page_one_next_button);
            pageOneNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPageOne();
                }
            });
            TextView pageTwoNextButton = (TextView) findViewById(R.id.sell_product_fragment_page_two_next_button);
            pageTwoNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPageTwo();
                }
            });
            TextView pageThreeNextButton = (TextView) findViewById(R.id.sell_product_fragment_page_three_next_button);
            pageThreeNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPageThree();
                }
            });
        } else {
            // One-page layout. The add-description link reveals the description and category
            // fields, and the Done button and Done action item both submit the whole form.
            mAddDescriptionText = (TextView) findViewById(R.id.sell_product_fragment_add_description);
            mAddDescriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDescription();
                }
            });
            mDescriptionTitle = (TextView) findViewById(R.id.sell_product_fragment_description_title);
            mTagTitle = (TextView) findViewById(R.id.sell_product_fragment_tag_title);

            TextView doneButton = (TextView) findViewById(R.id.sell_product_fragment_done_button);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitOnePage();
                }
            });

            // For a new listing the description and category fields start hidden behind the
            // add-description link. When editing they stay visible so the existing values can be
            // seen.
            if (getBaseActivity().getProduct() == null) {
                mDescriptionTitle.setVisibility(View.GONE);
                mTagTitle.setVisibility(View.GONE);
                mDescriptionText.setVisibility(View.GONE);
                mTagText.setVisibility(View.GONE);
                mAddDescriptionText.setVisibility(View.VISIBLE);
            }

            // Replaces any action bar items with a single Done item whose id is ACTION_ID_DONE.
            getBaseActivity().getActionBarManager().clearActionBarItems();
            getBaseActivity().getActionBarManager().addActionBarItem(new ActionBarItem(
                    WishLocalApplication.getInstance().getString(R.string.done),
                    ACTION_ID_DONE,
                    R.drawable.action_bar_apply));
        }

        // Runs last because it writes into the views and reads mImageContainer, mStepper and the
        // pages, all of which are bound above.
        initializeValues();
    }

    /**
     * Saves the in-progress form so initializeValues can rebuild it after the fragment is
     * recreated; the price is stored only if its text parses as a double.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(STORED_STATE_IMAGE_URIS_TO_PROCESS, mImageUrisToProcess);
        outState.putIntegerArrayList(STORED_STATE_TRACKED_STEPS, mTrackedSteps);
        outState.putParcelableArrayList(STORED_STATE_IMAGES, mImages);
        outState.putString(STORED_STATE_NAME, ViewUtil.extractEditTextValue(mNameText));
        // An empty field or text that does not parse stores no price key. On restore, getDouble
        // then returns 0, and initializeValues shows an empty price field with its hint.
        String priceText = ViewUtil.extractEditTextValue(mPriceText);
        if (priceText != null) {
            try {
                outState.putDouble(STORED_STATE_PRICE, Double.parseDouble(priceText));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        outState.putParcelable(STORED_STATE_LOCATION, mLocation);
        outState.putParcelable(STORED_STATE_TAG, mTag);
        outState.putString(STORED_STATE_DESCRIPTION, ViewUtil.extractEditTextValue(mDescriptionText));
        // The page is saved so the wizard reopens on the same step rather than going back to
        // pictures.
        outState.putInt(STORED_STATE_CURRENT_PAGE, mCurrentPage);
    }

    /**
     * Chooses its source in order: the saved instance state if there is one, otherwise the product
     * being edited, otherwise a fresh listing that takes its pending image URIs from the activity.
     * Views are filled only after one source has set every field.
     */
    private void initializeValues() {
        String name = null;
        double price = 0;
        String description = null;
        WishLocation location;
        WishTag tag;

        // Restored lists replace the fields wholesale, including the upload queue, so URIs not yet
        // uploaded before recreation resume on the next handleResume.
        if (getSavedInstanceState() != null) {
            mImageUrisToProcess = getSavedInstanceState().getParcelableArrayList(STORED_STATE_IMAGE_URIS_TO_PROCESS);
            mTrackedSteps = getSavedInstanceState().getIntegerArrayList(STORED_STATE_TRACKED_STEPS);
            mImages = getSavedInstanceState().getParcelableArrayList(STORED_STATE_IMAGES);
            name = getSavedInstanceState().getString(STORED_STATE_NAME);
            price = getSavedInstanceState().getDouble(STORED_STATE_PRICE);
            location = getSavedInstanceState().getParcelable(STORED_STATE_LOCATION);
            tag = getSavedInstanceState().getParcelable(STORED_STATE_TAG);
            description = getSavedInstanceState().getString(STORED_STATE_DESCRIPTION);
            mCurrentPage = getSavedInstanceState().getInt(STORED_STATE_CURRENT_PAGE);
        } else {
            // Only the non-restore paths start a new tracked-steps list, so every step's
            // impression can fire again on a brand new screen.
            mTrackedSteps = new ArrayList<>();

            WishProduct product = getBaseActivity().getProduct();
            if (product != null) {
                mImages = new ArrayList<>(product.getImages());
                name = product.getName();
                price = product.getPrice().getValue();
                location = product.getLocation();
                tag = product.getTag();
                description = product.getDescription();
                mCurrentPage = 0;
                mImageUrisToProcess = new ArrayList<>();
            } else {
                // A new listing starts with the images the activity was launched with queued for
                // upload; handleResume starts processing them.
                mImageUrisToProcess = getBaseActivity().getImageUrisToProcess();
                mImages = new ArrayList<>();
                location = null;
                tag = null;
                mCurrentPage = 0;
            }
        }

        // setTag and setLocation also refresh their labels, showing either the chosen name or a
        // prompt in secondary text color when null.
        setTag(tag);
        refreshImagesView();
        setLocation(location);
        // Only asks LocationManager for the device location when no location came from saved state
        // or the product. The reply arrives later through onLocationLoaded or
        // onLocationLoadFailed.
        if (location == null) {
            LocationManager.getInstance().getLocation(this);
        }

        refreshSelectedPage();
        // A price of 0 means none was set, so the field is cleared to show the currency hint.
        // Whole prices drop the decimals (15.0 becomes "15"), and others keep two decimals (15.5
        // becomes "15.50").
        if (price == 0) {
            mPriceText.setText(null);
        } else {
            if (((int) price) == price) {
                mPriceText.setText(Integer.toString((int) price));
            } else {
                // Locale.US forces a dot as the decimal separator, so Double.parseDouble can read
                // the text back in validation and submit.
                mPriceText.setText(String.format(Locale.US, "%.2f", price));
            }
        }

        if (description != null) {
            mDescriptionText.setText(description);
        }

        if (name != null) {
            mNameText.setText(name);
        }
    }

    /**
     * Each resume restarts the upload queue if URIs remain, for example after returning from the
     * image picker or after recreation.
     */
    @Override
    public void handleResume() {
        super.handleResume();

        processImageUriIfNecessary();
    }

    /**
     * Called by the location callbacks below, and from outside once the user picks a location
     * through the service fragment.
     */
    public void setLocation(WishLocation location) {
        mLocation = location;
        refreshLocationView();
    }

    /**
     * Location picking is delegated to the service fragment, and the result comes back through
     * setLocation. The click is logged only for new listings.
     */
    private void handleSelectLocation() {
        if (getBaseActivity().getProduct() == null) {
            WishAnalyticsLogger.trackEvent(WishAnalyticsEvent.CLICK_LOCAL_SELL_EDIT_LOCAITON);
        }

        withServiceFragment(new ServiceTask<BaseActivity, SellProductServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, SellProductServiceFragment serviceFragment) {
                serviceFragment.selectLocation();
            }
        });
    }

    /**
     * Text color marks state: primary color for a chosen location, secondary color for the
     * select-location prompt.
     */
    private void refreshLocationView() {
        if (mLocation != null) {
            mLocationText.setText(mLocation.getMostPreciseName());
            mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_primary));
        } else {
            mLocationText.setText(WishLocalApplication.getInstance().getString(R.string.select_location));
            mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
        }
    }

    /**
     * Same flow as handleSelectLocation, for the category, with the result coming back through
     * setTag.
     */
    private void handleSelectTag() {
        if (getBaseActivity().getProduct() == null) {
            WishAnalyticsLogger.trackEvent(WishAnalyticsEvent.CLICK_LOCAL_SELL_EDIT_CATEGORY);
        }

        withServiceFragment(new ServiceTask<BaseActivity, SellProductServiceFragment>() {
            @Override
            public void performTask(BaseActivity activity, SellProductServiceFragment serviceFragment) {
                serviceFragment.selectTag();
            }
        });
    }

    /**
     * Entry point for the chosen category. Passing null resets the label to the select-a-category
     * prompt.
     */
    public void setTag(WishTag tag) {
        mTag = tag;
        refreshTagView();
    }

    private void refreshTagView() {
        if (mTag != null) {
            mTagText.setText(mTag.getName());
            mTagText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_primary));
        } else {
            mTagText.setText(WishLocalApplication.getInstance().getString(R.string.select_a_category));
            mTagText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
        }
    }

    /**
     * Rebuilds the image strip from mImages. The null placeholder goes in first, and each image is
     * then inserted before the last child, so the placeholder ends up last: [] then [+], then [A,
     * +], then [A, B, +].
     */
    private void refreshImagesView() {
        mImageContainer.removeAllViews();

        addImageView(null);

        for (WishImage image : mImages) {
            addImageView(image);
        }
    }

    /**
     * Adds one uploaded image without touching the URI queue, unlike handleImageUriUploadSuccess.
     */
    public void completeImageUpload(String imageUrl) {
        addImage(imageUrl);
    }

    /**
     * Drops the failed URI and moves on to the next one. The loading dialog is hidden and the
     * error shown only when the queue is empty, so an error on an earlier URI is not shown to the
     * user.
     */
    public void handleImageUriUploadFailed(final String errorMessage) {
        removeTopImageUriToProcess();
        if (mImageUrisToProcess.size() > 0) {
            processImageUriIfNecessary();
        } else {
            withActivity(new ActivityTask<SellProductActivity>() {
                @Override
                public void performTask(SellProductActivity activity) {
                    activity.hideLoadingDialog();
                }
            });
            if (errorMessage != null) {
                withActivity(new ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(final SellProductActivity activity) {
                        activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                    }
                });
            }
        }
    }

    /**
     * Adds the image before removing its URI from the head of the queue, then either uploads the
     * next URI or hides the loading dialog once none are left.
     */
    public void handleImageUriUploadSuccess(String imageUrl) {
        addImage(imageUrl);
        removeTopImageUriToProcess();
        if (mImageUrisToProcess.size() > 0) {
            processImageUriIfNecessary();
        } else {
            withActivity(new ActivityTask<SellProductActivity>() {
                @Override
                public void performTask(SellProductActivity activity) {
                    activity.hideLoadingDialog();
                }
            });
        }
    }

    /**
     * Uploads only the head of the queue. The next upload starts from the success or failure
     * handler, so uploads run one at a time in order.
     */
    private void processImageUriIfNecessary() {
        if (mImageUrisToProcess.size() > 0) {
            withServiceFragment(new ServiceTask<BaseActivity, SellProductServiceFragment>() {
                @Override
                public void performTask(BaseActivity activity, SellProductServiceFragment serviceFragment) {
                    activity.showLoadingDialog();
                    // The guard stops a second upload of the same URI when resume triggers this
                    // while an upload is already running; the loading dialog is shown either way.
                    if (!serviceFragment.isUploadingImageUri()) {
                        serviceFragment.uploadImageUri(mImageUrisToProcess.get(0));
                    }
                }
            });
        }
    }

    /**
     * Guarded so a callback arriving after the queue has emptied does not throw.
     */
    private void removeTopImageUriToProcess() {
        if (mImageUrisToProcess.size() > 0) {
            mImageUrisToProcess.remove(0);
        }
    }

    /**
     * Keeps mImages and the strip in step. The delayed scroll gives the new view time to be laid
     * out, so scrolling right brings it into sight.
     */
    private void addImage(final String imageUrl) {
        final WishImage image = new WishImage(imageUrl);
        mImages.add(image);
        addImageView(image);

        mImageScroller.postDelayed(new Runnable() {
            @Override
            public void run() {
                mImageScroller.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Builds one thumbnail with a delete control; a null image makes the add-photo tile. It is
     * inserted at index max(0, childCount - 1), which keeps the add-photo tile last and puts the
     * first view at index 0 when the strip is empty.
     */
    private void addImageView(final WishImage image) {
        withActivity(new ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(SellProductActivity activity) {
                final DeletableImageView imageView = new DeletableImageView(
                        activity);
                DeletableImageView.Callback callback = new DeletableImageView.Callback() {
                    @Override
                    public void onImageClicked() {
                        // A real image opens the full-screen viewer, and the null add-photo tile
                        // asks the service fragment to pick and upload another image.
                        if (image != null) {
                            showImageViewer(image);
                        } else {
                            WishAnalyticsLogger
                                    .trackEvent(WishAnalyticsEvent.CLICK_MOBILE_SELL_ADD_EXTRA_PHOTO);
                            withServiceFragment(new ServiceTask<BaseActivity, SellProductServiceFragment>() {
                                @Override
                                public void performTask(BaseActivity activity, SellProductServiceFragment serviceFragment) {
                                    serviceFragment.uploadImage();
                                }
                            });
                        }
                    }

                    @Override
                    public void onDeleteClicked() {
                        deleteImage(imageView, image);
                    }
                };
                imageView.setCallback(callback);
                imageView.setImage(image);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.screen_padding);

                mImageContainer.addView(imageView, Math.max(
                        0, mImageContainer.getChildCount() - 1), layoutParams);
            }
        });
    }

    /**
     * Asks for confirmation before removing the thumbnail and its entry in mImages.
     */
    private void deleteImage(final DeletableImageView imageView,
                             final WishImage image) {
        withActivity(new ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(final SellProductActivity activity) {
                PromptDialogFragment<BaseActivity> dialogFragment = PromptDialogFragment
                        .createYesNoDialog(activity.getString(R.string.are_you_sure), activity.getString(R.string.are_you_sure_remove_image));
                activity.startDialog(dialogFragment, new PromptDialogFragment.PromptDialogCallback() {
                    @Override
                    public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                        // Only the yes choice removes the image. The view and its mImages entry are
                        // removed together so the list submitted matches what is shown; any other
                        // choice or a cancel keeps both.
                        if (choice.getChoiceId() == PromptDialogFragment.CHOICE_ID_YES) {
                            mImageContainer.removeView(imageView);
                            mImages.remove(image);
                        }
                    }

                    @Override
                    public void onCancel(PromptDialogFragment promptDialog) {
                    }
                });
            }
        });
    }

    /**
     * Passes the whole image list so the viewer can page through it, starting at the tapped image.
     */
    private void showImageViewer(final WishImage image) {
        withActivity(new ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(SellProductActivity activity) {
                Intent intent = new Intent();
                intent.setClass(activity, ImageViewerActivity.class);
                IntentUtil.putParcelableArrayListExtra(intent, ImageViewerActivity.EXTRA_IMAGES, mImages);
                // indexOf gives -1 when the image is no longer in the list, and max clamps that to
                // 0 so the viewer starts at the first image.
                intent.putExtra(ImageViewerActivity.EXTRA_START_INDEX, Math.max(0, mImages.indexOf(image)));

                activity.startActivity(intent);
            }
        });
    }

    /**
     * Shows only the page at mCurrentPage, logs its impression, and moves the stepper marker to
     * it. The one-page layout has no pages or stepper, so it does nothing there.
     */
    private void refreshSelectedPage() {
        if (!isOneStep()) {
            mPageOne.setVisibility(View.GONE);
            mPageTwo.setVisibility(View.GONE);
            mPageThree.setVisibility(View.GONE);
            if (mCurrentPage == 0) {
                mPageOne.setVisibility(View.VISIBLE);
            } else if (mCurrentPage == 1) {
                mPageTwo.setVisibility(View.VISIBLE);
            } else if (mCurrentPage == 2) {
                mPageThree.setVisibility(View.VISIBLE);
            }

            trackStepImpression(mCurrentPage);

            mStepper.setCurrentStep(mCurrentPage);
        }
    }

    /**
     * Logs at most one impression per step index for as long as mTrackedSteps survives. The edit
     * or create variant of the event is chosen when the activity task runs, not when the step is
     * shown.
     */
    private void trackStepImpression(final int stepNumber) {
        if (!mTrackedSteps.contains(stepNumber)) {
            mTrackedSteps.add(stepNumber);

            withActivity(new ActivityTask<SellProductActivity>() {
                @Override
                public void performTask(SellProductActivity activity) {
                    boolean isEditMode = activity.getProduct() != null;

                    switch (stepNumber) {
                        case 0: {
                            WishAnalyticsLogger.trackEvent(isEditMode
                                    ? WishAnalyticsEvent.IMPRESSION_MOBILE_SELL_EDIT_STEP_ONE
                                    : WishAnalyticsEvent.IMPRESSION_MOBILE_SELL_STEP_ONE);
                            break;
                        }
                        case 1: {
                            WishAnalyticsLogger.trackEvent(isEditMode
                                    ? WishAnalyticsEvent.IMPRESSION_MOBILE_SELL_EDIT_STEP_TWO
                                    : WishAnalyticsEvent.IMPRESSION_MOBILE_SELL_STEP_TWO);
                            break;
                        }
                        case 2: {
                            WishAnalyticsLogger.trackEvent(isEditMode
                                    ? WishAnalyticsEvent.IMPRESSION_MOBILE_SELL_EDIT_STEP_THREE
                                    : WishAnalyticsEvent.IMPRESSION_MOBILE_SELL_STEP_THREE);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * One-page layout: always consumes the back press and shows a prompt. Wizard layout: steps
     * back one page, and returns false on page 0 so the caller's default back handling runs.
     */
    @Override
    public boolean onBackPressed() {
        if (isOneStep()) {
            withActivity(new ActivityTask<SellProductActivity>() {
                @Override
                public void performTask(final SellProductActivity activity) {
                    ArrayList<PromptDialogChoice> choices = new ArrayList<>();

                    // Validates silently to choose the first button. A complete form offers "list
                    // item", which submits, and an incomplete one offers "keep listing".
                    if (validateOnePage(true)) {
                        choices.add(new PromptDialogChoice(activity.getString(R.string.list_item), PROMPT_CHOICE_ID_LIST_PRODUCT, true));
                    } else {
                        choices.add(new PromptDialogChoice(activity.getString(R.string.keep_listing), 2, true));
                    }

                    choices.add(new PromptDialogChoice(activity.getString(R.string.abandon), 4, false));

                    PromptDialogFragment<BaseActivity> abandonPrompt = PromptDialogFragment.createDialog(
                            activity.getString(R.string.are_you_sure), activity.getString(R.string.abandon_listing), choices);
                    activity.startDialog(abandonPrompt, new PromptDialogFragment.PromptDialogCallback() {
                        @Override
                        public void onCancel(PromptDialogFragment promptDialog) {
                        }

                        @Override
                        public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                            // Only the list choice and choice id 4 (abandon) act; abandon closes
                            // the activity through finishForSuccess. Other choices and a cancel
                            // leave the form as it is.
                            if (choice.getChoiceId() == PROMPT_CHOICE_ID_LIST_PRODUCT) {
                                submitOnePage();
                            } else if (choice.getChoiceId() == 4) {
                                withActivity(new ActivityTask<SellProductActivity>() {
                                    @Override
                                    public void performTask(SellProductActivity activity) {
                                        activity.finishForSuccess();
                                    }
                                });
                            }
                        }
                    });
                }
            });

            return true;
        } else if (mCurrentPage > 0) {
            --mCurrentPage;
            refreshSelectedPage();
            return true;
        }
        return false;
    }

    // Message handling for each page
    private boolean validatePageOne() {
        return validatePageOne(false);
    }

    /**
     * Checks in order and reports only the first problem: at least one uploaded image, then a
     * non-null name. When silent is true, no dialog is shown and only the result is returned.
     */
    private boolean validatePageOne(boolean silent) {
        List<EditText> requiredFields = new ArrayList<>();
        requiredFields.add(mNameText);

        // Counts mImages, so URIs still in the upload queue do not satisfy this check.
        if (mImages.size() == 0) {
            if (!silent) {
                withActivity(new ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(SellProductActivity activity) {
                        activity.startDialog(PromptDialogFragment.createErrorDialog(activity.getString(R.string.please_upload_one_image)));
                    }
                });
            }
            return false;
        }

        for (EditText field : requiredFields) {
            if (ViewUtil.extractEditTextValue(field) == null) {
                if (!silent) {
                    withActivity(new ActivityTask<SellProductActivity>() {
                        @Override
                        public void performTask(SellProductActivity activity) {
                            activity.startDialog(PromptDialogFragment.createErrorDialog(activity.getString(R.string.fill_in_all_fields)));
                        }
                    });
                }
                return false;
            }
        }

        return true;
    }

    private void submitPageOne() {
        KeyboardUtil.hideKeyboard(this);
        if (validatePageOne()) {
            mCurrentPage = 1;
            refreshSelectedPage();
        }
    }

    private boolean validatePageTwo() {
        return validatePageTwo(false);
    }

    /**
     * Checks in order: price text present, parses to a number greater than 0, then a location is
     * set. For example, "12.5" passes, while "0", "-3" and "abc" show the enter-valid-price error.
     */
    private boolean validatePageTwo(boolean silent) {
        List<EditText> requiredFields = new ArrayList<>();
        requiredFields.add(mPriceText);

        for (EditText field : requiredFields) {
            if (ViewUtil.extractEditTextValue(field) == null) {
                if (!silent) {
                    withActivity(new ActivityTask<SellProductActivity>() {
                        @Override
                        public void performTask(SellProductActivity activity) {
                            activity.startDialog(PromptDialogFragment.createErrorDialog(activity.getString(R.string.fill_in_all_fields)));
                        }
                    });
                }
                return false;
            }
        }

        String priceText = ViewUtil.extractEditTextValue(mPriceText);
        try {
            if (Double.parseDouble(priceText) <= 0) {
                if (!silent) {
                    withActivity(new ActivityTask<SellProductActivity>() {
                        @Override
                        public void performTask(SellProductActivity activity) {
                            activity.startDialog(PromptDialogFragment
                                    .createErrorDialog(activity.getString(R.string.enter_valid_price)));
                        }
                    });
                }
                return false;
            }
        } catch (NumberFormatException e) {
            if (!silent) {
                withActivity(new ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(SellProductActivity activity) {
                        activity.startDialog(PromptDialogFragment
                                .createErrorDialog(activity.getString(R.string.enter_valid_price)));
                    }
                });
            }
            return false;
        }

        if (mLocation == null) {
            if (!silent) {
                withActivity(new ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(SellProductActivity activity) {
                        activity.startDialog(PromptDialogFragment
                                .createErrorDialog(activity.getString(R.string.please_select_location)));
                    }
                });
            }
            return false;
        }

        return true;
    }

    /**
     * Hides the keyboard first so an error dialog or the next page is not covered, then moves to
     * page 2 only if validation passes.
     */
    private void submitPageTwo() {
        KeyboardUtil.hideKeyboard(this);
        if (validatePageTwo()) {
            mCurrentPage = 2;
            refreshSelectedPage();
        }
    }

    /**
     * The details page has no required fields, so it always passes. validateOnePage still calls it
     * so all three pages are chained.
     */
    private boolean validatePageThree() {
        return true;
    }

    /**
     * Final wizard step: gathers the form and hands it to the service fragment. The product id is
     * null for a new listing and the edited product's id otherwise.
     */
    private void submitPageThree() {
        KeyboardUtil.hideKeyboard(this);
        if (validatePageThree()) {
            withServiceFragment(new ServiceTask<SellProductActivity, SellProductServiceFragment>() {
                @Override
                public void performTask(SellProductActivity activity, SellProductServiceFragment serviceFragment) {
                    // Validation has already required a parsable price, so the 0 fallback is
                    // reached only if the field changed between validation and this task.
                    double priceValue = 0;
                    try {
                        priceValue = Double.parseDouble(ViewUtil.extractEditTextValue(mPriceText));
                    } catch (NumberFormatException e) {
                        // shouldn't happen
                    }
                    String name = ViewUtil.extractEditTextValue(mNameText);
                    String description = ViewUtil.extractEditTextValue(mDescriptionText);
                    serviceFragment.submitProduct(
                            activity.getProduct() != null ? activity.getProduct().getProductId() : null,
                            mImages, name, priceValue, mLocation, mTag,
                            description);
                }
            });
        }
    }

    private boolean validateOnePage() {
        return validateOnePage(false);
    }

    /**
     * Short-circuits in page order, so at most one error dialog appears: a missing image is
     * reported before a bad price.
     */
    private boolean validateOnePage(boolean silent) {
        return validatePageOne(silent) &&
                validatePageTwo(silent) &&
                validatePageThree();
    }


    /**
     * One-page submit. Reached from the Done button, the Done action item, the description
     * keyboard action and the back-press list choice. It builds the same submitProduct call as
     * submitPageThree after running all three validations.
     */
    private void submitOnePage() {
        KeyboardUtil.hideKeyboard(this);
        if (validateOnePage()) {
            withServiceFragment(new ServiceTask<SellProductActivity, SellProductServiceFragment>() {
                @Override
                public void performTask(SellProductActivity activity, SellProductServiceFragment serviceFragment) {
                    double priceValue = 0;
                    try {
                        priceValue = Double.parseDouble(ViewUtil.extractEditTextValue(mPriceText));
                    } catch (NumberFormatException e) {
                        // shouldn't happen
                    }
                    String name = ViewUtil.extractEditTextValue(mNameText);
                    String description = ViewUtil.extractEditTextValue(mDescriptionText);
                    serviceFragment.submitProduct(
                            activity.getProduct() != null ? activity.getProduct().getProductId() : null,
                            mImages, name, priceValue, mLocation, mTag,
                            description);
                }
            });
        }
    }

    /**
     * Reveals the optional description and category fields and hides the link, which nothing shows
     * again.
     */
    private void addDescription() {
        mAddDescriptionText.setVisibility(View.GONE);
        mDescriptionTitle.setVisibility(View.VISIBLE);
        mDescriptionText.setVisibility(View.VISIBLE);
        mTagTitle.setVisibility(View.VISIBLE);
        mTagText.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the experiment bucket on every call; true selects the one-page layout and behavior
     * everywhere in this class.
     */
    private boolean isOneStep() {
        return ExperimentDataCenter.getInstance().isShowBucket("mobile_local_sell_one_step");
    }

    /**
     * Submits on the Done item id and returns false for every id, including Done.
     */
    @Override
    public boolean handleActionBarItemSelected(int actionBarItemId) {
        if (actionBarItemId == ACTION_ID_DONE) {
            submitOnePage();
        }
        return false;
    }

    /**
     * Stores the best match from the location lookup and updates the label.
     */
    @Override
    public void onLocationLoaded(WishLocation bestLocationMatch) {
        setLocation(bestLocationMatch);
    }

    /**
     * On failure the lookup supplies a default location, which is stored the same way.
     */
    @Override
    public void onLocationLoadFailed(WishLocation defaultLocation) {
        setLocation(defaultLocation);
    }

    @Override
    public boolean isLocationRequestCancelled() {
        // A location is already set, so the request is no longer needed.
        return mLocation != null;
    }
}
