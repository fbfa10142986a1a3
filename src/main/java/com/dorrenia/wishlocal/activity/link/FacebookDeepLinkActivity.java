/*
 * Headless relay that copies the launching intent's data URI into a new intent for
 * DeepLinkActivity, starts it and finishes itself. It needs no sign-in and builds no content
 * fragment.
 */
package com.dorrenia.wishlocal.activity.link;

import android.content.Intent;
import android.os.Bundle;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;

public class FacebookDeepLinkActivity extends FullScreenActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        // A failure while reading the incoming data is swallowed, so DeepLinkActivity still
        // starts, just without data.
        try {
            intent.setData(getIntent().getData());
        } catch (Throwable t) {
        }

        intent.setClass(this, DeepLinkActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean isHeadlessActivity(){
        return true;
    }

    @Override
    protected boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return null;
    }

}
