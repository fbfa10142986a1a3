/*
 * Shows a full-screen list of strings for the user to pick one and returns the choice to the
 * launching activity. The caller puts a title and an ArrayList of options in the intent. The
 * content fragment reads the options through getOptions, and a tapped row comes back through
 * handleCompletion, which sets the result and finishes.
 */
package com.dorrenia.wishlocal.activity.picker;

import android.app.Activity;
import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

import java.util.ArrayList;

public class StringListPickerActivity extends FullScreenActivity {
    /**
     * Intent keys for the input (title, options) and for the result (the chosen text and its index
     * in the options list).
     */
    public static final String EXTRA_TITLE = "ExtraTitle";
    public static final String EXTRA_OPTIONS = "ExtraOptions";
    public static final String EXTRA_SELECTED_OPTION = "ExtraSelectedOption";
    public static final String EXTRA_SELECTED_INDEX = "ExtraSelectedIndex";

    @Override
    protected UiFragment createMainContentFragment() {
        return new StringListPickerFragment();
    }

    @Override
    public String getActionBarTitle() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A caller that omits EXTRA_TITLE gets the generic choose_one string as the title.
        if (title == null) {
            title = this.getString(R.string.choose_one);
        }
        return title;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    public ArrayList<String> getOptions() {
        return getIntent().getStringArrayListExtra(EXTRA_OPTIONS);
    }

    public void handleCompletion(String selectedOption, int selectedIndex) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_SELECTED_OPTION, selectedOption);
        resultIntent.putExtra(EXTRA_SELECTED_INDEX, selectedIndex);
        setResult(Activity.RESULT_OK, resultIntent);
        finishActivity();
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.STRING_LIST_PICKER;
    }
}
