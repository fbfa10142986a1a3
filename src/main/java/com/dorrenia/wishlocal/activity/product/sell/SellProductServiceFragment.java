/*
 * Coordinates the non-UI work of the sell-product screen: it starts the tag, location and image
 * pickers, uploads chosen images and submits the listing, then hands results to the
 * SellProductFragment registered under FRAGMENT_TAG_MAIN_CONTENT. Each picker method registers a
 * result callback with the host activity to get a request code, then starts the picker with that
 * code so its reply reaches the callback. Network work goes through three standalone services that
 * are created in initializeServices and cancelled together in cancelAllRequests. In the chooser
 * and submit flows a loading dialog is shown before the work starts and hidden on success or
 * failure. mUploadingImageUri is the only state that persists between calls.
 */
package com.dorrenia.wishlocal.activity.product.sell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.activity.picker.StringListPickerActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishTag;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.ParseImageChooserIntentService;
import com.dorrenia.wishlocal.api.service.standalone.SubmitProductService;
import com.dorrenia.wishlocal.api.service.standalone.UploadImageService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.BitmapUtil;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

/**
 * Typed to SellProductActivity so that each withActivity task receives that activity directly and
 * can call its screen-specific methods such as finishForSuccess.
 */
public class SellProductServiceFragment extends ServiceFragment<SellProductActivity> {
    /**
     * The three services are created in initializeServices rather than at construction, and
     * cancelAllRequests calls into each one, so that method relies on initializeServices having
     * run first.
     */
    private SubmitProductService mSubmitProductService;
    private UploadImageService mUploadImageService;
    private ParseImageChooserIntentService mParseImageChooserIntentService;

