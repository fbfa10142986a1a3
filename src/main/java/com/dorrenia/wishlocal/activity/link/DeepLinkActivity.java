package com.dorrenia.wishlocal.activity.link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.link.DeepLink;
import com.dorrenia.wishlocal.link.DeepLinkManager;

/**
 * Headless: opens the screen that the link in the intent data names (the feed for a link without
 * data or naming nothing, and the feed with the link for delete account) and closes itself. The
 * opened screen does its own sign-in check.
 */
public class DeepLinkActivity extends FullScreenActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		DeepLink deepLink = new DeepLink(data != null ? data.toString() : null);
		if (deepLink.getTargetType() == DeepLink.TargetType.DELETE_ACCOUNT) {
			// Its confirm dialog needs a screen that stays open: the feed asks instead.
			startActivity(new Intent(this, BrowseActivity.class).setData(data));
		} else {
			DeepLinkManager.processDeepLink(this, deepLink);
		}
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
