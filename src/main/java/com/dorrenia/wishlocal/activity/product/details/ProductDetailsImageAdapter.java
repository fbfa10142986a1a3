/*
 * Pager adapter for the header's product photos: getCount and instantiateItem read the image list
 * through the header, so page count and content follow the callback's current images. Each page is
 * a NetworkImageView that uses the header's shared prefetcher and hands its index back to the
 * header when tapped. Live pages are tracked so the header can release or restore all of them
 * together.
 */
package com.dorrenia.wishlocal.activity.product.details;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;

import java.util.ArrayList;

public class ProductDetailsImageAdapter extends PagerAdapter {
    private ProductDetailsHeaderView mHeaderView;
    private ImageHttpPrefetcher mImagePrefetcher;
    private ProductDetailsActivity mBaseActivity;
    
    /**
     * Holds only pages currently instantiated: added in instantiateItem and removed in
     * destroyItem, so off-screen destroyed pages are never released or restored.
     */
    private ArrayList<NetworkImageView> mImageViews;
    
    public ProductDetailsImageAdapter(ProductDetailsActivity baseActivity, ProductDetailsHeaderView headerView) {
        mImageViews = new ArrayList<NetworkImageView>();
        mBaseActivity = baseActivity;
        mHeaderView = headerView;
    }
    
    public void setImagePrefetcher(ImageHttpPrefetcher prefetcher) {
        mImagePrefetcher = prefetcher;
    }
    
    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        NetworkImageView imageView = new NetworkImageView(mBaseActivity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setPlaceholderSpinner(WishLocalApplication.getInstance().getResources().getColor(R.color.main_primary));
        imageView.setImagePrefetcher(mImagePrefetcher);
        // The position is an index into the header's image list, which getCount has already
        // reported as non-empty.
        imageView.setImage(mHeaderView.getProductImages().get(position), NetworkImageView.ResizeType.FIT);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeaderView.showImageViewer(position);
            }
        });
        
        collection.addView(imageView);
        mImageViews.add(imageView);
        return imageView;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        NetworkImageView imageView = (NetworkImageView) object;
        // The page is recycled and dropped from the live list before it leaves the container, so
        // later release or restore calls skip it.
        imageView.recycle();
        mImageViews.remove(imageView);
        container.removeView(imageView);
    }

    @Override
    public int getCount() {
        // The list is fetched from the header each time, so it has to change together with
        // notifyDataSetChanged for the pager to stay consistent.
        return mHeaderView.getProductImages() != null ? mHeaderView.getProductImages().size() : 0;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, as returned by instantiateItem.
        return view == object;
    }
    
    public void restoreImages() {
        for (NetworkImageView imageView : mImageViews) {
            imageView.restoreImages();
        }
    }
    
    public void releaseImages() {
        for (NetworkImageView imageView : mImageViews) {
            imageView.releaseImages();
        }
    }
}