    /**
     * True from the start of uploadImageUri until the UI task reporting its outcome runs; callers
     * read it through isUploadingImageUri.
     */
    private boolean mUploadingImageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment instance starts with no URI upload in progress.
        mUploadingImageUri = false;
    }

    @Override
    protected void initializeServices() {
        // The base class sets up its own services before this fragment adds its three.
        super.initializeServices();
        mSubmitProductService = new SubmitProductService();
        mUploadImageService = new UploadImageService();
        mParseImageChooserIntentService = new ParseImageChooserIntentService();
    }

    @Override
    protected void cancelAllRequests() {
        // The base requests are cancelled first, then pending submit, upload and parse requests on
        // the three services.
        super.cancelAllRequests();
        mSubmitProductService.cancelAllRequests();
        mUploadImageService.cancelAllRequests();
        mParseImageChooserIntentService.cancelAllRequests();
    }

    /**
     * Lets the user pick one top-level tag. The tag names are sent to StringListPickerActivity,
     * and the index it returns is mapped back into the same tags list captured here, so the names
     * must stay in the list's order.
     */
    public void selectTag() {
        withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(SellProductActivity baseActivity) {
                // Held final so the result callback indexes this same list reference whose names
                // were shown in the picker.
                final ArrayList<WishTag> tags = ConfigDataCenter.getInstance().getTopLevelTags();
                ArrayList<String> tagNames = new ArrayList<>();
                for (WishTag tag : tags) {
                    tagNames.add(tag.getName());
                }

                Intent pickerIntent = new Intent();
                pickerIntent.setClass(baseActivity, StringListPickerActivity.class);
                pickerIntent.putStringArrayListExtra(StringListPickerActivity.EXTRA_OPTIONS, tagNames);

                // The returned code is the one passed to startActivityForResult below, which ties
                // the picker's reply to this callback.
                int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            // If the result lacks EXTRA_SELECTED_INDEX, the default of 0 picks the
                            // first tag. Cancel and any other non-OK code leave the current tag
                            // unchanged.
                            final WishTag tag = tags.get(data.getIntExtra(StringListPickerActivity.EXTRA_SELECTED_INDEX, 0));

                            // The tag is not stored here; it is applied to the UI fragment found
                            // under FRAGMENT_TAG_MAIN_CONTENT.
                            withUiFragment(new BaseFragment.UiTask<BaseActivity, SellProductFragment>() {
                                @Override
                                public void performTask(BaseActivity baseActivity, SellProductFragment uiFragment) {
                                    uiFragment.setTag(tag);
                                }
                            }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                        }
                    }
                });

                baseActivity.startActivityForResult(pickerIntent, requestCode);
            }
        });
    }

    /**
     * Starts LocationPickerActivity and branches on its result code: cancel does nothing,
     * RESULT_MAP_ERROR shows an error dialog, RESULT_OK passes the chosen location to the UI
     * fragment, and any other code is ignored.
     */
    public void selectLocation() {
        withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(SellProductActivity baseActivity) {
                Intent locationPickerIntent = new Intent();
                locationPickerIntent.setClass(baseActivity, LocationPickerActivity.class);

                int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {

                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            return;
                        } else if (resultCode == LocationPickerActivity.RESULT_MAP_ERROR) {
                            // The location picker could not start the location service
                            withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                                @Override
                                public void performTask(SellProductActivity baseActivity) {
                                    String errorMessage = baseActivity.getString(R.string.problem_starting_location_service);
                                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                                }
                            });
                        } else if (resultCode == Activity.RESULT_OK) {
                            // IntentUtil reads the parcelable stored under EXTRA_LOCATION; the
                            // cast assumes the picker put a WishLocation there.
                            final WishLocation location = (WishLocation) IntentUtil.getParcelableExtra(data, LocationPickerActivity.EXTRA_LOCATION);
                            withUiFragment(new BaseFragment.UiTask<BaseActivity, SellProductFragment>() {
                                @Override
                                public void performTask(BaseActivity baseActivity, SellProductFragment uiFragment) {
                                    // Hides the loading dialog before setting the location,
                                    // although this method does not show one itself.
                                    baseActivity.hideLoadingDialog();
                                    uiFragment.setLocation(location);
                                }
                            }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                        }
                    }
                });
                baseActivity.startActivityForResult(locationPickerIntent, requestCode);
            }
        });
    }

    /**
     * Lets the user pick an image. On RESULT_OK the loading dialog appears,
     * ParseImageChooserIntentService turns the chooser reply into a Bitmap, and the private
     * uploadImage overload uploads it and hides the dialog when done. Cancel does nothing; any
     * other result code shows the opening-image error.
     */
    public void uploadImage() {
        withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(SellProductActivity baseActivity) {
                // Held final because the parse service is given both this chooser intent and the
                // returned data to work out the picked image.
                final Intent imageChooserIntent = IntentUtil.getImageChooserIntent();

                int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            return;
                        } else if (resultCode == Activity.RESULT_OK) {
                            // Start loading dialog for parsing and upload
                            withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                                @Override
                                public void performTask(SellProductActivity baseActivity) {
                                    baseActivity.showLoadingDialog();
                                }
                            });

                            mParseImageChooserIntentService.requestService(imageChooserIntent, data, new ParseImageChooserIntentService.SuccessCallback() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    uploadImage(bitmap);
                                }
                            }, new ApiService.DefaultFailureCallback() {
                                @Override
                                public void onFailure(String message) {
                                    // A parse failure hides the loading dialog and shows a fixed
                                    // problem_opening_selected_image text; the service's own
                                    // failure message is not displayed.
                                    withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                                        @Override
                                        public void performTask(SellProductActivity baseActivity) {
                                            baseActivity.hideLoadingDialog();
                                            String errorMessage = baseActivity.getString(R.string.problem_opening_selected_image);
                                            baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                                        }
                                    });
                                }
                            });
                        } else {
                            // The loading dialog is only shown on RESULT_OK, so for unexpected
                            // result codes only the error dialog is started.
                            withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                                @Override
                                public void performTask(SellProductActivity baseActivity) {
                                    String errorMessage = baseActivity.getString(R.string.problem_opening_selected_image);
                                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                                }
                            });
                        }
                    }
                });

                baseActivity.startActivityForResult(imageChooserIntent, requestCode);
            }
        });
    }

    /**
     * Uploads an already decoded bitmap. On success only the image URL, not the name, is passed to
     * the UI fragment's completeImageUpload; on failure the service's message is shown in an error
     * dialog. Both outcomes hide the loading dialog that the chooser flow showed.
     */
    private void uploadImage(final Bitmap image) {
        mUploadImageService.requestService(image, null, new UploadImageService.SuccessCallback() {
            @Override
            public void onSuccess(final String imageUrl, final String imageName) {
                withUiFragment(new BaseFragment.UiTask<SellProductActivity, SellProductFragment>() {
                    @Override
                    public void performTask(SellProductActivity baseActivity, SellProductFragment uiFragment) {
                        baseActivity.hideLoadingDialog();
                        uiFragment.completeImageUpload(imageUrl);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String message) {
                withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(SellProductActivity baseActivity) {
                        baseActivity.hideLoadingDialog();
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(message));
                    }
                });
            }
        });
    }

    /**
     * Tells callers whether a uploadImageUri call is still waiting for its outcome to be reported.
     */
    public boolean isUploadingImageUri() {
        return mUploadingImageUri;
    }

    /**
     * Decodes the URI into a bitmap through BitmapUtil and uploads it, reporting to the UI
     * fragment through handleImageUriUploadSuccess or handleImageUriUploadFailed rather than
     * through dialogs, and without showing a loading dialog. Decoding happens on the calling
     * thread before any request is made.
     */
    public void uploadImageUri(final Uri uri) {
        mUploadingImageUri = true;

        final Bitmap image = BitmapUtil.openImageUri(uri);
        // A null bitmap means the URI could not be opened; no request is sent and the failure is
        // reported with a null message, leaving the wording to the UI fragment's handler.
        if (image == null) {
            withUiFragment(new BaseFragment.UiTask<SellProductActivity, SellProductFragment>() {
                @Override
                public void performTask(SellProductActivity baseActivity, SellProductFragment uiFragment) {
                    // The flag is cleared in the same UI task that notifies the fragment, so it
                    // stays true until the fragment has been told the outcome; the success and
                    // failure paths below do the same.
                    mUploadingImageUri = false;
                    uiFragment.handleImageUriUploadFailed(null);
                }
            }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
        } else {
            mUploadImageService.requestService(image, null, new UploadImageService.SuccessCallback() {
                @Override
                public void onSuccess(final String imageUrl, final String imageName) {
                    withUiFragment(new BaseFragment.UiTask<SellProductActivity, SellProductFragment>() {
                        @Override
                        public void performTask(SellProductActivity baseActivity, SellProductFragment uiFragment) {
                            mUploadingImageUri = false;
                            uiFragment.handleImageUriUploadSuccess(imageUrl);
                        }
                    }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                }
            }, new ApiService.DefaultFailureCallback() {
                @Override
                public void onFailure(final String message) {
                    withUiFragment(new BaseFragment.UiTask<SellProductActivity, SellProductFragment>() {
                        @Override
                        public void performTask(SellProductActivity baseActivity, SellProductFragment uiFragment) {
                            mUploadingImageUri = false;
                            // Unlike the null-bitmap case, an upload failure passes the service's
                            // message on to the fragment.
                            uiFragment.handleImageUriUploadFailed(message);
                        }
                    }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                }
            });
        }
    }

    /**
     * Sends a new or edited listing. A non-null productId marks an update, which here only changes
     * the success and fallback error texts; null means a first submission. Images become their
     * ORIGINAL-size URLs, the tag becomes its id, and the request goes through
     * SubmitProductService.
     */
    public void submitProduct(final String productId, final ArrayList<WishImage> images, final String name, final double price, final WishLocation location, final WishTag tag, final String description) {
        withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
            @Override
            public void performTask(SellProductActivity baseActivity) {
                baseActivity.showLoadingDialog();
            }
        });

        // A null tag is allowed and is sent as a null tag id.
        String tagId = null;
        if (tag != null) {
            tagId = tag.getTagId();
        }

        final ArrayList<String> imageUrls = new ArrayList<>();
        // images must not be null, since it is iterated here after the loading dialog is already
        // showing.
        for (WishImage image : images) {
            // For example, two images yield a list of two original-size URLs in the same order as
            // the images.
            imageUrls.add(image.getUrlString(WishImage.ImageSize.ORIGINAL));
        }

        // Logged on every submit attempt before the request is sent, whatever its outcome.
        WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_LOCAL_SELL_SUBMIT);

        mSubmitProductService.requestService(productId, name, description, imageUrls, tagId, price, location, new ApiService.DefaultSuccessCallback() {
            @Override
            public void onSuccess() {
                withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(SellProductActivity baseActivity) {
                        baseActivity.hideLoadingDialog();

                        String title;
                        String message;
                        // The same productId check decides between updated and submitted wording,
                        // e.g. a null id shows product_submitted with
                        // thanks_for_product_submitted.
                        if (productId != null) {
                            title = baseActivity.getString(R.string.product_updated);
                            message = baseActivity.getString(R.string.thanks_for_product_updated);
                        } else {
                            title = baseActivity.getString(R.string.product_submitted);
                            message = baseActivity.getString(R.string.thanks_for_product_submitted);
                        }

                        PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createOkDialog(title, message);
                        // Both closing paths handled here, dismissing the prompt and choosing any
                        // of its buttons, end the activity through finishForSuccess, so the user
                        // leaves the screen once they acknowledge the success prompt.
                        baseActivity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
                            @Override
                            public void onCancel(PromptDialogFragment promptDialog) {
                                withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                                    @Override
                                    public void performTask(SellProductActivity baseActivity) {
                                        baseActivity.finishForSuccess();
                                    }
                                });
                            }

                            @Override
                            public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                                withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                                    @Override
                                    public void performTask(SellProductActivity baseActivity) {
                                        baseActivity.finishForSuccess();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String message) {
                withActivity(new BaseFragment.ActivityTask<SellProductActivity>() {
                    @Override
                    public void performTask(SellProductActivity baseActivity) {
                        String defaultError;
                        if (productId != null) {
                            defaultError = baseActivity.getString(R.string.error_updating_product);
                        } else {
                            defaultError = baseActivity.getString(R.string.error_submitting_product);
                        }

                        // A server-supplied message takes precedence; the default text is used
                        // only when message is null, so an update failing with no message shows
                        // error_updating_product.
                        String dialogMessage = message != null ? message : defaultError;
                        baseActivity.hideLoadingDialog();
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }
}
