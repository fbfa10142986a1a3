/*
 * Shows a dialog built from a title, a message and a list of choices. createDialog splits the
 * choices into three parallel arrays in the arguments bundle, and onCreateView rebuilds one
 * PromptDialogChoice and one button per index from them. A click hands the choice to the callback
 * and then dismisses the dialog, while back or a touch outside reaches the callback through
 * onCancel. The callback lives only in a field set by setCallback, not in the arguments.
 */
package com.dorrenia.wishlocal.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.DisplayUtil;

import java.util.ArrayList;

/**
 * A dialog with an optional title and message and one button per choice. Picking a choice or
 * cancelling closes it and tells the callback given to BaseActivity.startDialog.
 */
public class PromptDialogFragment<A extends BaseActivity> extends DialogFragment {
	/**
	 * The id of the OK button and of the yes button; no is CHOICE_ID_NO.
	 */
	public static final int CHOICE_ID_OK = 1;
	public static final int CHOICE_ID_YES = 1;
	public static final int CHOICE_ID_NO = 2;

	/**
	 * Keys of the arguments bundle. The three choice arrays are parallel: index i of each
	 * describes choice i.
	 */
	private static final String ARGUMENT_TITLE = "ArgumentTitle";
	private static final String ARGUMENT_MESSAGE = "ArgumentMessage";
	private static final String ARGUMENT_CHOICE_TITLES = "ArgumentChoiceTitles";
	private static final String ARGUMENT_CHOICE_IDS = "ArgumentChoiceIds";
	private static final String ARGUMENT_CHOICE_HIGHLIGHTED = "ArgumentChoiceHighlighted";

