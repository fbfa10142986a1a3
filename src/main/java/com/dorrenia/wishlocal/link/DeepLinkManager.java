/*
 * Turns a parsed DeepLink into an explicit Intent and starts it from the given activity; account
 * deletion instead shows a yes/no dialog and never builds an intent.
 */
package com.dorrenia.wishlocal.link;

import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.messages.conversation.ConversationActivity;
import com.dorrenia.wishlocal.activity.notifications.NotificationsActivity;
import com.dorrenia.wishlocal.activity.product.details.ProductDetailsActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.activity.settings.changepassword.ChangePasswordActivity;
import com.dorrenia.wishlocal.activity.settings.datacontrol.DataControlSettingsActivity;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

/**
 * Opens the screen a deep link names. A link that names no screen, or a product or conversation
 * without its id, opens the browse feed. Delete account asks to confirm, then deletes.
 */
public class DeepLinkManager {
	/**
	 * The deepLink must not be null, as its target type is read at once.
	 */
	public static void processDeepLink(BaseActivity activity, DeepLink deepLink) {
		if (deepLink.getTargetType() == DeepLink.TargetType.DELETE_ACCOUNT) {
			activity.startDialog(PromptDialogFragment.createYesNoDialog(activity.getString(R.string.delete_account_title),
					activity.getString(R.string.delete_account_message)), new PromptDialogFragment.PromptDialogCallback() {
				// Cancelling the dialog, like choosing no, leaves the account untouched.
				@Override
				public void onCancel(PromptDialogFragment promptDialog) {
				}

				@Override
				public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
					if (choice.getChoiceId() == PromptDialogFragment.CHOICE_ID_YES) {
						// Deletion runs through the activity the dialog hands to the task, not
						// through the activity captured when the link was processed.
						promptDialog.withActivity(new BaseFragment.ActivityTask<BaseActivity>() {
							@Override
							public void performTask(BaseActivity baseActivity) {
								baseActivity.getServiceFragment().deleteAccount();
							}
						});
					}
				}
			});
			return;
		}
		Intent intent = new Intent();
		String targetId = deepLink.getTargetId();
		DeepLink.TargetType targetType = deepLink.getTargetType();
		if (targetType == DeepLink.TargetType.PRODUCT && targetId != null) {
			intent.setClass(activity, ProductDetailsActivity.class);
			intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, targetId);
		} else if (targetType == DeepLink.TargetType.CONVERSATION && targetId != null) {
			intent.setClass(activity, ConversationActivity.class);
			intent.putExtra(ConversationActivity.EXTRA_MESSAGE_THREAD_ID, targetId);
		} else if (targetType == DeepLink.TargetType.PROFILE) {
			// without a user id it is the signed-in user's own profile
			intent.setClass(activity, ProfileActivity.class);
			if (targetId != null) {
				intent.putExtra(ProfileActivity.EXTRA_USER_ID, targetId);
			}
		} else if (targetType == DeepLink.TargetType.NOTIFICATIONS) {
			intent.setClass(activity, NotificationsActivity.class);
		} else if (targetType == DeepLink.TargetType.CHANGE_PASSWORD) {
			intent.setClass(activity, ChangePasswordActivity.class);
		} else if (targetType == DeepLink.TargetType.DATA_CONTROL) {
			intent.setClass(activity, DataControlSettingsActivity.class);
		} else {
			intent.setClass(activity, BrowseActivity.class);
			if (targetType == DeepLink.TargetType.BROWSE && targetId != null) {
				intent.putExtra(BrowseActivity.EXTRA_CATEGORY_ID, targetId);
			}
		}
		// No intent flags are set, so the new screen opens on top of the calling activity.
		activity.startActivity(intent);
	}
}
