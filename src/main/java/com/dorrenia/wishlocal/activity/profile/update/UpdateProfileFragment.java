/*
 * Runs the profile-editing screen. It wires up the photo, the name fields, the location picker,
 * the gender toggle and the save and skip buttons, then fills them from the saved instance state
 * or, on a fresh start, from the ProfileDataCenter singleton. The chosen gender exists only as the
 * selected state of two buttons, and the chosen location only in mSelectedLocation. Both are
 * written to the bundle so a rebuilt screen can restore them. When no usable location is known,
 * LocationManager is asked for one. Saving, picture changes and location picking are all passed to
 * UpdateProfileServiceFragment, and skipping asks for confirmation first.
 */
package com.dorrenia.wishlocal.activity.profile.update;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.LocaleUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;

/**
 * Implements the LocationManager callback so that an automatic lookup can fill in the location
 * field.
 */
public class UpdateProfileFragment extends UiFragment<UpdateProfileActivity> 
		implements LocationManager.LocationManagerCallback {
	/**
	 * Bundle keys that onSaveInstanceState writes and initializeValues reads back, so the two must
	 * stay in step.
	 */
	private static final String SAVED_STATE_LOCATION = "SavedStateLocation";
	private static final String SAVED_STATE_GENDER = "SavedStateGender";

	private NetworkImageView mProfileImage;
	private EditText mFirstNameText;
	private EditText mLastNameText;
	private TextView mLocationText;
	/**
	 * Null means no location is chosen yet. In that state validateFields blocks saving and
	 * isLocationRequestCancelled returns false.
	 */
	private WishLocation mSelectedLocation;
	private TextView mMaleButton;
	private TextView mFemaleButton;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.update_profile_fragment;
	}
	
	@Override
	public void restoreImages() {
		// mProfileImage stays null until initialize runs, so this guard skips the call before
		// then.
		if (mProfileImage != null) {
			mProfileImage.restoreImages();
		}
	}
	
	@Override
	public void releaseImages() {
		// Same null guard as restoreImages, for calls made before initialize.
		if (mProfileImage != null) {
			mProfileImage.releaseImages();
		}
	}
	
	@Override
	protected void initialize() {
		mProfileImage = (NetworkImageView) findViewById(R.id.update_profile_fragment_profile_image);
		mProfileImage.setCircleCrop(true);
		// Sets a circular placeholder in the placeholder colour, sized 90 by 90, to match the
		// circle crop above.
		mProfileImage.setPlaceholder(NetworkImageView.createCircleDrawable(
				WishLocalApplication.getInstance().getResources().getColor(
						R.color.image_placeholder_background), 90, 90));
		mProfileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleChangeProfilePicture();
			}
		});
		// Profile photo and edit button both route to handleChangeProfilePicture.
		mProfileImage.setImage(ProfileDataCenter.getInstance().getProfileImage());

		TextView editProfilePictureButton = (TextView) findViewById(R.id.update_profile_edit_profile_picture_button);
		editProfilePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleChangeProfilePicture();
			}
		});
		
		mFirstNameText = (EditText) findViewById(R.id.update_profile_fragment_first_name_text);
		
		mLastNameText = (EditText) findViewById(R.id.update_profile_fragment_last_name_text);
		
		// For Japan, we want to show last name first.
		if (LocaleUtil.isJapanese()) {
			// Moves the first-name view to just after the last-name view. For example, if first
			// and last sit at indexes 2 and 3, removing first puts last at 2, and re-adding first
			// at 2 + 1 gives last then first.
			ViewGroup firstNameParent = (ViewGroup) mFirstNameText.getParent();
			firstNameParent.removeView(mFirstNameText);
			firstNameParent.addView(mFirstNameText, firstNameParent.indexOfChild(mLastNameText) + 1);
			
			LinearLayout.LayoutParams firstNameLayoutParams = 
					(LinearLayout.LayoutParams) mFirstNameText.getLayoutParams();
			LinearLayout.LayoutParams lastNameLayoutParams = 
					(LinearLayout.LayoutParams) mLastNameText.getLayoutParams();
			
			// Swaps the top margins so the spacing stays with whichever field is now on top.
			int tempTopMargin = firstNameLayoutParams.topMargin;
			firstNameLayoutParams.topMargin = lastNameLayoutParams.topMargin;
			lastNameLayoutParams.topMargin = tempTopMargin;
			
			mFirstNameText.setLayoutParams(firstNameLayoutParams);
			mLastNameText.setLayoutParams(lastNameLayoutParams);
			
			// Swaps the next-focus targets so keyboard navigation follows the new visual order
			// rather than the layout file's order.
			int tempNextFocusDown = mFirstNameText.getNextFocusDownId();
			mFirstNameText.setNextFocusDownId(mLastNameText.getNextFocusDownId());
			mLastNameText.setNextFocusDownId(tempNextFocusDown);
		}

		mLocationText = (TextView) findViewById(R.id.update_profile_fragment_location_text);
		mLocationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSelectLocation();
			}
		});
		
		mMaleButton = (TextView) findViewById(R.id.update_profile_fragment_male_button);
		mMaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateGenderSelection("male");
			}
		});

		mFemaleButton = (TextView) findViewById(R.id.update_profile_fragment_female_button);
		mFemaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateGenderSelection("female");
			}
		});
		
		TextView saveButton = (TextView) findViewById(R.id.update_profile_fragment_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		TextView skipButton = (TextView) findViewById(R.id.update_profile_fragment_skip_button);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip();
			}
		});
		// Only new users get the skip option.
		if (!getBaseActivity().isNewUser()) {
			skipButton.setVisibility(View.GONE);
		}
		
		// Has to run last, because it writes into the views bound above.
		initializeValues();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Gender is read back from the button state, so it is always either "male" or "female".
		outState.putParcelable(SAVED_STATE_LOCATION, mSelectedLocation);
		outState.putString(SAVED_STATE_GENDER, getSelectedGender());
	}
	
	private void initializeValues() {
		WishLocation location;
		String gender;
		
		// A restored screen takes location and gender from the bundle. Only a fresh start loads
		// the names from ProfileDataCenter.
		if (getSavedInstanceState() != null) {
			location = getSavedInstanceState().getParcelable(SAVED_STATE_LOCATION);
			gender = getSavedInstanceState().getString(SAVED_STATE_GENDER);
		} else {
			location = ProfileDataCenter.getInstance().getDefaultLocation();
			gender = ProfileDataCenter.getInstance().getGender();
			
			mFirstNameText.setText(ProfileDataCenter.getInstance().getFirstName());
			mLastNameText.setText(ProfileDataCenter.getInstance().getLastName());
		}
		
		updateGenderSelection(gender);
		
		// A default location counts as not chosen. The field then shows the "select location"
		// prompt and a lookup is started below.
		if (location != null && location.isDefaultLocation()) {
			location = null;
		}
		
		setSelectedLocation(location);
		
		// Asks LocationManager only when there is no usable location. The result arrives in
		// onLocationLoaded.
		if (location == null) {
			LocationManager.getInstance().getLocation(this);
		}
	}
	
	/**
	 * Checks the fields in order and stops at the first problem: first name, then last name, then
	 * location. At most one error dialog is shown.
	 */
	private boolean validateFields() {
		ArrayList<EditText> requiredFields = new ArrayList<EditText>();
		requiredFields.add(mFirstNameText);
		requiredFields.add(mLastNameText);
		
		for (EditText field : requiredFields) {
			// A field counts as missing when ViewUtil.extractEditTextValue returns null for it.
			if (ViewUtil.extractEditTextValue(field) == null) {
				withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
					@Override
					public void performTask(UpdateProfileActivity baseActivity) {
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.fill_in_all_fields)));
					}
				});
				return false;
			}
		}
		
		if (mSelectedLocation == null) {
			withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
				@Override
				public void performTask(UpdateProfileActivity baseActivity) {
					baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.please_select_location)));
				}
			});
			return false;
		}
		
		return true;
	}
	
	private void updateGenderSelection(String gender) {
		// Only a case-insensitive match for "male" selects male. Null or any other value selects
		// female, so "MALE" shows male while a missing gender shows female.
		if (gender != null && gender.equalsIgnoreCase("male")) {
			mMaleButton.setSelected(true);
			mFemaleButton.setSelected(false);
		} else {
			mMaleButton.setSelected(false);
			mFemaleButton.setSelected(true);
		}
	}
	
	/**
	 * Public so that code outside this class, such as a location picker result, can set the value.
	 * It keeps the field and its label in step.
	 */
	public void setSelectedLocation(WishLocation location) {
		mSelectedLocation = location;
		updateSelectedLocationView();
	}
	
	private void updateSelectedLocationView() {
		if (mSelectedLocation != null) {
			// A chosen location is shown by its most precise name in primary text colour. With
			// none, the prompt is shown in secondary colour.
			mLocationText.setText(mSelectedLocation.getMostPreciseName());
			mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_primary));
		} else {
			mLocationText.setText(WishLocalApplication.getInstance().getString(R.string.select_location));
			mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
		}
	}
	
	private String getSelectedGender() {
		return mMaleButton.isSelected() ? "male" : "female";
	}
	
	private void save() {
		// Hides the keyboard first so it doesn't cover an error dialog from validation.
		KeyboardUtil.hideKeyboard(this);
		if (validateFields()) {
			withServiceFragment(new BaseFragment.ServiceTask<UpdateProfileActivity, UpdateProfileServiceFragment>() {
				@Override
				public void performTask(UpdateProfileActivity baseActivity, UpdateProfileServiceFragment serviceFragment) {
					// The analytics event fires only on the new-user flow. The profile update runs
					// for every user.
					if (baseActivity.isNewUser()) {
						WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_EMAIL_UPDATE_PROFILE_NEXT);
					}
					// Sends the same extracted values that validateFields has just checked.
					serviceFragment.updateProfile(ViewUtil.extractEditTextValue(mFirstNameText),
							ViewUtil.extractEditTextValue(mLastNameText),
							getSelectedGender(),
							mSelectedLocation);
				}
			});
		}
	}
	
	private void skip() {
		// The skip event is logged when skip is tapped, before the user confirms, so it also
		// counts users who then answer no.
		WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_MOBILE_EMAIL_UPDATE_PROFILE_SKIP);
		withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
			@Override
			public void performTask(UpdateProfileActivity baseActivity) {
				PromptDialogFragment<BaseActivity> dialog = PromptDialogFragment.createYesNoDialog(
						baseActivity.getString(R.string.are_you_sure),
						baseActivity.getString(R.string.are_you_sure_skip_update_profile));
				baseActivity.startDialog(dialog, new PromptDialogFragment.PromptDialogCallback() {
					@Override
					public void onCancel(PromptDialogFragment promptDialog) {
						
					}
					
					@Override
					public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
						// Only the yes choice goes on to confirmSkip. Cancelling or any other
						// choice leaves the screen as it is.
						if (choice.getChoiceId() == PromptDialogFragment.CHOICE_ID_YES) {
							confirmSkip();
						}
					}
				});
			}
		});		
	}
	
	private void confirmSkip() {
		// Hides the keyboard before handing control back to the activity.
		KeyboardUtil.hideKeyboard(this);
		withActivity(new BaseFragment.ActivityTask<UpdateProfileActivity>() {
			@Override
			public void performTask(UpdateProfileActivity baseActivity) {
				baseActivity.handleCompletion(true);
			}
		});
	}
	
	private void handleChangeProfilePicture() {
		// Picture changes and location picking both run through UpdateProfileServiceFragment
		// rather than in this fragment.
		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, UpdateProfileServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, UpdateProfileServiceFragment serviceFragment) {
				serviceFragment.changeProfileImage();
			}
		});		
	}
	
	private void handleSelectLocation() {
		withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, UpdateProfileServiceFragment>() {
			@Override
			public void performTask(BaseActivity baseActivity, UpdateProfileServiceFragment serviceFragment) {
				serviceFragment.selectLocation();
			}
		});		
	}
	
	/**
	 * Guarded because a user update may arrive before initialize has bound mProfileImage.
	 */
	public void updateUserImage(WishUser user) {
		if (mProfileImage != null) {
			mProfileImage.setImage(user.getProfileImage());
		}
	}

	@Override
	public void onLocationLoaded(WishLocation location) {
		// A found location replaces the field even if it was null, and updates the label.
		setSelectedLocation(location);
	}

	/**
	 * A failed lookup leaves the field empty and its prompt visible. The default location passed
	 * in is not used.
	 */
	@Override
	public void onLocationLoadFailed(WishLocation defaultLocation) {
		
	}

	@Override
	public boolean isLocationRequestCancelled() {
		// Reports the request as cancelled once any location is set, whether it came from the
		// user, from saved state or from an earlier result.
		return mSelectedLocation != null;
	}
}
