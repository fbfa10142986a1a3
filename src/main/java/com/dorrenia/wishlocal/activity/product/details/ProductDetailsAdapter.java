/*
 * Feeds the related products of ProductDetailsFragment into the shared product-feed adapter.
 */
package com.dorrenia.wishlocal.activity.product.details;

import com.dorrenia.wishlocal.activity.product.feed.BaseProductFeedItemsAdapter;
import com.dorrenia.wishlocal.api.model.WishProduct;

import java.util.ArrayList;

public class ProductDetailsAdapter extends BaseProductFeedItemsAdapter<ProductDetailsActivity, ProductDetailsFragment> {
    public ProductDetailsAdapter(ProductDetailsActivity activity, ProductDetailsFragment fragment) {
        super(activity, fragment);
    }

    @Override
    public ArrayList<WishProduct> getItems() {
        // Read from the fragment on every call, so the adapter follows the fragment's current list
        // instead of storing its own.
        return getFragment().getRelatedProducts();
    }
}
