/*
 * Full-screen activity that shows a set of images by handing display to an image viewer fragment.
 * It gives that fragment the image list and starting position read from its launching intent. It
 * shows no action bar and opens without sign-in.
 */
package com.dorrenia.wishlocal.activity.image;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class ImageViewerActivity extends FullScreenActivity {
	public static final String EXTRA_IMAGES = "ExtraImages";
	public static final String EXTRA_START_INDEX = "ExtraStartIndex";

	@Override
	protected UiFragment createMainContentFragment() {
		return new ImageViewerFragment();
	}
	
	@Override
	public final boolean canHaveActionBar() {
		return false;
	}

	@Override
	public boolean requiresAuthentication(){
		return false;
	}

	
	public ArrayList<WishImage> getImages() {
		return IntentUtil.getParcelableArrayListExtra(getIntent(), EXTRA_IMAGES);
	}
	
	public int getStartIndex() {
		// Falls back to the first image (index 0) when the caller supplies no start index.
		return getIntent().getIntExtra(EXTRA_START_INDEX, 0);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.IMAGE_VIEWER;
	}
}
