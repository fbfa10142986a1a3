package com.dorrenia.wishlocal.ui.loading;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;

/**
 * The page of a screen that loads its content (LoadingUiFragment): a spinner until the first load
 * completes, the content after it, and an error text with a retry button when a load fails while
 * there is nothing to show. Later pages report through the loading footer; a pull reloads the
 * page when the callback allows it.
 */
public class LoadingPageView extends SwipeRefreshLayout {
	public interface LoadingPageCallback {
		void handleReload();
		boolean hasItems();
		boolean canPullToRefresh();
	}

	private FrameLayout mContentFrame;
	private View mProgressView;
	private View mErrorView;
	private TextView mErrorText;
	private View mRetryButton;
	private LoadingFooterView mLoadingFooter;
	private LoadingPageCallback mCallback;

	private boolean mLoadingComplete;
	private boolean mLoadingErrored;
	private boolean mNoMoreItems;

	public LoadingPageView(Context context) {
		this(context, null);
	}

	public LoadingPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.loading_page_view, this, true);
		mContentFrame = (FrameLayout) findViewById(R.id.loading_page_view_content);
		mProgressView = findViewById(R.id.loading_page_view_progress);
		mErrorView = findViewById(R.id.loading_page_view_error);
		mErrorText = (TextView) findViewById(R.id.loading_page_view_error_text);
		mRetryButton = findViewById(R.id.loading_page_view_retry_button);
		mRetryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		resetErrorMessage();
		refreshState();
	}

	public void setCallback(LoadingPageCallback callback) {
		mCallback = callback;
		refreshState();
	}

	public ViewGroup getContentFrame() {
		return mContentFrame;
	}

	public void setLoadingFooter(LoadingFooterView loadingFooter) {
		mLoadingFooter = loadingFooter;
		refreshState();
	}

	/**
	 * Starts over: clears the complete, error and no-more-items marks and asks the callback to load
	 * the first page again.
	 */
	public void reload() {
		mLoadingComplete = false;
		mLoadingErrored = false;
		mNoMoreItems = false;
		resetErrorMessage();
		if (mCallback != null) {
			mCallback.handleReload();
		}
		refreshState();
	}

	public boolean isLoadingComplete() {
		return mLoadingComplete;
	}

	public void markLoadingComplete() {
		mLoadingComplete = true;
		refreshState();
	}

	public boolean isLoadingErrored() {
		return mLoadingErrored;
	}

	public void markLoadingErrored() {
		mLoadingErrored = true;
		refreshState();
	}

	public void clearError() {
		mLoadingErrored = false;
		refreshState();
	}

	public boolean getNoMoreItems() {
		return mNoMoreItems;
	}

	public void markNoMoreItems() {
		mNoMoreItems = true;
		refreshState();
	}

	/**
	 * The text of the error page until the next reload; without retry the button is hidden.
	 */
	public void setErrorMessage(String message, boolean canRetry) {
		mErrorText.setText(message);
		mRetryButton.setVisibility(canRetry ? VISIBLE : GONE);
	}

	private void resetErrorMessage() {
		setErrorMessage(getContext().getString(R.string.loading_page_error), true);
	}

	private void refreshState() {
		boolean hasItems = mCallback != null && mCallback.hasItems();
		boolean showError = mLoadingErrored && !hasItems;
		boolean showContent = !showError && (mLoadingComplete || hasItems);
		mErrorView.setVisibility(showError ? VISIBLE : GONE);
		mContentFrame.setVisibility(showContent ? VISIBLE : INVISIBLE);
		mProgressView.setVisibility(!showError && !showContent ? VISIBLE : GONE);
		setEnabled(mCallback != null && mCallback.canPullToRefresh());
		if (mLoadingComplete || mLoadingErrored) {
			setRefreshing(false);
		}
		if (mLoadingFooter != null) {
			if (mNoMoreItems) {
				mLoadingFooter.setState(LoadingFooterView.State.NO_MORE_ITEMS);
			} else if (mLoadingErrored) {
				mLoadingFooter.setState(LoadingFooterView.State.TAP_TO_LOAD);
			} else {
				mLoadingFooter.setState(LoadingFooterView.State.LOADING);
			}
		}
	}

	/**
	 * A pull starts a reload only when the content is scrolled to its top.
	 */
	@Override
	public boolean canChildScrollUp() {
		return canScrollUp(mContentFrame);
	}

	private static boolean canScrollUp(View view) {
		if (view.getVisibility() != VISIBLE) {
			return false;
		}
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (canScrollUp(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
