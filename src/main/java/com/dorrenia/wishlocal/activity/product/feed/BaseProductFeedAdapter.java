/*
 * Supplies product items to the base feed items adapter by pulling them on demand from a settable
 * DataProvider, so the adapter keeps no list of its own.
 */
package com.dorrenia.wishlocal.activity.product.feed;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.api.model.WishProduct;

import java.util.ArrayList;

public class BaseProductFeedAdapter extends
		BaseProductFeedItemsAdapter<BaseActivity, BaseProductFeedFragment<BaseActivity>> {
	private DataProvider mDataProvider;

	public BaseProductFeedAdapter(BaseActivity activity, BaseProductFeedFragment fragment) {
		super(activity, fragment);
	}

	public void setDataProvider(DataProvider dataProvider) {
		mDataProvider = dataProvider;
	}

	@Override
	public ArrayList<WishProduct> getItems() {
		// Returns null until a provider has been set.
		return mDataProvider != null ? mDataProvider.getData() : null;
	}

	public interface DataProvider {
		public ArrayList<WishProduct> getData();
	}
}