	public interface PromptDialogCallback {
		void onCancel(PromptDialogFragment promptDialog);
		void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice);
	}

	/**
	 * Not kept in the arguments, so a fragment the system recreates starts with null here, and its
	 * clicks and cancels reach no callback until setCallback is called again.
	 */
	private PromptDialogCallback mCallback;

	/**
	 * The title or the message may be null, and then is not shown.
	 */
	public static PromptDialogFragment<BaseActivity> createDialog(String title, String message, ArrayList<PromptDialogChoice> choices) {
		ArrayList<String> choiceTitles = new ArrayList<String>();
		// The arrays are sized from the list, so an empty list gives a dialog with no buttons.
		int[] choiceIds = new int[choices.size()];
		boolean[] choiceHighlighted = new boolean[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			choiceTitles.add(choices.get(i).getTitle());
			choiceIds[i] = choices.get(i).getChoiceId();
			choiceHighlighted[i] = choices.get(i).isHighlighted();
		}
		Bundle arguments = new Bundle();
		// A null title or message is stored as null, comes back null from getString, and showText
		// then hides its view.
		arguments.putString(ARGUMENT_TITLE, title);
		arguments.putString(ARGUMENT_MESSAGE, message);
		arguments.putStringArrayList(ARGUMENT_CHOICE_TITLES, choiceTitles);
		arguments.putIntArray(ARGUMENT_CHOICE_IDS, choiceIds);
		arguments.putBooleanArray(ARGUMENT_CHOICE_HIGHLIGHTED, choiceHighlighted);
		PromptDialogFragment<BaseActivity> dialog = new PromptDialogFragment<BaseActivity>();
		dialog.setArguments(arguments);
		return dialog;
	}

	public static PromptDialogFragment<BaseActivity> createOkDialog(String title, String message) {
		ArrayList<PromptDialogChoice> choices = new ArrayList<PromptDialogChoice>();
		// A single highlighted choice, so the one button is drawn bold.
		choices.add(new PromptDialogChoice(WishLocalApplication.getInstance().getString(R.string.dialog_ok), CHOICE_ID_OK, true));
		return createDialog(title, message, choices);
	}

	/**
	 * A null message (an error the server did not explain) shows a general one.
	 */
	public static PromptDialogFragment<BaseActivity> createErrorDialog(String message) {
		if (message == null) {
			message = WishLocalApplication.getInstance().getString(R.string.dialog_error_message);
		}
		// A null title, so an error dialog shows only the message and the OK button.
		return createOkDialog(null, message);
	}

	public static PromptDialogFragment<BaseActivity> createYesNoDialog(String title, String message) {
		ArrayList<PromptDialogChoice> choices = new ArrayList<PromptDialogChoice>();
		choices.add(new PromptDialogChoice(WishLocalApplication.getInstance().getString(R.string.yes), CHOICE_ID_YES, true));
		// Yes is highlighted and no is not, so yes is the bold button.
		choices.add(new PromptDialogChoice(WishLocalApplication.getInstance().getString(R.string.dialog_no), CHOICE_ID_NO, false));
		return createDialog(title, message, choices);
	}

	public void setCallback(PromptDialogCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE drops the window's own title bar, which leaves the layout's title view as
		// the only title; theme 0 keeps the default theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.prompt_dialog_fragment, container, false);
		Bundle arguments = getArguments();

		showText((TextView) view.findViewById(R.id.prompt_dialog_fragment_title), arguments.getString(ARGUMENT_TITLE));
		showText((TextView) view.findViewById(R.id.prompt_dialog_fragment_message), arguments.getString(ARGUMENT_MESSAGE));

		LinearLayout choicesView = (LinearLayout) view.findViewById(R.id.prompt_dialog_fragment_choices);
		ArrayList<String> choiceTitles = arguments.getStringArrayList(ARGUMENT_CHOICE_TITLES);
		int[] choiceIds = arguments.getIntArray(ARGUMENT_CHOICE_IDS);
		boolean[] choiceHighlighted = arguments.getBooleanArray(ARGUMENT_CHOICE_HIGHLIGHTED);
		// The loop is bounded by the id array, which relies on the title and highlight arrays
		// having the same length, as createDialog makes them.
		for (int i = 0; i < choiceIds.length; i++) {
			// Final, so each click listener reports the choice of its own button.
			final PromptDialogChoice choice = new PromptDialogChoice(choiceTitles.get(i), choiceIds[i], choiceHighlighted[i]);
			// Inflated with attachToRoot false so the layout parameters come from choicesView, and
			// then added to it explicitly below.
			TextView choiceButton = (TextView) inflater.inflate(R.layout.prompt_dialog_fragment_choice, choicesView, false);
			choiceButton.setText(choice.getTitle());
			if (choice.isHighlighted()) {
				// Passing the current typeface keeps its family and only adds bold.
				choiceButton.setTypeface(choiceButton.getTypeface(), Typeface.BOLD);
			}
			choiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleChoiceSelected(choice);
				}
			});
			choicesView.addView(choiceButton);
		}
		return view;
	}

	/**
	 * Sized as InformationDialogFragment is: a fraction of the screen width, the minor one in
	 * portrait and the major one in landscape.
	 */
	@Override
	public void onResume() {
		super.onResume();
		WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		// getFraction with base 1 returns the bare fraction; for example, a 1080 px display width
		// and a fraction of 0.9 give a window width of 972 px.
		p.width = (int) (DisplayUtil.getDisplayWidth() * getResources().getFraction(DisplayUtil.isLandscape()
				? R.fraction.dialog_min_width_major : R.fraction.dialog_min_width_minor, 1, 1));
		// Set in onResume, when the window exists, and applied again on every resume, so the width
		// follows a rotation.
		getDialog().getWindow().setAttributes(p);
	}

	private static void showText(TextView textView, String text) {
		textView.setText(text);
		// GONE rather than INVISIBLE, so a missing title or message takes no space.
		textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}

	private void handleChoiceSelected(PromptDialogChoice choice) {
		// The callback runs before the dismissal, while the dialog still has its activity.
		if (mCallback != null) {
			mCallback.onChoiceSelected(this, choice);
		}
		// dismissAllowingStateLoss does not throw when the activity has already saved its state,
		// as plain dismiss would.
		dismissAllowingStateLoss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Called on back or a touch outside; dismissing after a choice does not cancel, so a
		// picked choice never reaches onCancel.
		super.onCancel(dialog);
		if (mCallback != null) {
			mCallback.onCancel(this);
		}
	}

	/**
	 * The task is skipped when the dialog has no activity.
	 */
	public void withActivity(BaseFragment.ActivityTask<A> task) {
		// getActivity returns null while the fragment is not attached, for example after the
		// dismissal, and then the task does not run.
		A activity = getBaseActivity();
		if (activity != null) {
			task.performTask(activity);
		}
	}

	/**
	 * Unchecked: the host activity must be an A.
	 */
	@SuppressWarnings("unchecked")
	public A getBaseActivity() {
		return (A) getActivity();
	}
}
