/*
 * Picker screen for choosing one WishUser from a list, with an optional extra row that shows
 * caller-supplied default text. The caller passes a title, the users as a parcelable ArrayList,
 * and the default text. The fragment reads these through getUsers and getDefaultText. A tap
 * returns through handleCompletion, which always reports RESULT_OK.
 */
package com.dorrenia.wishlocal.activity.picker;

import android.app.Activity;
import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

public class UserListPickerActivity extends FullScreenActivity {
    public static final String EXTRA_TITLE = "ExtraTitle";
    public static final String EXTRA_DEFAULT_TEXT = "ExtraDefaultText";
    public static final String EXTRA_OPTIONS = "ExtraOptions";
    /**
     * Result keys; handleCompletion sets both only when a user row was chosen.
     */
    public static final String EXTRA_SELECTED_USER = "ExtraSelectedUser";
    public static final String EXTRA_SELECTED_INDEX = "ExtraSelectedIndex";

    @Override
    protected UiFragment createMainContentFragment() {
        return new UserListPickerFragment();
    }

    @Override
    public String getActionBarTitle() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = this.getString(R.string.choose_one);
        }
        return title;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    public ArrayList<WishUser> getUsers() {
        return IntentUtil.getParcelableArrayListExtra(getIntent(), EXTRA_OPTIONS);
    }

    public String getDefaultText() {
        return getIntent().getStringExtra(EXTRA_DEFAULT_TEXT);
    }

    /**
     * selectedUser is null when the default-text row was tapped, because the adapter's getItem
     * returns null past the user rows. That case still yields RESULT_OK, but with an intent that
     * carries neither extra, so the caller must check for EXTRA_SELECTED_USER to tell the two
     * outcomes apart.
     */
    public void handleCompletion(WishUser selectedUser, int selectedIndex) {
        Intent resultIntent = new Intent();
        if (selectedUser != null) {
            IntentUtil.putParcelableExtra(resultIntent, EXTRA_SELECTED_USER, selectedUser);
            resultIntent.putExtra(EXTRA_SELECTED_INDEX, selectedIndex);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finishActivity();
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.USER_LIST_PICKER;
    }
}
