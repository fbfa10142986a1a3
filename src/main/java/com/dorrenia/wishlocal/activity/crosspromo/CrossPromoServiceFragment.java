package com.dorrenia.wishlocal.activity.crosspromo;

import com.dorrenia.wishlocal.activity.ServiceFragment;

/**
 * The service fragment of the more-apps screen; the page loads in the WebView, so it sends no
 * requests of its own.
 */
public class CrossPromoServiceFragment extends ServiceFragment<CrossPromoActivity> {
}
