package com.dorrenia.wishlocal.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrenia.wishlocal.ui.image.ImageRestorable;

/**
 * A fragment with a view, inflated from getLayoutResourceId and set up in initialize. Its images
 * are released while it is stopped (unless canReleaseImagesOnStop says no) and restored when it
 * starts again.
 */
public abstract class UiFragment<A extends BaseActivity> extends BaseFragment<A> implements ImageRestorable {
	private boolean mInitialized;
	private boolean mResumePending;
	private boolean mImagesReleased;

	protected abstract int getLayoutResourceId();

	/**
	 * True inflates the layout in a message after the screen is first shown, so a heavy layout
	 * does not hold up the start of the activity.
	 */
	protected boolean shouldDelayInflate() {
		return false;
	}

	protected boolean canReleaseImagesOnStop() {
		return true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (!shouldDelayInflate()) {
			return inflater.inflate(getLayoutResourceId(), container, false);
		}
		final FrameLayout delayedRoot = new FrameLayout(inflater.getContext());
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (getView() == delayedRoot) {
					inflater.inflate(getLayoutResourceId(), delayedRoot, true);
					performInitialize();
				}
			}
		});
		return delayedRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!shouldDelayInflate()) {
			performInitialize();
		}
	}

	private void performInitialize() {
		initialize();
		mInitialized = true;
		if (mResumePending) {
			mResumePending = false;
			handleResume();
		}
	}

	@Override
	public void onDestroyView() {
		mInitialized = false;
		mResumePending = false;
		super.onDestroyView();
	}

	@Override
	public void onAuthenticationVerifiedResume() {
		if (mInitialized) {
			handleResume();
		} else {
			mResumePending = true;
		}
	}

	/**
	 * Called on each resume after initialize, with the sign-in checked.
	 */
	public void handleResume() {
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mImagesReleased) {
			mImagesReleased = false;
			restoreImages();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (canReleaseImagesOnStop()) {
			mImagesReleased = true;
			releaseImages();
		}
	}

	/**
	 * Back goes to this fragment first; true means it was handled here.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * An action bar item was tapped; true means it was handled here. The items every screen
	 * shares (sell, search) are handled by the activity when this returns false.
	 */
	public boolean handleActionBarItemSelected(int actionBarItemId) {
		return false;
	}

	public View findViewById(int id) {
		return getView() != null ? getView().findViewById(id) : null;
	}
}
