/*
 * Builds a horizontal step indicator at runtime. Each addStep call appends a vertical column
 * holding a numbered circle above a title, and every step after the first is preceded by a
 * stretching connector bar. Three parallel lists track numbers, titles and bars, where bar i joins
 * step i to step i+1, so there is always one bar fewer than steps. setCurrentStep recolors all of
 * them relative to the chosen index, and a tap on a column reports that column's index to the
 * optional callback.
 */
package com.dorrenia.wishlocal.ui.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.ui.text.ThemedTextView;
import com.dorrenia.wishlocal.util.ValueUtil;

import java.util.ArrayList;

public class StepperView extends LinearLayout {
    private ArrayList<TextView> mStepperNumbers;
    private ArrayList<TextView> mStepperTitles;
    private ArrayList<View> mStepperBars;
    private StepperCallback mCallback;

    private final static int NUMBER_SIZE_DP = 30;
    private final static int BAR_WIDTH_DP = 2;

    public StepperView(Context context) {
        super(context);
        init();
    }

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StepperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        mStepperNumbers = new ArrayList<>();
        mStepperTitles = new ArrayList<>();
        mStepperBars = new ArrayList<>();
    }

    public void setCallback(StepperCallback callback) {
        mCallback = callback;
    }

    public void addStep(final String title) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Taken before the title is stored, so it equals the count of existing steps: the first
        // step is index 0 and is labelled "1".
        final int index = mStepperTitles.size();
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a callback set after the steps were added
                // still receives clicks, and clicks are dropped while it is null.
                if (mCallback != null) {
                    mCallback.onStepSelected(index);
                }
            }
        });
        int numPixelSize = (int)ValueUtil.convertDpToPx(NUMBER_SIZE_DP);
        // Bars go only between steps, so bar i ends up at list index i-1 relative to the step it
        // precedes.
        if (index > 0) {
            View bar = new View(getContext());
            LayoutParams lp = new LayoutParams(
                    0,
                    (int)ValueUtil.convertDpToPx(BAR_WIDTH_DP));
            // Zero width with weight 1 makes all bars share the leftover width equally, while the
            // step columns keep their content width.
            lp.weight = 1;
            lp.gravity = Gravity.TOP;
            // Half the circle size lines the top-aligned bar up with the middle of the numbers,
            // e.g. 15dp down for a 30dp circle.
            lp.topMargin = numPixelSize / 2;
            addView(bar, lp);
            mStepperBars.add(bar);
        }

        ThemedTextView number = new ThemedTextView(getContext());
        number.setGravity(Gravity.CENTER);
        number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        number.setText(Integer.toString(index + 1));
        number.setBackgroundResource(R.drawable.stepper_incomplete_background);
        LayoutParams lp = new LayoutParams(numPixelSize, numPixelSize);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.half_screen_padding);
        linearLayout.addView(number, lp);
        mStepperNumbers.add(number);

        ThemedTextView stepTitle = new ThemedTextView(getContext());
        stepTitle.setText(title);
        stepTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_caption) );
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        linearLayout.addView(stepTitle, lp);
        mStepperTitles.add(stepTitle);

        // With 30dp circles this is 45dp, which keeps short titles from narrowing a column below
        // its circle.
        linearLayout.setMinimumWidth((int) (numPixelSize * 1.5));
        addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setCurrentStep(int step) {
        // Out-of-range values, including any call before steps exist, leave the colors unchanged.
        if (step < 0 || step >= mStepperTitles.size()) {
            return;
        }

        // Steps up to and including the current one are complete: with four steps and step 2,
        // steps 0 to 2 turn primary, bars 0 and 1 turn primary, and step 3 with bar 2 stays
        // secondary.
        for (int i = 0; i <= step; i++) {
            mStepperTitles.get(i).setTextColor(getResources().getColor(R.color.main_primary));
            mStepperNumbers.get(i).setTextColor(getResources().getColor(android.R.color.white));
            mStepperNumbers.get(i).setBackgroundResource(R.drawable.stepper_complete_background);
        }

        for (int i = 0; i < step; i++) {
            mStepperBars.get(i).setBackgroundColor(getResources().getColor(R.color.main_primary));
        }

        for (int i = step + 1; i < mStepperTitles.size(); i++) {
            mStepperTitles.get(i).setTextColor(getResources().getColor(R.color.text_secondary));
            mStepperNumbers.get(i).setTextColor(getResources().getColor(R.color.text_secondary));
            mStepperNumbers.get(i).setBackgroundResource(R.drawable.stepper_incomplete_background);
        }

        // Bar number step links the current step to the next one, so it is still shown as
        // incomplete.
        for (int i = step; i < mStepperBars.size(); i++) {
            mStepperBars.get(i).setBackgroundColor(getResources().getColor(R.color.text_secondary));
        }
    }

    public interface StepperCallback {
        public void onStepSelected(int selectedIndex);
    }
}
