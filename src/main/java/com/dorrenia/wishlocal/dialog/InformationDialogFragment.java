/*
 * Shows a server-described information dialog with optional image, title, message and secondary
 * button, and turns button presses into analytics events and deep links. createDialog packs the
 * model into the arguments and may refuse to build the dialog while its silence period, stored in
 * preferences, is running. onCreate starts that period and logs the impression once per fresh
 * creation, and onCreateView fills the views. The button handlers log, dismiss and post the deep
 * link to the main looper against the attached activity.
 */
package com.dorrenia.wishlocal.dialog;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishInformationDialog;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.link.DeepLink;
import com.dorrenia.wishlocal.link.DeepLinkManager;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.DisplayUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;

/**
 * A is the activity type handed to tasks in withActivity; createDialog always uses BaseActivity.
 */
public class InformationDialogFragment<A extends BaseActivity> extends DialogFragment {
    private static final String ARGUMENT_INFORMATION_DIALOG = "ArgumentInformationDialog";
    /**
     * Followed by the dialog id, names the preference holding the time in milliseconds until which
     * that dialog stays silent.
     */
    private static final String PREFERENCE_SILENCE_PREFIX = "InformationDialogSilence_";

    private WishInformationDialog mInformationDialog;

    private Handler mHandler;

    private boolean mClosed;

    public static InformationDialogFragment<BaseActivity> createDialog(WishInformationDialog informationDialog) {
        return createDialog(informationDialog, true);
    }

    /**
     * Returns null when validateSilencing is set and the stored deadline is still ahead; a missing
     * key (-1) or any non-positive value means no silence. A deadline 5000 ms after now returns
     * null, while one already passed returns the fragment.
     */
    public static InformationDialogFragment<BaseActivity> createDialog(WishInformationDialog informationDialog, boolean validateSilencing) {
        InformationDialogFragment<BaseActivity> informationDialogFragment = new InformationDialogFragment<BaseActivity>();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_INFORMATION_DIALOG, informationDialog);
        informationDialogFragment.setArguments(arguments);
        if (validateSilencing) {
            long currentTime = System.currentTimeMillis();
            long silenceTime = PreferenceUtil.getLong(PREFERENCE_SILENCE_PREFIX + informationDialog.getDialogId(), -1);
            if (silenceTime > 0) {
                if (silenceTime > currentTime) {
                    // We are in a silence interval
                    informationDialogFragment = null;
                }
            }
        }
        return informationDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        mInformationDialog = arguments.getParcelable(ARGUMENT_INFORMATION_DIALOG);

        // Runs only on first creation, not on restore, so a rotation neither extends the silence
        // nor logs a second impression. An interval of 3600 seconds stores now plus 3,600,000 ms.
        if (savedInstanceState == null) {
            if (mInformationDialog.getSilenceIntervalSeconds() > 0) {
                long currentTime = System.currentTimeMillis();
                long silenceUntilTime = currentTime + 1000 * mInformationDialog.getSilenceIntervalSeconds();
                PreferenceUtil.setLong(PREFERENCE_SILENCE_PREFIX + mInformationDialog.getDialogId(), silenceUntilTime);
            }

            // A negative event id means no tracking; the button events follow the same rule.
            if (mInformationDialog.getImpressionEventId() >= 0) {
                WishAnalyticsLogger.trackEvent(mInformationDialog.getImpressionEventId());
            }
        }

