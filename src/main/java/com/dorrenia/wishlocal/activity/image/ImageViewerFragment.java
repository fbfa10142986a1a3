/*
 * Shows the activity's image list in a ViewPager, one NetworkImageView per page, created by the
 * inner adapter. The adapter records each page it creates in mImageViews and removes it when the
 * pager destroys it, so restoreImages and releaseImages reach only pages that currently exist. A
 * null list from the activity is replaced by an empty one, which gives the pager zero pages.
 */
package com.dorrenia.wishlocal.activity.image;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;

import java.util.ArrayList;

/**
 * Pages through the activity's images full screen, each shown whole, starting at its start index.
 */
public class ImageViewerFragment extends UiFragment<ImageViewerActivity> {
	private ArrayList<WishImage> mImages;
	private ArrayList<NetworkImageView> mImageViews = new ArrayList<NetworkImageView>();

	@Override
	protected int getLayoutResourceId() {
		return R.layout.image_viewer_fragment;
	}

	@Override
	protected void initialize() {
		mImages = getBaseActivity().getImages();
		// getCount reads mImages.size(), so the list must not stay null once the adapter is set.
		if (mImages == null) {
			mImages = new ArrayList<WishImage>();
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.image_viewer_fragment_view_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		// After a recreation the pager restores the page that was shown.
		if (getSavedInstanceState() == null) {
			// The start index goes straight to setCurrentItem; false jumps there without the
			// scroll animation.
			viewPager.setCurrentItem(getBaseActivity().getStartIndex(), false);
		}
	}

	@Override
	public void restoreImages() {
		for (NetworkImageView imageView : mImageViews) {
			imageView.restoreImages();
		}
	}

	@Override
	public void releaseImages() {
		for (NetworkImageView imageView : mImageViews) {
			imageView.releaseImages();
		}
	}

	@Override
	public void onDestroyView() {
		// The pages go away with the fragment's view, so later restoreImages or releaseImages
		// calls find nothing to act on.
		mImageViews.clear();
		super.onDestroyView();
	}

	/**
	 * One NetworkImageView a page; the live pages are kept so their images can be released.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			NetworkImageView imageView = new NetworkImageView(container.getContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setPlaceholderSpinner(WishLocalApplication.getInstance().getResources().getColor(R.color.white));
			imageView.setImage(mImages.get(position), NetworkImageView.ResizeType.FIT);
			container.addView(imageView);
			mImageViews.add(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			NetworkImageView imageView = (NetworkImageView) object;
			imageView.recycle();
			mImageViews.remove(imageView);
			container.removeView(imageView);
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so a page matches only its
			// own view.
			return view == object;
		}
	}
}
