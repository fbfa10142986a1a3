/*
 * Supplies the product grid with the fragment's selling-product list, returning the fragment's own
 * list on each getItems call so products appended there show up without copying.
 */
package com.dorrenia.wishlocal.activity.profile;

import com.dorrenia.wishlocal.activity.product.feed.BaseProductFeedItemsAdapter;
import com.dorrenia.wishlocal.api.model.WishProduct;

import java.util.ArrayList;

public class ProfileAdapter extends BaseProductFeedItemsAdapter<ProfileActivity, ProfileFragment> {

    public ProfileAdapter(ProfileActivity baseActivity, ProfileFragment fragment) {
        super(baseActivity, fragment);
    }

    @Override
    public ArrayList<WishProduct> getItems() {
        return getFragment().getSellingProducts();
    }
}
