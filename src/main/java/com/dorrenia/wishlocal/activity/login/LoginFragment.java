/*
 * Drives the login screen. It wires a four-page ViewPager with a circle indicator, sign-in and
 * create-account buttons, and a long-press on sign-in that opens developer settings. From
 * preferences it reads the last logged-in user's image, name and deleted flag. If all of them
 * allow it and the user has not chosen to change account, a relogin area with that user's picture
 * and name is shown; otherwise the main area is shown. mUserChanged is written in
 * onSaveInstanceState and read back in initialize, so after recreation a switch of user keeps the
 * relogin area hidden.
 */
package com.dorrenia.wishlocal.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.developer.DeveloperSettingsActivity;
import com.dorrenia.wishlocal.activity.login.createaccount.CreateAccountActivity;
import com.dorrenia.wishlocal.activity.login.signin.SignInActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.DisplayUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;
import com.dorrenia.wishlocal.util.TabletUtil;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONObject;

public class LoginFragment extends UiFragment<LoginActivity> {
    /**
     * The key under which mUserChanged is stored in the instance-state bundle.
     */
    private static final String SAVED_STATE_USER_CHANGED = "SavedStateUserChanged";

    private LoginAdapter mAdapter;
    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;
    
    /**
     * Assigned only when the relogin area is shown, so restoreImages and releaseImages must check
     * it for null.
     */
    private NetworkImageView mReloginUserImage;
    private FrameLayout mMainArea;
    private LinearLayout mReloginArea;
    
