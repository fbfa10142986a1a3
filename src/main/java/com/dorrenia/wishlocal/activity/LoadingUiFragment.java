package com.dorrenia.wishlocal.activity;

import android.view.LayoutInflater;
import android.view.View;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.ui.loading.LoadingPageView;

/**
 * A UI fragment whose content comes from a load: its layout is put inside a LoadingPageView, which
 * shows the loading, content and error states and calls handleReload to (re)load.
 */
public abstract class LoadingUiFragment<A extends BaseActivity> extends UiFragment<A> implements LoadingPageView.LoadingPageCallback {
	private LoadingPageView mLoadingPageView;

	public abstract int getLoadingContentLayoutResourceId();

	public abstract void initializeLoadingContentView(View loadingContentView);

	@Override
	protected int getLayoutResourceId() {
		return R.layout.loading_ui_fragment;
	}

	@Override
	protected void initialize() {
		mLoadingPageView = (LoadingPageView) findViewById(R.id.loading_ui_fragment_loading_page_view);
		View contentView = LayoutInflater.from(getActivity()).inflate(getLoadingContentLayoutResourceId(),
				mLoadingPageView.getContentFrame(), false);
		mLoadingPageView.getContentFrame().addView(contentView);
		initializeLoadingContentView(contentView);
		mLoadingPageView.setCallback(this);
	}

	/**
	 * Null until the view is initialized.
	 */
	public LoadingPageView getLoadingPageView() {
		return mLoadingPageView;
	}

	@Override
	public void onDestroyView() {
		mLoadingPageView = null;
		super.onDestroyView();
	}
}
