package com.dorrenia.wishlocal.dialog;

/**
 * One button of a PromptDialogFragment. The id tells the callback which button was picked; a
 * highlighted choice is shown as the main one.
 */
public class PromptDialogChoice {
	private String mTitle;
	private int mChoiceId;
	private boolean mHighlighted;

	public PromptDialogChoice(String title, int choiceId, boolean highlighted) {
		mTitle = title;
		mChoiceId = choiceId;
		mHighlighted = highlighted;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getChoiceId() {
		return mChoiceId;
	}

	public boolean isHighlighted() {
		return mHighlighted;
	}
}
