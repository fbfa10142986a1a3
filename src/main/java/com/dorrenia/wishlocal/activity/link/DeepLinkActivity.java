package com.dorrenia.wishlocal.activity.link;

import android.net.Uri;
import android.os.Bundle;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.link.DeepLink;
import com.dorrenia.wishlocal.link.DeepLinkManager;

/**
 * Headless: opens the screen that the link in the intent data names (the feed for a link without
 * data or naming nothing) and closes itself. The opened screen does its own sign-in check.
 */
public class DeepLinkActivity extends FullScreenActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		DeepLinkManager.processDeepLink(this, new DeepLink(data != null ? data.toString() : null));
		finish();
	}

	@Override
	protected boolean isHeadlessActivity() {
		return true;
	}

	@Override
	protected boolean requiresAuthentication() {
		return false;
	}

	@Override
	protected UiFragment createMainContentFragment() {
		return null;
	}
}