    /**
     * Becomes true once "change user" is tapped and survives recreation through the saved-state
     * bundle.
     */
    private boolean mUserChanged;
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.login_fragment;
    }

    @Override
    public void restoreImages() {
        if (mReloginUserImage != null) {
        	mReloginUserImage.restoreImages();
        }
    }
    
	@Override
	public void releaseImages() {
		if (mReloginUserImage != null) {
        	mReloginUserImage.releaseImages();
        }
	}

    @Override
    protected void initialize() {
        // Set up ViewPager
        mAdapter = new LoginAdapter(getBaseActivity(), this);
        mViewPager = (ViewPager) findViewById(R.id.login_fragment_view_pager);
        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator = (CirclePageIndicator) findViewById(R.id.login_fragment_view_pager_indicator);
        mViewPagerIndicator.setViewPager(mViewPager);
        
        View reloginIcon = findViewById(R.id.login_fragment_relogin_icon);
        // On a phone in landscape the relogin icon is hidden; a tablet keeps it in both
        // orientations.
        if (DisplayUtil.isLandscape() && !TabletUtil.isTablet()) {
        	reloginIcon.setVisibility(View.GONE);
        }

        TextView signInButton = (TextView) findViewById(R.id.login_fragment_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSignIn();
            }
        });
        // Returning true consumes the long press, so the normal click does not also start sign-in.
        signInButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleShowDeveloperSettings();
                return true;
            }
        });
        
        TextView createAccountButton = (TextView) findViewById(R.id.login_fragment_create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCreateAccount();
            }
        });

        // Retrieve the previous logged in user if they exist
        String userName = null;
        WishImage userImage = null;
        boolean userDeleted = false;
        
        JSONObject userImageJson = PreferenceUtil.getInsecureJSONObject("LoggedInUserImage");
        if (userImageJson != null) {
        	// A stored image that fails to parse, with any Throwable, is dropped instead of
        	// breaking setup, and the screen then falls back to the main area.
        	try {
        		userImage = new WishImage(userImageJson);
        	} catch (Throwable t) {
        		userImage = null;
        	}
        }
        
        userName = PreferenceUtil.getString("LoggedInUserName");
        // A missing deleted flag counts as not deleted.
        userDeleted = PreferenceUtil.getBoolean("LoggedInUserDeleted", false);

        // Show the previous logged in user relogin area if they exist
        mMainArea = (FrameLayout) findViewById(R.id.login_fragment_main_area);
        mReloginArea = (LinearLayout) findViewById(R.id.login_fragment_relogin_area);
        
        // On first creation there is no saved state, so mUserChanged keeps its default of false.
        if (getSavedInstanceState() != null) {
        	mUserChanged = getSavedInstanceState().getBoolean(SAVED_STATE_USER_CHANGED, false);
        }
        
        // All four conditions must hold. For example, a stored name with an image that could not
        // be parsed shows the main area instead.
        if (userImage != null && userName != null && !userDeleted && !mUserChanged) {
        	mReloginArea.setVisibility(View.VISIBLE);
            mReloginUserImage = (NetworkImageView) findViewById(R.id.login_fragment_relogin_user_image);
            
            // An 80 by 80 circle in the placeholder colour is set as the image's placeholder, to
            // match the circle crop applied to the user image.
            mReloginUserImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background),
                    80, 80));
            mReloginUserImage.setCircleCrop(true);
            mReloginUserImage.setImage(userImage);
            
            TextView reloginUserName = (TextView) findViewById(R.id.login_fragment_relogin_user_name);
            reloginUserName.setText(userName);
            
            TextView reloginButton = (TextView) findViewById(R.id.login_fragment_relogin_button);
            reloginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Checked in the order Google, Facebook, email; if none of them holds, the tap
                	// does nothing.
                	if (AuthenticationService.isUsingGoogleLogin()) {
	                    withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ServiceFragment>() {
	                        @Override
	                        public void performTask(BaseActivity baseActivity, ServiceFragment serviceFragment) {
	                            serviceFragment.login(AuthenticationService.LoginMode.GOOGLE);
	                        }
	                    });
                	} else if (AuthenticationService.isUsingFacebookLogin()) {
	                    withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ServiceFragment>() {
	                        @Override
	                        public void performTask(BaseActivity baseActivity, ServiceFragment serviceFragment) {
	                            serviceFragment.login(AuthenticationService.LoginMode.FACEBOOK);
	                        }
	                    });
                	} else if (AuthenticationService.isUsingEmailLogin()) {
                		withActivity(new BaseFragment.ActivityTask<LoginActivity>() {
							@Override
							public void performTask(LoginActivity baseActivity) {
								Intent intent = new Intent();
		                        intent.setClass(baseActivity, SignInActivity.class);
		                        // Unlike handleSignIn, this passes EXTRA_EMAIL_ONLY as true to the
		                        // sign-in screen.
		                        intent.putExtra(SignInActivity.EXTRA_EMAIL_ONLY, true);
		                        baseActivity.startActivity(intent);
							}
						});
                	}
                }
            });
            
            TextView changeUserButton = (TextView) findViewById(R.id.login_fragment_change_user_button);
            changeUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The flag is set along with the swap so that a later onSaveInstanceState
                	// keeps the main area after recreation.
                	mUserChanged = true;
                	mMainArea.setVisibility(View.VISIBLE);
                	mReloginArea.setVisibility(View.GONE);
                }
            });
        } else {
        	// Show the default login area
        	mMainArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the email-login analytics event, then starts SignInActivity with no extras.
     */
    private void handleSignIn() {
    	WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_SPLASH_EMAIL_LOGIN);
        withActivity(new BaseFragment.ActivityTask<LoginActivity>() {
            @Override
            public void performTask(LoginActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, SignInActivity.class);
                baseActivity.startActivity(intent);
            }
        });
    }

    /**
     * Public because LoginAdapter's page taps call it as well as the create-account button.
     */
    public void handleCreateAccount() {
    	WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_SPLASH_EMAIL_SIGN_UP);
        withActivity(new BaseFragment.ActivityTask<LoginActivity>() {
            @Override
            public void performTask(LoginActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, CreateAccountActivity.class);
                baseActivity.startActivity(intent);
            }
        });
    }
    
    /**
     * Reached only through the long press on the sign-in button.
     */
    public void handleShowDeveloperSettings() {
        withActivity(new BaseFragment.ActivityTask<LoginActivity>() {
            @Override
            public void performTask(LoginActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, DeveloperSettingsActivity.class);
                baseActivity.startActivity(intent);
            }
        });
    }

	@Override
	protected boolean canReleaseImagesOnStop() {
		return false;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Stored after the superclass has saved its own state, and read back in initialize.
    	outState.putBoolean(SAVED_STATE_USER_CHANGED, mUserChanged);
    }
}
