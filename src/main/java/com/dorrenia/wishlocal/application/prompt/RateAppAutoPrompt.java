/*
 * Defines the rate-the-app prompt, which is armed five logged-in foregrounds after setup and, when
 * due, shows a three-choice dialog. Choosing rate opens the store through the dialog's activity,
 * and remind me re-arms it five foregrounds later. No thanks or cancel leave the shown flag set,
 * so the prompt stays hidden until a manager setup method resets it.
 */
package com.dorrenia.wishlocal.application.prompt;

import android.content.Context;
import android.content.Intent;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.StoreUtil;

import java.util.ArrayList;

public class RateAppAutoPrompt extends AutoPrompt {
    /**
     * Added to the foreground count at install time to give the trigger count.
     */
    private static final int FOREGROUND_COUNT_OFFSET = 5;
    /**
     * Preference keys for this prompt's trigger count and shown flag; the base class reads and
     * writes both.
     */
    private static final String FOREGROUND_COUNT_PREFERENCE = "RatePromptForegroundCount";
    private static final String ALREADY_TRIGGERED_PREFERENCE = "RatePromptShown";

    /**
     * Ids matched in onChoiceSelected to tell the three dialog choices apart.
     */
    private static final int CHOICE_ID_RATE_APP = 1;
    private static final int CHOICE_ID_NO_THANKS = 2;
    private static final int CHOICE_ID_REMIND_ME = 3;

    @Override
    protected int getTriggerForegroundCountOffset() {
        return FOREGROUND_COUNT_OFFSET;
    }

    @Override
    protected String getTriggerForegroundCountPreference() {
        return FOREGROUND_COUNT_PREFERENCE;
    }

    @Override
    protected String getAlreadyTriggeredPreference() {
        return ALREADY_TRIGGERED_PREFERENCE;
    }

    @Override
    protected AutoPromptAction createPromptAction() {
        // A null intent makes performAction fall through to the dialog and callback below.
        return new AutoPromptAction() {
            @Override
            protected Intent getIntent() {
                return null;
            }

            @Override
            protected PromptDialogFragment getDialog() {
                // The application context supplies the choice labels and the app name filled into
                // the title and message.
                Context context = WishLocalApplication.getInstance();

                ArrayList<PromptDialogChoice> choices = new ArrayList<PromptDialogChoice>();
                choices.add(new PromptDialogChoice(context.getString(R.string.rate_app), CHOICE_ID_RATE_APP, true));
                choices.add(new PromptDialogChoice(context.getString(R.string.no_thanks), CHOICE_ID_NO_THANKS, false));
                choices.add(new PromptDialogChoice(context.getString(R.string.remind_me_later), CHOICE_ID_REMIND_ME, false));

                return PromptDialogFragment.createDialog(
                        context.getString(R.string.rate_app_name, WishLocalApplication.getName()),
                        context.getString(R.string.rate_app_message, WishLocalApplication.getName()),
                        choices);
            }

            @Override
            protected PromptDialogFragment.PromptDialogCallback getDialogCallback() {
                return new PromptDialogFragment.PromptDialogCallback() {
                    @Override
                    public void onCancel(PromptDialogFragment promptDialog) {
                        // ignored
                    }

                    @Override
                    public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
                        // Choices other than rate and remind, no thanks included, do nothing here,
                        // so the shown flag set by getPromptAction stays true.
                        if (choice.getChoiceId() == CHOICE_ID_RATE_APP) {
                            promptDialog.withActivity(new BaseFragment.ActivityTask<BaseActivity>() {
                                @Override
                                public void performTask(BaseActivity baseActivity) {
                                    StoreUtil.startStoreActivity(baseActivity);
                                }
                            });
                        } else if (choice.getChoiceId() == CHOICE_ID_REMIND_ME) {
                            // These call the enclosing RateAppAutoPrompt; uninstall clears the
                            // shown flag so install can set a fresh trigger, so remind at count 15
                            // gives trigger 20.
                            uninstall();
                            install(AutoPromptManager.getInstance().getForegroundCount());
                        }
                    }
                };
            }
        };
    }
}
