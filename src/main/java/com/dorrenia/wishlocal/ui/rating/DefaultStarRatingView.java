package com.dorrenia.wishlocal.ui.rating;

import android.content.Context;
import android.util.AttributeSet;

import com.dorrenia.wishlocal.R;

/**
 * The star rating used in the layouts: a rating bar with an optional side text.
 */
public class DefaultStarRatingView extends StarRatingView {

    public DefaultStarRatingView(Context context) {
        super(context);
    }

    public DefaultStarRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultStarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.star_rating_view;
    }
}
