/*
 * Does the background work for the offer screen: a location lookup that gives the distance to the
 * product, and the send-offer request made through SendOfferMessageService. Results go back
 * through withUiFragment and withActivity instead of direct references. Sending shows a loading
 * dialog, and both success and failure hide it again. A counter offer then ends through the
 * activity's completion handler. A plain offer shows a prompt that either opens the conversation
 * or just closes. cancelAllRequests cancels the send service and drops any pending location
 * callback.
 */
package com.dorrenia.wishlocal.activity.messages.offer;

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
import com.dorrenia.wishlocal.api.service.standalone.SendOfferMessageService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;

import java.util.ArrayList;

public class MakeOfferServiceFragment extends ServiceFragment<MakeOfferActivity> {
    /**
     * Holds at most one pending location callback. Each new lookup cancels and replaces the one
     * before it.
     */
    private CancellableLocationManagerCallback mLocationManagerCallback;

    private SendOfferMessageService mSendOfferMessageService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();
        // cancelAllRequests uses this service without a null check, so it relies on
        // initializeServices having run first.
        mSendOfferMessageService = new SendOfferMessageService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();
        mSendOfferMessageService.cancelAllRequests();
        cleanupLocationManagerCallback();
    }

    /**
     * Marks the pending callback cancelled and drops the reference. With nothing pending it does
     * nothing, so it can be called more than once.
     */
    private void cleanupLocationManagerCallback() {
        if (mLocationManagerCallback != null) {
            mLocationManagerCallback.setCancelled(true);
            mLocationManagerCallback = null;
        }
    }

    public void calculateDistanceFromProduct(final WishProduct product) {
        // Any earlier lookup is cancelled first, so only the newest callback is kept.
        cleanupLocationManagerCallback();
        mLocationManagerCallback = new CancellableLocationManagerCallback() {
            @Override
            public void onLocationLoaded(final WishLocation location) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, MakeOfferFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, MakeOfferFragment fragment) {
                        // The two Location objects, with an empty provider, exist only to use
                        // distanceTo between the user's position and the product's.
                        Location loc1 = new Location("");
                        loc1.setLatitude(location.getLatitude());
                        loc1.setLongitude(location.getLongitude());

                        Location loc2 = new Location("");
                        loc2.setLatitude(product.getLocation().getLatitude());
                        loc2.setLongitude(product.getLocation().getLongitude());

                        // Delivered to the main-content fragment by its tag.
                        fragment.updateDistanceFromProduct(loc1.distanceTo(loc2), location.getCountryCode());
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }

            @Override
            public void onLocationLoadFailed(WishLocation defaultLocation) {}
        };
        LocationManager.getInstance().getLocation(mLocationManagerCallback);
    }

    public void sendOffer(String productId, String messageThreadId, String localizedCurrencyCode, double offerValue, final boolean isCounterOffer) {
        withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
            @Override
            public void performTask(MakeOfferActivity activity) {
                // Shown before the request starts. Both callbacks below hide it.
                activity.showLoadingDialog();
            }
        });

        // The onSuccess parameter shadows messageThreadId, so the prompt handlers use the thread
        // id returned by the service rather than the one passed in.
        mSendOfferMessageService.requestService(productId, messageThreadId, localizedCurrencyCode, offerValue, isCounterOffer, new SendOfferMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                    @Override
                    public void performTask(MakeOfferActivity activity) {
                        activity.hideLoadingDialog();

                        // A counter offer skips the prompt and closes through the activity.
                        if (isCounterOffer) {
                            activity.handleCounterOfferCompletion();
                        } else {
                            ArrayList<PromptDialogChoice> choices = new ArrayList<>();
                            choices.add(new PromptDialogChoice(activity.getString(R.string.view_message), 3, true));
                            choices.add(new PromptDialogChoice(activity.getString(R.string.done), 4, false));

                            PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createDialog(activity.getString(R.string.offer_sent), activity.getString(R.string.seller_received_offer), choices);
                            activity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
                                @Override
                                public void onCancel(PromptDialogFragment fragment) {
                                    // Dismissing the prompt behaves the same as choice 3, so the
                                    // conversation still opens.
                                    handleOfferCompletion(messageThreadId);
                                }

                                @Override
                                public void onChoiceSelected(PromptDialogFragment fragment, PromptDialogChoice choice) {
                                    // Choice 3 opens the conversation, anything else just closes
                                    if (choice.getChoiceId() == 3) {
                                        handleOfferCompletion(messageThreadId);
                                    } else {
                                        handleOfferCompletion(null);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                    @Override
                    public void performTask(MakeOfferActivity activity) {
                        String message;
                        // A null server message falls back to the generic error_sending_offer
                        // string.
                        if (errorMessage != null) {
                            message = errorMessage;
                        } else {
                            message = activity.getString(R.string.error_sending_offer);
                        }
                        activity.hideLoadingDialog();
                        activity.startDialog(PromptDialogFragment.createErrorDialog(message));
                    }
                });
            }
        });
    }

    /**
     * With a thread id, this opens that conversation and then finishes, so going back from the
     * conversation does not return to the offer screen. With null, it only finishes.
     */
    private void handleOfferCompletion(final String messageThreadId) {
        if (messageThreadId != null) {
            withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                @Override
                public void performTask(MakeOfferActivity activity) {
                    Intent messageIntent = new Intent();
                    messageIntent.setClass(activity, ConversationActivity.class);
                    messageIntent.putExtra(ConversationActivity.EXTRA_MESSAGE_THREAD_ID, messageThreadId);

                    activity.startActivity(messageIntent);
                    activity.finishActivity();
                }
            });
        } else {
            withActivity(new BaseFragment.ActivityTask<MakeOfferActivity>() {
                @Override
                public void performTask(MakeOfferActivity activity) {
                    activity.finishActivity();
                }
            });
        }
    }
}
