/*
 * Feeds the shared product grid adapter from the fragment's saved products list, returning that
 * same list each time so the grid always reflects its current contents.
 */
package com.dorrenia.wishlocal.activity.profile.wishlist;

import com.dorrenia.wishlocal.activity.product.feed.BaseProductFeedItemsAdapter;
import com.dorrenia.wishlocal.api.model.WishProduct;

import java.util.ArrayList;

public class SavedProductFeedAdapter extends BaseProductFeedItemsAdapter<SavedProductFeedActivity, SavedProductFeedFragment> {
    public SavedProductFeedAdapter(SavedProductFeedActivity baseActivity, SavedProductFeedFragment baseFragment) {
        super(baseActivity, baseFragment);
    }

    @Override
    public ArrayList<WishProduct> getItems() {
        return getFragment().getSavedProducts();
    }
}
