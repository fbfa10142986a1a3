package com.dorrenia.wishlocal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dorrenia.wishlocal.api.datacenter.AuthenticationDataCenter;

/**
 * Base of the app's fragments. Work that needs the activity, its service fragment or a UI fragment
 * goes through the with... methods, which skip the task once the activity is gone, so callbacks
 * that arrive late never touch a destroyed screen.
 */
public abstract class BaseFragment<A extends BaseActivity> extends Fragment {
	public interface ActivityTask<A extends BaseActivity> {
		void performTask(A activity);
	}

	public interface ServiceTask<A extends BaseActivity, S extends ServiceFragment> {
		void performTask(A activity, S serviceFragment);
	}

	public interface UiTask<A extends BaseActivity, U extends UiFragment> {
		void performTask(A activity, U uiFragment);
	}

	private Bundle mSavedInstanceState;
	private Handler mHandler;

	protected abstract void initialize();

	/**
	 * Called on each resume once the activity has checked that a needed sign-in is there.
	 */
	public abstract void onAuthenticationVerifiedResume();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
	}

	@Override
	public void onResume() {
		super.onResume();
		A activity = getBaseActivity();
		if (activity != null && (!activity.requiresAuthentication() || AuthenticationDataCenter.getInstance().isLoggedIn())) {
			onAuthenticationVerifiedResume();
		}
	}

	/**
	 * The state the fragment was created with; null on a first creation.
	 */
	public Bundle getSavedInstanceState() {
		return mSavedInstanceState;
	}

	/**
	 * A main-thread handler for delayed work of this fragment.
	 */
	public Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	/**
	 * Unchecked: the host activity must be an A. Null while detached.
	 */
	@SuppressWarnings("unchecked")
	public A getBaseActivity() {
		return (A) getActivity();
	}

	@SuppressWarnings("unchecked")
	public <T extends BaseActivity> void withActivity(ActivityTask<T> task) {
		T activity = (T) getActivity();
		if (activity != null && !activity.isDestroyed()) {
			task.performTask(activity);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends BaseActivity, S extends ServiceFragment> void withServiceFragment(ServiceTask<T, S> task) {
		T activity = (T) getActivity();
		if (activity != null && !activity.isDestroyed()) {
			S serviceFragment = (S) activity.getServiceFragment();
			if (serviceFragment != null) {
				task.performTask(activity, serviceFragment);
			}
		}
	}

	/**
	 * Runs the task with the UI fragment added under the given tag (the main content is
	 * BaseActivity.FRAGMENT_TAG_MAIN_CONTENT); skipped while there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseActivity, U extends UiFragment> void withUiFragment(UiTask<T, U> task, String tag) {
		T activity = (T) getActivity();
		if (activity != null && !activity.isDestroyed()) {
			U uiFragment = (U) activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (uiFragment != null && uiFragment.isAdded()) {
				task.performTask(activity, uiFragment);
			}
		}
	}
}
