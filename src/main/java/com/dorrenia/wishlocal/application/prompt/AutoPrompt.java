package com.dorrenia.wishlocal.application.prompt;

import com.dorrenia.wishlocal.util.PreferenceUtil;

/**
 * Base for a prompt shown once, after a set number of logged-in foregrounds. Its state lives in
 * two preferences: the trigger count and an already-shown flag.
 */
public abstract class AutoPrompt {
    // Called to set up/teardown the prompt
    public final void install(long appLaunchCount) {
        if (!PreferenceUtil.getBoolean(getAlreadyTriggeredPreference())) {
            // If we have not set this up at all, we need to configure all the triggers
            if (PreferenceUtil.getLong(getTriggerForegroundCountPreference(), -1) == -1) {
                PreferenceUtil.setLong(getTriggerForegroundCountPreference(), appLaunchCount + getTriggerForegroundCountOffset());
            }
        }
    }

    public final void uninstall() {
        PreferenceUtil.setLong(getTriggerForegroundCountPreference(), -1);
        PreferenceUtil.setBoolean(getAlreadyTriggeredPreference(), false);
    }

    protected abstract int getTriggerForegroundCountOffset();
    protected abstract String getTriggerForegroundCountPreference();
    protected abstract String getAlreadyTriggeredPreference();

    // Prompt logic for displaying the prompt (or setting up other prompts)
    protected final boolean canSeePrompt(long appLaunchCount) {
        // Do not see if this is already triggered
        if (PreferenceUtil.getBoolean(getAlreadyTriggeredPreference())) {
            return false;
        }
        // Launch count must have reached the trigger; an uninstalled prompt (-1) has none
        long triggerCount = PreferenceUtil.getLong(getTriggerForegroundCountPreference(), -1);
        if (triggerCount != -1 && triggerCount <= appLaunchCount) {
            return true;
        }
        return false;
    }

    protected abstract AutoPromptAction createPromptAction();

    public final AutoPromptAction getPromptAction(long appLaunchCount) {
        if (!canSeePrompt(appLaunchCount)) {
            return null;
        }
        AutoPromptAction action = createPromptAction();
        // Only a non-null action sets the flag, so a prompt that returns null stays eligible on
        // the next check.
        if (action != null) {
            // Mark it as shown
            PreferenceUtil.setBoolean(getAlreadyTriggeredPreference(), true);
        }
        return action;
    }
}
