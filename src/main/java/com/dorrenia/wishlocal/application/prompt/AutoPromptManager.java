/*
 * Keeps a shared list of auto prompts and a persisted count of logged-in foregrounds, and picks at
 * most one prompt per request. initialize ties the count to the foreground watcher. The setup
 * methods, chosen by login kind, reset or arm each prompt's trigger relative to the current count.
 * getPromptAction then asks the prompts in order, new-user-only ones first, and returns the first
 * action, which that prompt marks as shown.
 */
package com.dorrenia.wishlocal.application.prompt;

import com.dorrenia.wishlocal.application.ForegroundWatcher;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import java.util.ArrayList;

public class AutoPromptManager {
    private static AutoPromptManager sInstance = new AutoPromptManager();
    public static AutoPromptManager getInstance() { return sInstance; }
    private AutoPromptManager() {
        mNewUserOnlyAutoPrompts = new ArrayList<AutoPrompt>();
        mGeneralAutoPrompts = new ArrayList<AutoPrompt>();

        mGeneralAutoPrompts.add(new RateAppAutoPrompt());
    }

    private ArrayList<AutoPrompt> mNewUserOnlyAutoPrompts = new ArrayList<AutoPrompt>();
    private ArrayList<AutoPrompt> mGeneralAutoPrompts = new ArrayList<AutoPrompt>();

    /**
     * Only logged-in foregrounds advance the count, so time spent logged out never brings a prompt
     * closer.
     */
    public void initialize() {
        ForegroundWatcher.getInstance().addListener(new ForegroundWatcher.ForegroundListener() {
            @Override
            public void onForeground() {
                // ignored
            }

            @Override
            public void onLoggedInForeground() {
                incrementForegroundCount();
            }

            @Override
            public void onBackground() {
                // ignored
            }
        });
    }

    protected void incrementForegroundCount() {
        PreferenceUtil.setLong("AppForegroundCount", getForegroundCount() + 1);
    }

    protected long getForegroundCount() {
        return PreferenceUtil.getLong("AppForegroundCount", 0);
    }

    /**
     * Uninstall then install clears each prompt's shown flag and sets its trigger to count plus
     * offset; at count 10 an offset of 5 arms it for count 15.
     */
    public void setupForNewUser() {
        final long appLaunchCount = getForegroundCount();
        for (AutoPrompt autoPrompt : mNewUserOnlyAutoPrompts) {
            autoPrompt.uninstall();
            autoPrompt.install(appLaunchCount);
        }
        for (AutoPrompt autoPrompt : mGeneralAutoPrompts) {
            autoPrompt.uninstall();
            autoPrompt.install(appLaunchCount);
        }
    }

    /**
     * New-user-only prompts are left uninstalled, with trigger -1, so they can never be shown;
     * general prompts are reset as for a new user.
     */
    public void setupForExistingUser() {
        final long appLaunchCount = getForegroundCount();
        for (AutoPrompt autoPrompt : mNewUserOnlyAutoPrompts) {
            autoPrompt.uninstall();
        }
        for (AutoPrompt autoPrompt : mGeneralAutoPrompts) {
            autoPrompt.uninstall();
            autoPrompt.install(appLaunchCount);
        }
    }

    /**
     * Install alone keeps any trigger already set and any shown flag, so a relogin neither delays
     * nor repeats a prompt.
     */
    public void setupForRelogin() {
        final long appLaunchCount = getForegroundCount();
        for (AutoPrompt autoPrompt : mGeneralAutoPrompts) {
            autoPrompt.install(appLaunchCount);
        }
    }

    public AutoPromptAction getPromptAction() {
        final long appLaunchCount = getForegroundCount();
        for (AutoPrompt autoPrompt : mNewUserOnlyAutoPrompts) {
            AutoPromptAction action = autoPrompt.getPromptAction(appLaunchCount);
            if (action != null) {
                return action;
            }
        }
        for (AutoPrompt autoPrompt : mGeneralAutoPrompts) {
            AutoPromptAction action = autoPrompt.getPromptAction(appLaunchCount);
            if (action != null) {
                return action;
            }
        }
        return null;
    }
}
