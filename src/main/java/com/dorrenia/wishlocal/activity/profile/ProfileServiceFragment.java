/*
 * Owns the profile screen's network services and routes their results to ProfileActivity or to the
 * ProfileFragment found under the main-content tag. initializeServices creates one instance of
 * each service, and cancelAllRequests cancels them all. Changing the profile image chains three
 * steps: pick an image with a chooser activity, parse the returned intent into a Bitmap, then
 * upload it. A loading dialog is shown from the start of parsing until the upload succeeds or
 * either step fails. The profile, pages of products for sale and sell-advertising info each load
 * separately and report success or failure to the UI fragment.
 */
package com.dorrenia.wishlocal.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishSellAdvertisingInfo;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetProfileService;
import com.dorrenia.wishlocal.api.service.standalone.GetSellAdvertisingService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserProductsSellingService;
import com.dorrenia.wishlocal.api.service.standalone.ParseImageChooserIntentService;
import com.dorrenia.wishlocal.api.service.standalone.UploadProfileImageService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class ProfileServiceFragment extends ServiceFragment<ProfileActivity> {
    /**
     * Number of products asked for in each loadSellingProducts request.
     */
    public static final int PAGE_SIZE = 24;
    
    private UploadProfileImageService mUploadProfileImageService;
    private GetProfileService mGetProfileService;
    private GetUserProductsSellingService mGetUserProductsSellingService;
    private ParseImageChooserIntentService mParseImageChooserIntentService;
    private GetSellAdvertisingService mGetSellAdvertisingService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * cancelAllRequests dereferences every service created here, so it depends on this having run
     * first.
     */
    @Override
    protected void initializeServices() {
        super.initializeServices();
        
        mUploadProfileImageService = new UploadProfileImageService();
        mGetProfileService = new GetProfileService();
        mGetUserProductsSellingService = new GetUserProductsSellingService();
        mParseImageChooserIntentService = new ParseImageChooserIntentService();
        mGetSellAdvertisingService = new GetSellAdvertisingService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();
        
        mUploadProfileImageService.cancelAllRequests();
        mGetProfileService.cancelAllRequests();
        mGetUserProductsSellingService.cancelAllRequests();
        mParseImageChooserIntentService.cancelAllRequests();
        mGetSellAdvertisingService.cancelAllRequests();
    }
    
    /**
     * Registers a result callback with the activity to get a request code, then starts the chooser
     * with that code so the chosen image's result reaches the callback.
     */
    public void changeProfileImage() {
        withActivity(new BaseFragment.ActivityTask<ProfileActivity>() {
            @Override
            public void performTask(ProfileActivity baseActivity) {
                // Final because the result callback passes this same intent, together with the
                // returned data, to the parse service.
                final Intent imageChooserIntent = IntentUtil.getImageChooserIntent();
                
                BaseActivity.ActivityResultCallback activityResultCallback = new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity baseActivity, int requestCode,
                            int resultCode, Intent data) {
                        
                        // A cancelled pick needs no cleanup, because the loading dialog has not
                        // been shown yet on this path.
                        if (resultCode == Activity.RESULT_CANCELED) {
                            // the user canceled the image picking, don't do anything
                        } else if (resultCode == Activity.RESULT_OK) {
                            withActivity(new BaseFragment.ActivityTask<ProfileActivity>() {
                                @Override
                                public void performTask(ProfileActivity baseActivity) {
                                    // Shown before parsing starts. It is hidden by the parse
                                    // failure handler or by either upload callback in
                                    // uploadProfileImage.
                                    baseActivity.showLoadingDialog();
                                }
                            });
                            
                            mParseImageChooserIntentService.requestService(imageChooserIntent, data, new ParseImageChooserIntentService.SuccessCallback() {
                                        @Override
                                        public void onSuccess(Bitmap selectedImage) {
                                            uploadProfileImage(selectedImage);
                                        }
                                    }, new ApiService.DefaultFailureCallback() {
                                        @Override
                                        public void onFailure(String errorMessage) {
                                            withActivity(new BaseFragment.ActivityTask<ProfileActivity>() {
                                                @Override
                                                public void performTask(ProfileActivity baseActivity) {
                                                    baseActivity.hideLoadingDialog();
                                                    String errorMessage = baseActivity.getString(R.string.problem_opening_selected_image);
                                                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                                                }
                                            });
                                        }
                                    });
                        } else {
                            // Any result code other than OK or CANCELED shows the error without
                            // hiding a dialog, because none was shown on this path.
                            withActivity(new BaseFragment.ActivityTask<ProfileActivity>() {
                                @Override
                                public void performTask(ProfileActivity baseActivity) {
                                    String errorMessage = baseActivity.getString(R.string.problem_opening_selected_image);
                                    baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                                }
                            });
                        }
                    }
                };
                
                // The callback is registered before the activity starts, so the request code
                // exists when the result comes back.
                int code = baseActivity.addResultCodeCallback(activityResultCallback);
                baseActivity.startActivityForResult(imageChooserIntent, code);
            }
        });
    }
    
    /**
     * Called only from a successful parse. Both outcomes hide the loading dialog that
     * changeProfileImage showed.
     */
    private void uploadProfileImage(Bitmap bitmap) {
        mUploadProfileImageService.requestService(bitmap,
                new UploadProfileImageService.SuccessCallback() {
                    @Override
                    public void onSuccess(final WishUser user) {
                        // The new image reaches the header through the ProfileFragment held under
                        // the main-content tag.
                        withUiFragment(new BaseFragment.UiTask<BaseActivity, ProfileFragment>() {
                            @Override
                            public void performTask(BaseActivity baseActivity,
                                    ProfileFragment uiFragment) {
                                baseActivity.hideLoadingDialog();
                                uiFragment.updateUserImage(user);
                            }
                            
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                }, new ApiService.DefaultFailureCallback() {
                    @Override
                    public void onFailure(final String errorMessage) {
                        withActivity(new BaseFragment.ActivityTask<ProfileActivity>() {
                            @Override
                            public void performTask(ProfileActivity baseActivity) {
                                baseActivity.hideLoadingDialog();
                                // Upload failures show the message the service returned, while
                                // parse failures use the fixed problem_opening_selected_image
                                // string.
                                baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                            }
                        });
                    }
                });
    }
    
    /**
     * Lets the caller avoid starting a second page request while one is still pending.
     */
    public boolean isSellingProductsLoadingPending() {
        return mGetUserProductsSellingService.isPending();
    }
    
    /**
     * The offset comes from the caller, such as 0 for the first page. That first request asks for
     * 24 products, and success hands the products, the next offset and the no-more-items flag to
     * the fragment for the following call.
     */
    public void loadSellingProducts(String userId, int offset) {
        mGetUserProductsSellingService.requestService(userId, offset, PAGE_SIZE,
                new GetUserProductsSellingService.SuccessCallback() {
                    @Override
                    public void onSuccess(final ArrayList<WishProduct> products, final int nextOffset, final boolean noMoreItems) {
                        withUiFragment(new BaseFragment.UiTask<BaseActivity, ProfileFragment>() {
                            @Override
                            public void performTask(BaseActivity baseActivity,
                                    ProfileFragment uiFragment) {
                                uiFragment.handleSellingProductsLoadingSuccess(products, nextOffset, noMoreItems);
                            }
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                }, new ApiService.DefaultFailureCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        withUiFragment(new BaseFragment.UiTask<BaseActivity, ProfileFragment>() {
                            @Override
                            public void performTask(BaseActivity baseActivity,
                                    ProfileFragment uiFragment) {
                                uiFragment.handleSellingProductsLoadingErrored();
                            }
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                });
    }
    
    public void loadProfile(String userId) {
        // Drops any product-page request still pending, so its result does not reach the fragment
        // alongside the newly requested profile.
        mGetUserProductsSellingService.cancelAllRequests();
        mGetProfileService.requestService(userId, new GetProfileService.SuccessCallback() {
            @Override
            public void onSuccess(final WishUser user) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, ProfileFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity,
                            ProfileFragment uiFragment) {
                        uiFragment.handleLoadingSuccess(user);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultCodeFailureCallback() {
            @Override
            public void onFailure(final String errorMessage, final int errorCode) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, ProfileFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity,
                            ProfileFragment uiFragment) {
                        // An error dialog is shown for every failure before the fragment is told.
                        baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                        // Only ERROR_CODE_USER_DELETED passes true to handleLoadingErrored. Every other
                        // code passes false.
                        uiFragment.handleLoadingErrored(errorCode == GetProfileService.ERROR_CODE_USER_DELETED);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    public void loadSellAdvertisingInfo() {
        // Cancels an earlier advert request so only the result of this latest one is delivered.
        mGetSellAdvertisingService.cancelAllRequests();
        mGetSellAdvertisingService.requestService(new GetSellAdvertisingService.SuccessCallback() {
            @Override
            public void onSuccess(final WishSellAdvertisingInfo sellAdvInfo) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, ProfileFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, ProfileFragment uiFragment) {
                        uiFragment.updateSellAdvertisingInfo(sellAdvInfo);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            // Failures are ignored: updateSellAdvertisingInfo is not called, so the header's
            // advert views keep their current state.
            @Override
            public void onFailure(String errorMessage) {
                // do Nothing
            }
        });
    }
}
