package com.dorrenia.wishlocal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.login.LoginActivity;
import com.dorrenia.wishlocal.activity.profile.update.UpdateProfileActivity;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.api.service.standalone.DeleteAccountService;
import com.dorrenia.wishlocal.api.service.standalone.GetPushRegistrationIdService;
import com.dorrenia.wishlocal.application.prompt.AutoPromptManager;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.PreferenceUtil;

/**
 * The headless fragment of a screen that runs its requests. It is kept across configuration
 * changes, so a request started before a rotation reports to the new activity. Services are made
 * in initializeServices and cancelled in cancelAllRequests when the screen goes away. Every
 * screen has one; this base holds sign-in, sign-up, sign-out and deleting the account.
 */
public class ServiceFragment<A extends BaseActivity> extends BaseFragment<A> {
	private AuthenticationService mAuthenticationService;
	private DeleteAccountService mDeleteAccountService;
	private SparseArray<BaseActivity.ActivityResultCallback> mResultCodeCallbacks = new SparseArray<BaseActivity.ActivityResultCallback>();
	private int mNextRequestCode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		initialize();
	}

	@Override
	public void onDestroy() {
		cancelAllRequests();
		super.onDestroy();
	}

	@Override
	protected void initialize() {
		initializeServices();
	}

	@Override
	public void onAuthenticationVerifiedResume() {
	}

	protected void initializeServices() {
		mAuthenticationService = new AuthenticationService();
		mDeleteAccountService = new DeleteAccountService();
	}

	protected void cancelAllRequests() {
		mAuthenticationService.cancelAllRequests();
		mDeleteAccountService.cancelAllRequests();
	}

	/**
	 * Request codes run up to 0xffff, the largest a support activity accepts, and then start over.
	 */
	int addResultCodeCallback(BaseActivity.ActivityResultCallback callback) {
		int requestCode = mNextRequestCode;
		mNextRequestCode = (mNextRequestCode % 0xffff) + 1;
		mResultCodeCallbacks.put(requestCode, callback);
		return requestCode;
	}

	BaseActivity.ActivityResultCallback removeResultCodeCallback(int requestCode) {
		BaseActivity.ActivityResultCallback callback = mResultCodeCallbacks.get(requestCode);
		mResultCodeCallbacks.remove(requestCode);
		return callback;
	}

	/**
	 * Facebook or Google sign-in, through their managers.
	 */
	public void login(AuthenticationService.LoginMode loginMode) {
		login(loginMode, null, null);
	}

	public void login(String email, String password) {
		login(AuthenticationService.LoginMode.EMAIL, email, password);
	}

	private void login(AuthenticationService.LoginMode loginMode, String email, String password) {
		showLoadingDialog();
		final String previousUserName = PreferenceUtil.getString("LoggedInUserName");
		mAuthenticationService.requestService(loginMode, email, password, new AuthenticationService.SuccessCallback() {
			@Override
			public void onSuccess(WishUser user, boolean isNewUser) {
				handleSignedIn(isNewUser, previousUserName, false);
			}
		}, createSignInFailureCallback());
	}

	public void signUp(String firstName, String lastName, String email, String password) {
		showLoadingDialog();
		mAuthenticationService.requestSignUp(firstName, lastName, email, password, new AuthenticationService.SuccessCallback() {
			@Override
			public void onSuccess(WishUser user, boolean isNewUser) {
				// A new email account goes through the profile form (which it may skip) to the feed.
				handleSignedIn(isNewUser, null, isNewUser);
			}
		}, createSignInFailureCallback());
	}

	/**
	 * Signs out on the server and here, then shows the login screen as the only screen.
	 */
	public void logout() {
		// The screen's own requests would otherwise answer into it after its data is cleared.
		cancelAllRequests();
		showLoadingDialog();
		mAuthenticationService.logout(new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				withActivity(new ActivityTask<BaseActivity>() {
					@Override
					public void performTask(BaseActivity activity) {
						activity.hideLoadingDialog();
						startAsTaskRoot(activity, new Intent(activity, LoginActivity.class));
					}
				});
			}
		});
	}

	/**
	 * Deletes the account on the server, then signs out; the login screen then offers no relogin.
	 */
	public void deleteAccount() {
		showLoadingDialog();
		mDeleteAccountService.requestService(new ApiService.DefaultSuccessCallback() {
			@Override
			public void onSuccess() {
				PreferenceUtil.setBoolean("LoggedInUserDeleted", true);
				logout();
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(final String errorMessage) {
				withActivity(new ActivityTask<BaseActivity>() {
					@Override
					public void performTask(BaseActivity activity) {
						activity.hideLoadingDialog();
						activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
					}
				});
			}
		});
	}

	private void showLoadingDialog() {
		withActivity(new ActivityTask<BaseActivity>() {
			@Override
			public void performTask(BaseActivity activity) {
				activity.showLoadingDialog();
			}
		});
	}

	/**
	 * The same user signing in again keeps the prompt state; another user restarts it.
	 */
	private void handleSignedIn(boolean isNewUser, String previousUserName, final boolean showProfileForm) {
		if (isNewUser) {
			AutoPromptManager.getInstance().setupForNewUser();
		} else if (previousUserName != null && previousUserName.equals(PreferenceUtil.getString("LoggedInUserName"))) {
			AutoPromptManager.getInstance().setupForRelogin();
		} else {
			AutoPromptManager.getInstance().setupForExistingUser();
		}
		new GetPushRegistrationIdService().requestService(null, null);
		withActivity(new ActivityTask<BaseActivity>() {
			@Override
			public void performTask(BaseActivity activity) {
				activity.hideLoadingDialog();
				Intent intent = new Intent(activity, BrowseActivity.class);
				if (showProfileForm) {
					intent.setClass(activity, UpdateProfileActivity.class);
					intent.putExtra(UpdateProfileActivity.EXTRA_NEW_USER, true);
				}
				startAsTaskRoot(activity, intent);
			}
		});
	}

	private ApiService.DefaultFailureCallback createSignInFailureCallback() {
		return new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(final String errorMessage) {
				withActivity(new ActivityTask<BaseActivity>() {
					@Override
					public void performTask(BaseActivity activity) {
						activity.hideLoadingDialog();
						activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage != null
								? errorMessage : activity.getString(R.string.error_signing_in)));
					}
				});
			}
		};
	}

	private static void startAsTaskRoot(BaseActivity activity, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
