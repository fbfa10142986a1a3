/*
 * Shows a sortable product feed for one category, taking the category id from the host
 * BrowseActivity when the loading content view is set up and using it as the feed's main request
 * id. Also supplies the preference key names used to store the chosen sort and distance.
 */
package com.dorrenia.wishlocal.activity.browse;

import android.view.View;

import com.dorrenia.wishlocal.activity.product.feed.BaseProductFeedFragment;

public class BrowseFragment extends BaseProductFeedFragment<BrowseActivity> {
    private String mCategoryId;


	@Override
	public void initializeLoadingContentView(View contentView) {
		super.initializeLoadingContentView(contentView);
		// Until this line runs, mCategoryId stays null, so getMainRequestId returns null for any
		// request made before the content view is initialized.
		mCategoryId = getBaseActivity().getCategoryId();
	}
	
	@Override
	public boolean isFeedSortable() {
		return true;
	}
	
	@Override
	public boolean canShowFeedCategories() {
		return true;
	}

	@Override
	protected String getMainRequestId() {
		return mCategoryId;
	}

	public static final String PREFERENCE_NAME_SORT = "BrowseFragmentPreferenceSort";
	public static final String PREFERENCE_NAME_DISTANCE = "BrowseFragmentPreferenceDistance";

	public String getStoredSortPreferenceName() {
		return PREFERENCE_NAME_SORT;
	}

	public String getStoredDistancePreferenceName() {
		return PREFERENCE_NAME_DISTANCE;
	}
}
