/*
 * Hosts the make-offer screen by supplying its service fragment and its UI fragment, and hands
 * both of them the data from the launching intent: the product, the counter-offer flag and the
 * message thread id. The title depends on that flag. When a counter offer succeeds, the screen
 * closes with RESULT_OK.
 */
package com.dorrenia.wishlocal.activity.messages.offer;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.util.IntentUtil;

public class MakeOfferActivity extends FullScreenActivity {
    /**
     * Keys for the launching intent's extras, read back by getProduct, isCounterOffer and
     * getMessageThreadId.
     */
    public static String EXTRA_PRODUCT = "ExtraProduct";
    public static String EXTRA_IS_COUNTER_OFFER = "ExtraIsCounterOffer";
    public static String EXTRA_MESSAGE_THREAD_ID = "ExtraMessageThreadId";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new MakeOfferServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new MakeOfferFragment();
    }

    @Override
    public String getActionBarTitle() {
        // The fragment labels its submit button with the same two strings, so the title and the
        // button always agree.
        if (isCounterOffer()) {
            return getString(R.string.make_counter_offer);
        } else {
            return getString(R.string.make_offer);
        }
    }

    public WishProduct getProduct() {
        return (WishProduct) IntentUtil.getParcelableExtra(getIntent(), EXTRA_PRODUCT);
    }

    public boolean isCounterOffer() {
        // A missing extra reads as false, so a plain offer is the default.
        return getIntent().getBooleanExtra(EXTRA_IS_COUNTER_OFFER, false);
    }

    public String getMessageThreadId() {
        return getIntent().getStringExtra(EXTRA_MESSAGE_THREAD_ID);
    }

    /**
     * Called by the service fragment only after a counter offer succeeds, so the caller gets
     * RESULT_OK in place of the success prompt that a plain offer shows.
     */
    public void handleCounterOfferCompletion() {
        setResult(RESULT_OK);
        finishActivity();
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.MAKE_OFFER;
    }
}
