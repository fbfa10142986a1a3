/*
 * Binds products from a list that subclasses supply to StaggeredGridView tiles. getCount and
 * getItem read getItems() on each call and accept a null list or an out-of-range position. getView
 * reuses tiles through an ItemHolder tag and sizes each image from the column width and the
 * product's clamped aspect ratio. The optional prefetcher goes to each image view, and
 * attachDefaultClickListener links taps to the details screen.
 */
package com.dorrenia.wishlocal.activity.product.feed;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.product.details.ProductDetailsActivity;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.DisplayUtil;

import java.util.ArrayList;

/**
 * Product tiles of a StaggeredGridView: the main image at the product's aspect ratio, the price
 * and the name. Subclasses say where the products come from; the adapter keeps no copy, so the
 * owner notifies the grid after changing the list.
 */
public abstract class BaseProductFeedItemsAdapter<A extends BaseActivity, F extends UiFragment<A>> extends BaseAdapter {
    /**
     * Aspect ratios are clamped to this range before dividing, so a tile's image is at most twice
     * and at least half its column width tall.
     */
    private static final double MIN_ASPECT_RATIO = 0.5;
    private static final double MAX_ASPECT_RATIO = 2.0;

    private A mBaseActivity;
    private F mFragment;
    private ImageHttpPrefetcher mImagePrefetcher;

    /**
     * Cached child views of one tile, kept as the tile's tag so a recycled tile skips the
     * findViewById lookups.
     */
    static class ItemHolder {
        NetworkImageView image;
        TextView priceText;
        TextView nameText;
        TextView soldText;
    }

    public BaseProductFeedItemsAdapter(A baseActivity, F fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
    }

    /**
     * The products shown, or null for none.
     */
    public abstract ArrayList<WishProduct> getItems();

    public A getBaseActivity() {
        return mBaseActivity;
    }

    public F getFragment() {
        return mFragment;
    }

    /**
     * The prefetcher that queued the images; a tile takes its image out of the queue as it loads
     * it itself.
     */
    public void setImagePrefetcher(ImageHttpPrefetcher imagePrefetcher) {
        mImagePrefetcher = imagePrefetcher;
    }

    /**
     * A tap on a tile opens the product's details.
     */
    public void attachDefaultClickListener(StaggeredGridView gridView) {
        gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
            @Override
            public void onItemClick(StaggeredGridView gridView, View view, int position, long id) {
                // getItem gives null for a position outside the list, so a tap there opens
                // nothing.
                WishProduct product = getItem(position);
                if (product != null) {
                    Intent intent = new Intent();
                    intent.setClass(mBaseActivity, ProductDetailsActivity.class);
                    intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, product.getProductId());
                    mBaseActivity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getCount() {
        ArrayList<WishProduct> items = getItems();
        return items != null ? items.size() : 0;
    }

    @Override
    public WishProduct getItem(int position) {
        ArrayList<WishProduct> items = getItems();
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ItemHolder holder;
        // A new tile is inflated and its holder built once; the placeholder color and disabled
        // touch handling are set only here because they are the same for every product.
        if (itemView == null) {
            itemView = mBaseActivity.getLayoutInflater().inflate(R.layout.base_product_feed_item, parent, false);
            holder = new ItemHolder();
            holder.image = (NetworkImageView) itemView.findViewById(R.id.base_product_feed_item_image);
            holder.priceText = (TextView) itemView.findViewById(R.id.base_product_feed_item_price_text);
            holder.nameText = (TextView) itemView.findViewById(R.id.base_product_feed_item_name_text);
            holder.soldText = (TextView) itemView.findViewById(R.id.base_product_feed_item_sold_text);
            holder.image.setPlaceholderColor(mBaseActivity.getResources().getColor(R.color.image_placeholder_background));
            holder.image.disableTouchEvents();
            itemView.setTag(holder);
        } else {
            holder = (ItemHolder) itemView.getTag();
        }

        // Expects a position within getCount, so product is non-null; a recycled tile's image
        // height, image and texts are all overwritten for the new product.
        WishProduct product = getItem(position);
        ViewGroup.LayoutParams imageParams = holder.image.getLayoutParams();
        imageParams.height = getImageHeight(parent, product.getAspectRatio());
        holder.image.setLayoutParams(imageParams);
        holder.image.setImagePrefetcher(mImagePrefetcher);
        holder.image.setImage(product.getMainImage());
        // A product without a price gets null text, which clears a price left from the recycled
        // tile.
        holder.priceText.setText(product.getPrice() != null ? product.getPrice().toFormattedString() : null);
        holder.nameText.setText(product.getName());
        // GONE rather than INVISIBLE, so the sold label takes no space on unsold tiles.
        holder.soldText.setVisibility(product.isSold() ? View.VISIBLE : View.GONE);

        return itemView;
    }

    /**
     * The height of a column-wide image with the aspect ratio (kept between 1:2 and 2:1). Before
     * the grid has been laid out, the screen width stands for its width.
     */
    private int getImageHeight(ViewGroup parent, double aspectRatio) {
        int spacing = mBaseActivity.getResources().getDimensionPixelSize(R.dimen.staggered_grid_item_spacing);
        int gridWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth() : DisplayUtil.getDisplayWidth();
        // The grid is looked for as the parent's parent; when it is not found, two columns are
        // assumed.
        int columnCount = parent != null && parent.getParent() instanceof StaggeredGridView
                ? ((StaggeredGridView) parent.getParent()).getColumnCount() : 2;
        // Spacing surrounds every column, giving columnCount + 1 gaps; e.g. width 1080, spacing 16
        // and 2 columns give (1080 - 48) / 2 = 516, and the result never drops below 0.
        int columnWidth = Math.max(0, (gridWidth - spacing * (columnCount + 1)) / columnCount);
        // E.g. ratio 0.3 is raised to 0.5, giving 516 / 0.5 = 1032 px, while ratio 1.5 gives 344;
        // the cast truncates.
        double ratio = Math.min(Math.max(aspectRatio, MIN_ASPECT_RATIO), MAX_ASPECT_RATIO);
        return (int) (columnWidth / ratio);
    }
}
