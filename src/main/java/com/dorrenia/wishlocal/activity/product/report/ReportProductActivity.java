/*
 * Hosts the report-product screen by pairing a ReportProductServiceFragment, which does the
 * network work, with a ReportProductFragment, which shows the form. It also supplies the product
 * both of them work on, taken from the launching intent. The form fragment reads that product
 * through getProduct, so the intent must carry it under EXTRA_PRODUCT.
 */
package com.dorrenia.wishlocal.activity.product.report;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.util.IntentUtil;

public class ReportProductActivity extends FullScreenActivity {
	public static String EXTRA_PRODUCT = "ExtraProduct";
	
	@Override
	protected ServiceFragment createServiceFragment() {
		return new ReportProductServiceFragment();
	}
	
	@Override
	protected UiFragment createMainContentFragment() {
		return new ReportProductFragment();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.report_product);
	}
	
	/**
	 * Reads the extra again on every call rather than caching it.
	 */
	public WishProduct getProduct() {
		return (WishProduct) IntentUtil.getParcelableExtra(getIntent(), EXTRA_PRODUCT);
	}
	
	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.REPORT_PRODUCT;
	}
}
