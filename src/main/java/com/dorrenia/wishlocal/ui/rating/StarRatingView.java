/*
 * A horizontal row showing a five-star rating with an optional caption, built from a layout that
 * each subclass supplies. Every constructor runs init, which inflates that layout, finds the
 * rating bar and side text by fixed ids, and starts the view read-only with the caption hidden.
 * Values passed in are rounded to the nearest half star before display, while reads truncate to
 * whole stars.
 */
package com.dorrenia.wishlocal.ui.rating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;

public abstract class StarRatingView extends LinearLayout {
    private RatingBar mRatingBar;
    private TextView mSideText;

    public StarRatingView(Context context) {
        super(context);
        init();
    }

    public StarRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(getLayoutResourceId(), this);
        mRatingBar = (RatingBar) layout.findViewById(R.id.star_rating_view_rating_bar);
        mSideText = (TextView) layout.findViewById(R.id.star_rating_view_side_text);

        setOrientation(LinearLayout.HORIZONTAL);
        mRatingBar.setMax(5);
        mRatingBar.setNumStars(5);
        setAllowsUserInput(false);
        setSideText(null);
    }
    
    /**
     * The layout must contain both star_rating_view ids, or init fails when it first uses the
     * missing view.
     */
    protected abstract int getLayoutResourceId();
    
    public void setStarValue(int numStars) {
        setStarValue((float) numStars);
    }
    
    public void setStarValue(double numStars) {
        setStarValue((float) numStars);
    }
    
    public void setStarValue(float numStars) {
        // The cast truncates toward zero, so the fraction is rounded by hand: 3.3 gives 3.5, 3.8
        // gives 4.0 and 3.2 stays 3.0.
        float val = (int) numStars;
        float decPart = numStars - val;
        if (decPart < 0.25) {
            // do nothing
        } else if (decPart < 0.75) {
            val += 0.5;
        } else {
            val++;
        }
        mRatingBar.setRating(val);
    }
    
    public int getStarValue() {
        // Truncates, so a displayed 3.5 reads back as 3.
        return (int) mRatingBar.getRating();
    }

    public void setAllowsUserInput(boolean allows) {
        mRatingBar.setIsIndicator(!allows);
        // Users pick whole stars, while display-only mode keeps the half-star resolution that
        // setStarValue produces.
        mRatingBar.setStepSize(allows ? 1.0f : 0.5f);
    }

    public void setSideText(String text) {
        if (text != null) {
            mSideText.setText(text);
            mSideText.setVisibility(VISIBLE);
        } else {
            mSideText.setVisibility(GONE);
        }
    }
}
