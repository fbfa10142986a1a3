package com.dorrenia.wishlocal.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The application's watcher of its activities, made by install when the application starts. The
 * app is in the foreground while one of its activities is started; a rotation does not count as
 * leaving it.
 */
public class ForegroundWatcher implements Application.ActivityLifecycleCallbacks {
	public interface ForegroundListener {
		void onForeground();

		/**
		 * Right after onForeground, when a user is signed in.
		 */
		void onLoggedInForeground();

		void onBackground();
	}

	private static ForegroundWatcher sInstance;

	public static ForegroundWatcher getInstance() {
		return sInstance;
	}

	static void install(Application application) {
		sInstance = new ForegroundWatcher();
		application.registerActivityLifecycleCallbacks(sInstance);
	}

	private ArrayList<ForegroundListener> mListeners = new ArrayList<ForegroundListener>();
	private int mStartedCount;
	private boolean mChangingConfigurations;
	private WeakReference<Activity> mResumedActivity;

	private ForegroundWatcher() {
	}

	public void addListener(ForegroundListener listener) {
		mListeners.add(listener);
	}

	/**
	 * The activity the user sees now; null while none is resumed.
	 */
	public Activity getResumedActivity() {
		return mResumedActivity != null ? mResumedActivity.get() : null;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (mChangingConfigurations) {
			mChangingConfigurations = false;
			return;
		}
		if (mStartedCount++ == 0) {
			for (ForegroundListener listener : new ArrayList<ForegroundListener>(mListeners)) {
				listener.onForeground();
				if (AuthenticationDataCenter.getInstance().isLoggedIn()) {
					listener.onLoggedInForeground();
				}
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity.isChangingConfigurations()) {
			mChangingConfigurations = true;
			return;
		}
		if (--mStartedCount == 0) {
			for (ForegroundListener listener : new ArrayList<ForegroundListener>(mListeners)) {
				listener.onBackground();
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mResumedActivity = new WeakReference<Activity>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (getResumedActivity() == activity) {
			mResumedActivity = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
