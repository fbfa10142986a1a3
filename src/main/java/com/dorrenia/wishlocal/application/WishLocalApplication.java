package com.dorrenia.wishlocal.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.datacenter.DataCenter;
import com.dorrenia.wishlocal.api.model.WishLocalNotification;
import com.dorrenia.wishlocal.api.service.standalone.GetConfigService;
import com.dorrenia.wishlocal.api.service.standalone.GetLatestAppVersionService;
import com.dorrenia.wishlocal.api.service.standalone.GetPushRegistrationIdService;
import com.dorrenia.wishlocal.application.prompt.AutoPromptManager;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.NotificationUtil;
import com.dorrenia.wishlocal.util.StoreUtil;

import java.util.ArrayList;

/**
 * The application. At start it restores the data centers and starts the auto prompts; each time
 * the app comes to the foreground it checks for a newer version, and with a user signed in it
 * reloads the server config and registers for push messages. In the background it posts the
 * server's local notification after its delay, unless the app comes back first.
 */
public class WishLocalApplication extends Application {
	private static final String APP_TYPE = "wishlocal";

	private static final int CHOICE_ID_UPDATE = 1;

	private static WishLocalApplication sInstance;

	private Handler mLocalNotificationHandler;

	public static WishLocalApplication getInstance() {
		return sInstance;
	}

	/**
	 * Sent with every request, so the server knows which of its apps asks.
	 */
	public static String getAppType() {
		return APP_TYPE;
	}

	public static String getName() {
		return sInstance.getString(R.string.app_name);
	}

	/**
	 * The version name of the installed build; null when the package does not give one.
	 */
	public static String getVersionNumber() {
		PackageInfo packageInfo = getPackageInfo();
		return packageInfo != null ? packageInfo.versionName : null;
	}

	public static int getVersionCode() {
		PackageInfo packageInfo = getPackageInfo();
		return packageInfo != null ? packageInfo.versionCode : 0;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		DataCenter.restoreAll();
		mLocalNotificationHandler = new Handler(Looper.getMainLooper());
		ForegroundWatcher.install(this);
		AutoPromptManager.getInstance().initialize();
		ForegroundWatcher.getInstance().addListener(new ForegroundWatcher.ForegroundListener() {
			@Override
			public void onForeground() {
				mLocalNotificationHandler.removeCallbacksAndMessages(null);
				checkLatestVersion();
			}

			@Override
			public void onLoggedInForeground() {
				// the settings and invite of the side navigation may have changed on the server
				new GetConfigService().requestService(null, null);
				// keeps the registration id current; it is made again after an update
				new GetPushRegistrationIdService().requestService(null, null);
			}

			@Override
			public void onBackground() {
				final WishLocalNotification localNotification = ConfigDataCenter.getInstance().getLocalNotification();
				if (localNotification != null) {
					mLocalNotificationHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							NotificationUtil.showLocalNotification(localNotification);
						}
					}, localNotification.getDelaySeconds() * 1000);
				}
			}
		});
	}

	/**
	 * A newer version is offered, with a way to the app store, on the screen the user is on.
	 */
	private void checkLatestVersion() {
		new GetLatestAppVersionService().requestService(new GetLatestAppVersionService.SuccessCallback() {
			@Override
			public void onSuccess(String version, boolean newVersionAvailable) {
				Activity activity = ForegroundWatcher.getInstance().getResumedActivity();
				if (!newVersionAvailable || !(activity instanceof BaseActivity) || !((BaseActivity) activity).canShowPrompt()) {
					return;
				}
				ArrayList<PromptDialogChoice> choices = new ArrayList<PromptDialogChoice>();
				choices.add(new PromptDialogChoice(getString(R.string.update_app), CHOICE_ID_UPDATE, true));
				choices.add(new PromptDialogChoice(getString(R.string.no_thanks), CHOICE_ID_UPDATE + 1, false));
				PromptDialogFragment<BaseActivity> dialog = PromptDialogFragment.createDialog(getString(R.string.new_version_title),
						getString(R.string.new_version_message, getName(), version), choices);
				((BaseActivity) activity).startDialog(dialog, new PromptDialogFragment.PromptDialogCallback() {
					@Override
					public void onCancel(PromptDialogFragment promptDialog) {
					}

					@Override
					public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
						if (choice.getChoiceId() == CHOICE_ID_UPDATE) {
							promptDialog.withActivity(new BaseFragment.ActivityTask<BaseActivity>() {
								@Override
								public void performTask(BaseActivity baseActivity) {
									StoreUtil.startStoreActivity(baseActivity);
								}
							});
						}
					}
				});
			}
		}, null);
	}
}
