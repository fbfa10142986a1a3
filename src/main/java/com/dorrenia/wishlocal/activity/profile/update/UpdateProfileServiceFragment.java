/*
 * Drives the server work of the profile edit screen and the screens it opens for results. The
 * three services are built in initializeServices and cancelled together in cancelAllRequests, and
 * every UI step goes through withActivity or withUiFragment instead of a stored reference to the
 * screen. For the image and location pickers, a callback is registered with addResultCodeCallback
 * first, and the request code it returns is passed to startActivityForResult, so the result
 * reaches that callback. The image path chains the chooser result, parsing and upload, while the
 * location result goes straight into the form.
 */
package com.dorrenia.wishlocal.activity.profile.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.ParseImageChooserIntentService;
import com.dorrenia.wishlocal.api.service.standalone.UpdateProfileService;
import com.dorrenia.wishlocal.api.service.standalone.UploadProfileImageService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.IntentUtil;

/**
 * Runs the requests of UpdateProfileActivity: the profile update, the profile image (chooser,
 * parsing, upload) and the location picker.
 */
public class UpdateProfileServiceFragment extends ServiceFragment<UpdateProfileActivity> {
	/**
	 * These fields are built in initializeServices and are null until then, so cancelAllRequests
	 * depends on that call having run first.
	 */
	private UpdateProfileService mUpdateProfileService;
	private UploadProfileImageService mUploadProfileImageService;
	private ParseImageChooserIntentService mParseImageChooserIntentService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeServices() {
		super.initializeServices();

		mUpdateProfileService = new UpdateProfileService();
		mUploadProfileImageService = new UploadProfileImageService();
		mParseImageChooserIntentService = new ParseImageChooserIntentService();
	}

	@Override
	protected void cancelAllRequests() {
		super.cancelAllRequests();

		mUpdateProfileService.cancelAllRequests();
		mUploadProfileImageService.cancelAllRequests();
		mParseImageChooserIntentService.cancelAllRequests();
	}

