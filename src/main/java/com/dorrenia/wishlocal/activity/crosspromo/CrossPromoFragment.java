package com.dorrenia.wishlocal.activity.crosspromo;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.webview.WebViewSetupTask;
import com.dorrenia.wishlocal.http.ServerConfig;

/**
 * The more-apps page of the server, in a WebView that gets the app's session cookies first
 * (WebViewSetupTask). A spinner shows until the page has loaded.
 */
public class CrossPromoFragment extends UiFragment<CrossPromoActivity> {
	private static final String MORE_APPS_PATH = "/m/more-apps";

	private WebView mWebView;
	private View mLoadingView;
	private WebViewSetupTask mSetupTask;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.cross_promo_fragment;
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	@Override
	protected void initialize() {
		mLoadingView = findViewById(R.id.cross_promo_fragment_loading_view);
		mWebView = (WebView) findViewById(R.id.cross_promo_fragment_webview);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mLoadingView != null) {
					mLoadingView.setVisibility(View.GONE);
				}
			}
		});

		mSetupTask = new WebViewSetupTask(mWebView, new WebViewSetupTask.WebViewSetupCallback() {
			@Override
			public void onWebviewReady() {
				mWebView.loadUrl("https://" + ServerConfig.getInstance().getServerHost() + MORE_APPS_PATH);
			}
		});
		mSetupTask.execute();
	}

	@Override
	public void onDestroyView() {
		// A setup still under way must not touch the destroyed WebView.
		if (mSetupTask != null) {
			mSetupTask.cancel(false);
			mSetupTask = null;
		}
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		mLoadingView = null;
		super.onDestroyView();
	}
}
