/*
 * Screen for one message thread, built on DrawerActivity: it supplies a
 * ConversationServiceFragment and a ConversationFragment as main content, a fixed title and a
 * CONVERSATION page-view type. It reads the thread id from the launching intent, and names
 * MessagesActivity as its task root.
 */
package com.dorrenia.wishlocal.activity.messages.conversation;

import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.DrawerActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.activity.messages.MessagesActivity;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class ConversationActivity extends DrawerActivity {
    public static final String EXTRA_MESSAGE_THREAD_ID = "ExtraMessageThreadId";

    @Override
    protected ServiceFragment createServiceFragment() {
        return new ConversationServiceFragment();
    }

    @Override
    protected UiFragment createMainContentFragment() {
        return new ConversationFragment();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.conversation);
    }

    @Override
    public Intent getTaskRootIntent() {
        Intent taskRootIntent = new Intent();
        taskRootIntent.setClass(this, MessagesActivity.class);

        return taskRootIntent;
    }

    @Override
    protected boolean requiresNoInterruption() {
        return true;
    }

    /**
     * Returns null when the launching intent carries no string under EXTRA_MESSAGE_THREAD_ID.
     */
    public String getMessageThreadId() {
        return getIntent().getStringExtra(EXTRA_MESSAGE_THREAD_ID);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.CONVERSATION;
    }
}
