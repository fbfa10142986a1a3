/*
 * Turns a chosen auto prompt into UI on an activity, launching either the subclass's intent or its
 * dialog with callback.
 */
package com.dorrenia.wishlocal.application.prompt;

import android.content.Intent;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

public abstract class AutoPromptAction {
    protected abstract Intent getIntent();
    protected abstract PromptDialogFragment getDialog();
    protected abstract PromptDialogFragment.PromptDialogCallback getDialogCallback();

    /**
     * Both getters run before the choice; a non-null intent wins over the dialog, and if both are
     * null nothing is shown.
     */
    public void performAction(BaseActivity activity) {
        Intent intent = getIntent();
        PromptDialogFragment dialog = getDialog();
        if (intent != null) {
            activity.startActivity(intent);
        } else if (dialog != null) {
            activity.startDialog(dialog, getDialogCallback());
        }
    }
}
