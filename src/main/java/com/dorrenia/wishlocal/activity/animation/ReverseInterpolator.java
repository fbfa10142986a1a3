package com.dorrenia.wishlocal.activity.animation;

import android.view.animation.Interpolator;

/**
 * An Interpolator that runs backwards: an input moving from 0.0 to 1.0
 * yields an output moving from 1.0 to 0.0.
 */
public class ReverseInterpolator implements Interpolator {
    public float getInterpolation(float elapsedPct) {
        // Equals 1 - elapsedPct for inputs in [0, 1], so 0.25 gives 0.75.
        return Math.abs(elapsedPct - 1.0f);
    }
}
