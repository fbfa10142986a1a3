/*
 * Full-screen host for asking a seller about a product, pairing AskQuestionFragment with
 * AskQuestionServiceFragment and reading the product from the EXTRA_PRODUCT intent extra.
 */
package com.dorrenia.wishlocal.activity.messages.ask;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.util.IntentUtil;

public class AskQuestionActivity extends FullScreenActivity {
    public static String EXTRA_PRODUCT = "ExtraProduct";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new AskQuestionServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new AskQuestionFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.ask_question);
    }

    /**
     * Read on each call from the launching intent.
     */
    public WishProduct getProduct() {
        return (WishProduct) IntentUtil.getParcelableExtra(getIntent(), EXTRA_PRODUCT);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.ASK_QUESTION;
    }
}
