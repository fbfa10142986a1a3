/*
 * Does the background work for the ask-question screen: it looks up the user's location to measure
 * the distance to the product, and it sends the question text for a product. Results go back
 * through withUiFragment to AskQuestionFragment or through withActivity to AskQuestionActivity.
 * After a successful send, a prompt lets the user open the new conversation or finish, and either
 * way the ask screen is closed.
 */
package com.dorrenia.wishlocal.activity.messages.ask;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.messages.conversation.ConversationActivity;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.SendTextMessageService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;

import java.util.ArrayList;

public class AskQuestionServiceFragment extends ServiceFragment<AskQuestionActivity> {
    /**
     * The location callback now in use; only one is kept at a time.
     */
    private CancellableLocationManagerCallback mLocationManagerCallback;

    private SendTextMessageService mSendTextMessageService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        mSendTextMessageService = new SendTextMessageService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();

        // Besides pending sends, stops any outstanding location lookup.
        mSendTextMessageService.cancelAllRequests();
        cleanupLocationManagerCallback();
    }

    /**
     * Marks the current location callback cancelled and drops it, so calling this twice or with no
     * lookup pending does nothing more.
     */
    private void cleanupLocationManagerCallback() {
        if (mLocationManagerCallback != null) {
            mLocationManagerCallback.setCancelled(true);
            mLocationManagerCallback = null;
        }
    }

    public void calculateDistanceFromProduct(final WishProduct product) {
        // Cancels any earlier lookup first, so only the latest call's result can update the
        // fragment.
        cleanupLocationManagerCallback();
        mLocationManagerCallback = new CancellableLocationManagerCallback() {
            @Override
            public void onLocationLoaded(final WishLocation location) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, AskQuestionFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, AskQuestionFragment fragment) {
                        Location currentLocation = new Location("");
                        currentLocation.setLatitude(location.getLatitude());
                        currentLocation.setLongitude(location.getLongitude());

                        Location productLocation = new Location("");
                        productLocation.setLatitude(product.getLocation().getLatitude());
                        productLocation.setLongitude(product.getLocation().getLongitude());

                        // Location.distanceTo gives the straight-line distance in meters between
                        // the user's position and the product's.
                        double distanceMeters = currentLocation.distanceTo(productLocation);
                        fragment.updateDistanceFromProduct(distanceMeters, location.getCountryCode());
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }

            @Override
            public void onLocationLoadFailed(WishLocation lastSeenLocation) {
            }
        };
        LocationManager.getInstance().getLocation(mLocationManagerCallback);
    }

    public void askQuestion(String productId, String message) {
        withActivity(new BaseFragment.ActivityTask<AskQuestionActivity>() {
            @Override
            public void performTask(AskQuestionActivity activity) {
                // The loading dialog is shown before the request is made; both the success and the
                // failure path hide it.
                activity.showLoadingDialog();
            }
        });

        mSendTextMessageService.requestService(productId, null, message, new SendTextMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withActivity(new BaseFragment.ActivityTask<AskQuestionActivity>() {
                    @Override
                    public void performTask(AskQuestionActivity activity) {
                        activity.hideLoadingDialog();

                        ArrayList<PromptDialogChoice> choices = new ArrayList<>();
                        choices.add(new PromptDialogChoice(activity.getString(R.string.view_message),
                                3, true));
                        choices.add(new PromptDialogChoice(activity.getString(R.string.done),
                                4, false));
                        PromptDialogFragment<BaseActivity> dialog = PromptDialogFragment.createDialog(
                                activity.getString(R.string.question_sent),
                                activity.getString(R.string.seller_received_question),
                                choices);
                        // Dismissing the prompt opens the conversation, the same as choosing "view
                        // message".
                        activity.startDialog(dialog, new PromptDialogFragment.PromptDialogCallback() {
                            @Override
                            public void onCancel(PromptDialogFragment fragment) {
                                handleAskQuestionCompletion(messageThreadId);
                            }

                            @Override
                            public void onChoiceSelected(PromptDialogFragment fragment, PromptDialogChoice choice) {
                                // Choice 3 is "view message"
                                if (choice.getChoiceId() == 3) {
                                    handleAskQuestionCompletion(messageThreadId);
                                } else {
                                    // Any other choice only closes the ask screen.
                                    handleAskQuestionCompletion(null);
                                }
                            }
                        });
                    }
                });
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String message) {
                withActivity(new BaseFragment.ActivityTask<AskQuestionActivity>() {
                    @Override
                    public void performTask(AskQuestionActivity activity) {
                        // Falls back to a generic error text when the service gives no message.
                        String displayMessage = message != null ? message : activity.getString(R.string.error_sending_question);

                        activity.hideLoadingDialog();
                        activity.startDialog(PromptDialogFragment.createErrorDialog(displayMessage));
                    }
                });
            }
        });
    }

    /**
     * A non-null thread id opens that conversation and then closes this screen; null only closes
     * it.
     */
    private void handleAskQuestionCompletion(final String messageThreadId) {
        if (messageThreadId != null) {
            withActivity(new BaseFragment.ActivityTask<AskQuestionActivity>() {
                @Override
                public void performTask(AskQuestionActivity activity) {
                    Intent intent = new Intent();
                    intent.setClass(activity, ConversationActivity.class);
                    intent.putExtra(ConversationActivity.EXTRA_MESSAGE_THREAD_ID, messageThreadId);
                    activity.startActivity(intent);
                    activity.finishActivity();
                }
            });
        } else {
            withActivity(new BaseFragment.ActivityTask<AskQuestionActivity>() {
                @Override
                public void performTask(AskQuestionActivity activity) {
                    activity.finishActivity();
                }
            });
        }
    }
}