	/**
	 * On success the screen completes; on failure it stays open with the error shown.
	 */
	public void updateProfile(String firstName, String lastName, String gender, WishLocation location) {
		withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
			@Override
			public void performTask(UpdateProfileActivity baseActivity) {
				// Shown before the request starts, and both callbacks below hide it again.
				baseActivity.showLoadingDialog();
			}
		});

		mUpdateProfileService.requestService(firstName, lastName, gender, location, new UpdateProfileService.SuccessCallback() {
			@Override
			public void onSuccess(WishUser user) {
				withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
					@Override
					public void performTask(UpdateProfileActivity baseActivity) {
						baseActivity.hideLoadingDialog();
						// handleCompletion(true) sets RESULT_OK before finishing, so the caller
						// learns that the profile changed.
						baseActivity.handleCompletion(true);
					}
				});
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(final String errorMessage) {
				withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
					@Override
					public void performTask(UpdateProfileActivity baseActivity) {
						// The server's message is preferred, and a null message falls back to the
						// generic update error string.
						String dialogMessage = (errorMessage != null) ? errorMessage : baseActivity.getString(R.string.error_updating_profile);
						baseActivity.hideLoadingDialog();
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
					}
				});
			}
		});
	}

	/**
	 * Chooser, then parsing of the picked image, then upload; the loading dialog shows from a
	 * picked image until the upload ends. A cancelled chooser does nothing.
	 */
	public void changeProfileImage() {
		withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
			@Override
			public void performTask(UpdateProfileActivity baseActivity) {
				// Kept final because the result callback passes this same intent, with the
				// returned data, to the parser.
				final Intent imageChooserIntent = IntentUtil.getImageChooserIntent();

				// The callback is registered before the chooser starts, and the request code it
				// returns is the one startActivityForResult uses, which ties the result to this
				// callback.
				int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
					@Override
					public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
						// There are three outcomes: a cancel returns quietly, OK parses the picked
						// image, and any other result code shows the image error without hiding a
						// dialog, since none is shown yet.
						if (resultCode == Activity.RESULT_CANCELED) {
							return;
						} else if (resultCode == Activity.RESULT_OK) {
							withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
								@Override
								public void performTask(UpdateProfileActivity baseActivity) {
									// From here the dialog stays up through parsing and upload,
									// and the parse failure, upload success and upload failure
									// paths each hide it.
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
									// Passes true because the loading dialog is showing at this
									// point.
									showImageError(true);
								}
							});
						} else {
							showImageError(false);
						}
					}
				});
				baseActivity.startActivityForResult(imageChooserIntent, requestCode);
			}
		});
	}

	/**
	 * hideLoadingDialog is true only after a picked image has raised the loading dialog, and an
	 * unexpected chooser result passes false.
	 */
	private void showImageError(final boolean hideLoadingDialog) {
		withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
			@Override
			public void performTask(UpdateProfileActivity baseActivity) {
				if (hideLoadingDialog) {
					baseActivity.hideLoadingDialog();
				}
				baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.problem_opening_selected_image)));
			}
		});
	}

	/**
	 * Runs only after a successful parse, and either outcome ends the loading dialog that the
	 * image path started.
	 */
	private void uploadProfileImage(Bitmap bitmap) {
		mUploadProfileImageService.requestService(bitmap, new UploadProfileImageService.SuccessCallback() {
			@Override
			public void onSuccess(final WishUser user) {
				withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
					@Override
					public void performTask(UpdateProfileActivity baseActivity) {
						baseActivity.hideLoadingDialog();
						// The profile has changed even if the form is left without saving.
						baseActivity.setResult(Activity.RESULT_OK);
					}
				});
				// The new picture goes to the form fragment found by the main-content tag.
				withUiFragment(new BaseFragment.UiTask<BaseActivity, UpdateProfileFragment>() {
					@Override
					public void performTask(BaseActivity baseActivity, UpdateProfileFragment uiFragment) {
						uiFragment.updateUserImage(user);
					}
				}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(final String errorMessage) {
				withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
					@Override
					public void performTask(UpdateProfileActivity baseActivity) {
						// Uses the same fallback string as updateProfile when the server sends no
						// message.
						String dialogMessage = (errorMessage != null) ? errorMessage : baseActivity.getString(R.string.error_updating_profile);
						baseActivity.hideLoadingDialog();
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
					}
				});
			}
		});
	}

	/**
	 * Opens the location picker; the picked location goes to the form. A picker that could not
	 * start the location service shows an error.
	 */
	public void selectLocation() {
		withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
			@Override
			public void performTask(UpdateProfileActivity baseActivity) {
				Intent locationPickerIntent = new Intent();
				locationPickerIntent.setClass(baseActivity, LocationPickerActivity.class);

				// Follows the same register-then-start pattern as the image chooser, so the
				// location result returns to this callback.
				int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
					@Override
					public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
						// Only OK and RESULT_MAP_ERROR act, and any other result, such as a
						// cancelled picker, leaves the form as it was.
						if (resultCode == Activity.RESULT_OK) {
							// The picked location arrives in EXTRA_LOCATION and is cast to
							// WishLocation; it is read here, outside the UI task, and captured as
							// final for it.
							final WishLocation location = (WishLocation) IntentUtil.getParcelableExtra(data, LocationPickerActivity.EXTRA_LOCATION);
							withUiFragment(new BaseFragment.UiTask<BaseActivity, UpdateProfileFragment>() {
								@Override
								public void performTask(BaseActivity baseActivity, UpdateProfileFragment uiFragment) {
									uiFragment.setSelectedLocation(location);
								}
							}, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
						} else if (resultCode == LocationPickerActivity.RESULT_MAP_ERROR) {
							withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
								@Override
								public void performTask(UpdateProfileActivity baseActivity) {
									baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.problem_starting_location_service)));
								}
							});
						}
					}
				});
				baseActivity.startActivityForResult(locationPickerIntent, requestCode);
			}
		});
	}
}