        mClosed = false;
        mHandler = new Handler(Looper.getMainLooper());

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_dialog_fragment, container, false);

        // Image, title and message are each made visible only when the model has one; the primary
        // button is always wired.
        if (mInformationDialog.getImage() != null) {
            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.information_dialog_fragment_image);
            imageView.setPlaceholderColor(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background));
            imageView.setVisibility(View.VISIBLE);
            imageView.setImage(mInformationDialog.getImage());
        }

        if (mInformationDialog.getTitle() != null) {
            TextView titleView = (TextView) view.findViewById(R.id.information_dialog_fragment_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(mInformationDialog.getTitle());
        }
        if (mInformationDialog.getMessage() != null) {
            TextView messageView = (TextView) view.findViewById(R.id.information_dialog_fragment_message);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(mInformationDialog.getMessage());
        }

        TextView buttonView = (TextView) view.findViewById(R.id.information_dialog_fragment_button);
        buttonView.setText(mInformationDialog.getButtonText());
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction();
            }
        });
        // Without secondary text the secondary button is neither shown nor given a click handler.
        if (mInformationDialog.getSecondaryButtonText() != null) {
            TextView secondaryButtonView = (TextView) view.findViewById(R.id.information_dialog_fragment_secondary_button);
            secondaryButtonView.setVisibility(View.VISIBLE);
            secondaryButtonView.setText(mInformationDialog.getSecondaryButtonText());
            secondaryButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSecondaryAction();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Width is set here, once the dialog window exists, overriding the layout width on each
        // resume.
        if (getDialog() != null) {
            WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
            p.width = getDialogWidth();
            getDialog().getWindow().setAttributes(p);
        }
    }

    /**
     * Marks the dialog closed however it was dismissed, including back press or a touch outside.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!mClosed) {
            mClosed = true;
        }
        super.onDismiss(dialogInterface);
    }

    /**
     * Multiplies the display width by a fraction resource, the minor one in portrait (width below
     * height) and the major one otherwise. A 1080 by 1920 portrait display with a minor fraction
     * of 0.9 gives 972; without a dialog the result is 0.
     */
    private int getDialogWidth() {
        int width = 0;
        if (getDialog() != null) {
            Point size = DisplayUtil.getDisplaySize();
            width = size.x;
            int height = size.y;

            float minWidthFraction;
            if (width < height) {
                minWidthFraction = getResources().getFraction(R.fraction.dialog_min_width_minor, 1, 1);
            } else {
                minWidthFraction = getResources().getFraction(R.fraction.dialog_min_width_major, 1, 1);
            }
            width = (int) (width * minWidthFraction);
        }
        return width;
    }

    /**
     * Runs the task only while the fragment has an activity; otherwise the task is dropped
     * silently.
     */
    public void withActivity(BaseFragment.ActivityTask<A> task) {
        A activity = getBaseActivity();
        if (activity != null) {
            task.performTask(activity);
        }
    }

    /**
     * Unchecked cast of the attached activity to A; the type is not verified.
     */
    @SuppressWarnings("unchecked")
    public A getBaseActivity() {
        return (A) getActivity();
    }

    /**
     * Dismissing with state loss allowed avoids the IllegalStateException that a normal dismiss
     * throws after the activity has saved its state.
     */
    public void cancel() {
        mClosed = true;
        dismissAllowingStateLoss();
    }

    /**
     * Logs the button event first, so the click counts even if no action follows. With an action,
     * the dialog is dismissed, the activity is captured and the deep link is posted to run later
     * on the main thread; without one, the press just closes the dialog.
     */
    protected void performAction() {
        if (mInformationDialog != null && mInformationDialog.getButtonEventId() >= 0) {
            WishAnalyticsLogger.trackEvent(mInformationDialog.getButtonEventId());
        }

        if (mInformationDialog != null && mInformationDialog.getButtonAction() != null) {
            final String action = mInformationDialog.getButtonAction();
            mClosed = true;
            dismissAllowingStateLoss();

            withActivity(new BaseFragment.ActivityTask<A>() {
                @Override
                public void performTask(final A baseActivity) {
                    // Posting defers the deep link until the current click handling has returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DeepLinkManager.processDeepLink(baseActivity, new DeepLink(action));
                        }
                    });
                }
            });
        } else {
            cancel();
        }
    }

    /**
     * Follows the same flow as performAction, driven by the secondary event id and action.
     */
    protected void performSecondaryAction() {
        if (mInformationDialog != null && mInformationDialog.getSecondaryButtonEventId() >= 0) {
            WishAnalyticsLogger.trackEvent(mInformationDialog.getSecondaryButtonEventId());
        }

        if (mInformationDialog != null && mInformationDialog.getSecondaryButtonAction() != null) {
            final String action = mInformationDialog.getSecondaryButtonAction();
            mClosed = true;
            dismissAllowingStateLoss();

            withActivity(new BaseFragment.ActivityTask<A>() {
                @Override
                public void performTask(final A baseActivity) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DeepLinkManager.processDeepLink(baseActivity, new DeepLink(action));
                        }
                    });
                }
            });
        } else {
            cancel();
        }
    }
}
