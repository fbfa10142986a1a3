/*
 * Gets a WebView ready for use in a fixed order of steps. The cookie manager is primed on the UI
 * thread before the task starts, and the background step only waits. On completion, back on the UI
 * thread, cookies are applied, the callback is notified, and then the WebView's settings are
 * configured.
 */
package com.dorrenia.wishlocal.activity.webview;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorrenia.wishlocal.http.HttpCookieManager;

public class WebViewSetupTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The wait in milliseconds, since SystemClock.sleep takes milliseconds, so the background step
     * pauses half a second.
     */
    private static final long SETUP_DELAY = 500;
    private WebViewSetupCallback mCallback;
    private WebView mWebView;

    public interface WebViewSetupCallback {
        void onWebviewReady();
    }

    public WebViewSetupTask(WebView webViewToSetup, WebViewSetupCallback callback) {
        mCallback = callback;
        mWebView = webViewToSetup;
    }

    @Override
    protected void onPreExecute() {
        HttpCookieManager.getInstance().prepareToSetupWebviewCookies();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Sleeping off the main thread lets the cookie preparation above take effect before setup
        // finishes, without blocking the UI.
        SystemClock.sleep(SETUP_DELAY);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        HttpCookieManager.getInstance().setupWebviewCookies();
        // The callback runs before the settings below are applied. Clearing the reference
        // afterwards stops this task from holding on to the listener.
        if (mCallback != null) {
            mCallback.onWebviewReady();
            mCallback = null;
        }
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }
    }
}
