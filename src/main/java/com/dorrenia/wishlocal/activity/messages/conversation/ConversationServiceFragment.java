/*
 * Runs the server requests and screen launches behind a conversation screen. It hands results to
 * the ConversationFragment registered under BaseActivity.FRAGMENT_TAG_MAIN_CONTENT through
 * withUiFragment, or to the ConversationActivity through withActivity. Message loading uses three
 * separate GetMessageThreadService instances: older pages, newer pages, and the refresh after a
 * send. Each of them has its own pending state and its own cancellation. After any successful
 * send, and after the offer screen returns OK for a counter offer, completeMessageSend fetches the
 * messages after the fragment's last shown message id and picks the fragment handler from a
 * MessageSentActionMode. Services are created in initializeServices and cancelled together in
 * cancelAllRequests, which also cancels a pending location lookup.
 */
package com.dorrenia.wishlocal.activity.messages.conversation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.activity.messages.offer.MakeOfferActivity;
import com.dorrenia.wishlocal.activity.messages.phonenumber.SharePhoneNumberActivity;
import com.dorrenia.wishlocal.activity.product.details.MarkProductSoldActivity;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishMessage;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishTips;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.BlockUserService;
import com.dorrenia.wishlocal.api.service.standalone.GetMessageThreadService;
import com.dorrenia.wishlocal.api.service.standalone.GetTipsService;
import com.dorrenia.wishlocal.api.service.standalone.MarkProductRemovedService;
import com.dorrenia.wishlocal.api.service.standalone.ParseImageChooserIntentService;
import com.dorrenia.wishlocal.api.service.standalone.SendAcceptLocationMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendAcceptMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendAcceptOfferMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendAcceptTimeMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendImageMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendLocationMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendLocationSuggestionMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendOfferMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendPhoneNumberMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendTextMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendTimeSuggestionMessageService;
import com.dorrenia.wishlocal.api.service.standalone.UploadImageService;
import com.dorrenia.wishlocal.api.service.standalone.ViewMessageService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.location.CancellableLocationManagerCallback;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.util.DateUtil;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;
import java.util.Date;

public class ConversationServiceFragment extends ServiceFragment<ConversationActivity> {
    /**
     * Chooses which fragment handler completeMessageSend calls once the post-send refresh returns.
     * Any value other than DEFAULT also makes that refresh pass true for shouldUpdateSuggestion.
     * SHARE_PHONE_NUMBER has no handler branch of its own: it reaches handleMessageSendSuccess
     * like DEFAULT, but still requests the suggestion update.
     */
    public enum MessageSentActionMode {
        ACCEPT_OFFER,
        ACCEPT_LOCATION,
        ACCEPT_TIME,
        SHARE_PHONE_NUMBER,
        DEFAULT
    }
    /**
     * Page size for every thread fetch: older pages, newer pages and the refresh after a send. If
     * more than 40 messages arrive after the last shown one, the rest are reported through
     * a false noMoreItems instead of being returned.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * Loads older messages, including the first page of a conversation. Its pending state is what
     * isMessageBackLoadingPending reports.
     */
    private GetMessageThreadService mGetMessageThreadService;
    /**
     * Loads messages newer than a given id. It is a separate instance from the back loader so that
     * isMessageForwardLoadingPending tracks forward loads alone.
     */
    private GetMessageThreadService mForwardGetMessageThreadService;
    /**
     * Used only by completeMessageSend. It is included in isMessageSendPending, so a send still
     * counts as pending until its follow-up refresh has finished, not just until the message is
     * accepted by the server.
     */
    private GetMessageThreadService mMessageSendGetMessageThreadService;
    /**
     * One send service per message kind. All ten of these fields are checked by
     * isMessageSendPending and cancelled in cancelAllRequests.
     */
    private SendTextMessageService mSendTextMessageService;
    private SendLocationMessageService mSendLocationMessageService;
    private SendImageMessageService mSendImageMessageService;
    private SendOfferMessageService mSendOfferMessageService;
    private SendLocationSuggestionMessageService mSendLocationSuggestionMessageService;
    private SendTimeSuggestionMessageService mSendTimeSuggestionMessageService;
    private SendPhoneNumberMessageService mSendPhoneNumberMessageService;
    private SendAcceptOfferMessageService mSendAcceptOfferMessageService;
    private SendAcceptLocationMessageService mSendAcceptLocationMessageService;
    private SendAcceptTimeMessageService mSendAcceptTimeMessageService;
    /**
     * Uploads a picked bitmap and returns the image URL, which mSendImageMessageService then posts
     * as the message.
     */
    private UploadImageService mUploadImageService;
    /**
     * Turns the chooser intent plus its result data into a Bitmap. This is the first network-free
     * step of the image send chain.
     */
    private ParseImageChooserIntentService mParseImageChooserIntentService;
    private MarkProductRemovedService mMarkProductRemovedService;
    private BlockUserService mBlockUserService;
    private GetTipsService mGetTipsService;
    /**
     * Callback of the most recent distance lookup, or null when none is held.
     * calculateDistanceFromSource replaces it on each call, and cleanupLocationManagerCallback
     * flags it cancelled before dropping it.
     */
    private CancellableLocationManagerCallback mLocationManagerCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        // The superclass sets up first, then every service field used by this class is created.
        // cancelAllRequests dereferences all of these fields, so they must be assigned before it
        // runs.
        super.initializeServices();

        mGetMessageThreadService = new GetMessageThreadService();
        mForwardGetMessageThreadService = new GetMessageThreadService();
        mMessageSendGetMessageThreadService = new GetMessageThreadService();
        mSendTextMessageService = new SendTextMessageService();
        mSendLocationMessageService = new SendLocationMessageService();
        mSendImageMessageService = new SendImageMessageService();
        mSendOfferMessageService = new SendOfferMessageService();
        mSendLocationSuggestionMessageService = new SendLocationSuggestionMessageService();
        mSendTimeSuggestionMessageService = new SendTimeSuggestionMessageService();
        mSendPhoneNumberMessageService = new SendPhoneNumberMessageService();
        mSendAcceptOfferMessageService = new SendAcceptOfferMessageService();
        mSendAcceptLocationMessageService = new SendAcceptLocationMessageService();
        mSendAcceptTimeMessageService = new SendAcceptTimeMessageService();
        mUploadImageService = new UploadImageService();
        mParseImageChooserIntentService = new ParseImageChooserIntentService();
        mMarkProductRemovedService = new MarkProductRemovedService();
        mBlockUserService = new BlockUserService();
        mGetTipsService = new GetTipsService();
    }

    @Override
    protected void cancelAllRequests() {
        // Cancels each service held in a field plus the pending location lookup.
        // ViewMessageService instances created in markMessageViewed are local variables, so
        // nothing here reaches them.
        super.cancelAllRequests();

        mGetMessageThreadService.cancelAllRequests();
        mForwardGetMessageThreadService.cancelAllRequests();
        mMessageSendGetMessageThreadService.cancelAllRequests();
        mSendTextMessageService.cancelAllRequests();
        mSendLocationMessageService.cancelAllRequests();
        mSendImageMessageService.cancelAllRequests();
        mSendOfferMessageService.cancelAllRequests();
        mSendLocationSuggestionMessageService.cancelAllRequests();
        mSendTimeSuggestionMessageService.cancelAllRequests();
        mSendPhoneNumberMessageService.cancelAllRequests();
        mUploadImageService.cancelAllRequests();
        mParseImageChooserIntentService.cancelAllRequests();
        cleanupLocationManagerCallback();
        mMarkProductRemovedService.cancelAllRequests();
        mBlockUserService.cancelAllRequests();
        mSendAcceptOfferMessageService.cancelAllRequests();
        mSendAcceptLocationMessageService.cancelAllRequests();
        mSendAcceptTimeMessageService.cancelAllRequests();
        mGetTipsService.cancelAllRequests();
    }

    /**
     * Flags the held location callback as cancelled and forgets it. When no lookup is held it does
     * nothing, so both cancelAllRequests and calculateDistanceFromSource can call it
     * unconditionally.
     */
    private void cleanupLocationManagerCallback() {
        if (mLocationManagerCallback != null) {
            mLocationManagerCallback.setCancelled(true);
            mLocationManagerCallback = null;
        }
    }

    /**
     * Gets the device location from LocationManager and reports its straight-line distance to
     * sourceLocation, in meters, to the fragment together with the device's country code. An
     * earlier lookup is cancelled first, so at most one callback is held by this class at a time.
     */
    public void calculateDistanceFromSource(final WishLocation sourceLocation) {
        cleanupLocationManagerCallback();

        mLocationManagerCallback = new CancellableLocationManagerCallback() {
            @Override
            public void onLocationLoaded(final WishLocation location) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        // Two android.location.Location objects are built only to use
                        // Location.distanceTo. Only latitude and longitude are set on them; the
                        // provider name is left empty.
                        Location loc1 = new Location("");
                        loc1.setLatitude(location.getLatitude());
                        loc1.setLongitude(location.getLongitude());

                        Location loc2 = new Location("");
                        loc2.setLatitude(sourceLocation.getLatitude());
                        loc2.setLongitude(sourceLocation.getLongitude());

                        // distanceTo returns meters over the earth's surface. For example, two
                        // points one degree of latitude apart at the same longitude give roughly
                        // 111,000.
                        float distanceInMeters = loc1.distanceTo(loc2);

                        // The country code comes from the device location, not from the source
                        // location.
                        fragment.updateDistanceFromSource(distanceInMeters, location.getCountryCode());
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }

            @Override
            public void onLocationLoadFailed(final WishLocation location) {
                /* no-op */
            }
        };
        LocationManager.getInstance().getLocation(mLocationManagerCallback);
    }

    /**
     * True while an older-page or first-page load is in flight.
     */
    public boolean isMessageBackLoadingPending() {
        return mGetMessageThreadService.isPending();
    }

    /**
     * True while a newer-message load is in flight.
     */
    public boolean isMessageForwardLoadingPending() {
        return mForwardGetMessageThreadService.isPending();
    }

    /**
     * Reports a send as unfinished while any send service or the post-send refresh is in flight.
     * Image upload and chooser parsing are separate services and are not among those checked here.
     */
    public boolean isMessageSendPending() {
        return (mSendLocationMessageService.isPending() ||
                mSendImageMessageService.isPending() ||
                mSendLocationMessageService.isPending() ||
                mSendTextMessageService.isPending() ||
                mSendOfferMessageService.isPending() ||
                mSendLocationSuggestionMessageService.isPending() ||
                mSendTimeSuggestionMessageService.isPending() ||
                mSendPhoneNumberMessageService.isPending() ||
                mSendAcceptOfferMessageService.isPending() ||
                mSendAcceptLocationMessageService.isPending() ||
                mSendAcceptTimeMessageService.isPending() ||
                mMessageSendGetMessageThreadService.isPending());
    }

    /**
     * Fetches up to PAGE_SIZE messages newer than afterId; the before-id argument is null. The
     * caller's shouldUpdateSuggestion flag is passed through to the service unchanged.
     */
    public void forwardLoadMessages(final String messageThreadId, final String afterId,
                                    final boolean shouldUpdateSuggestion) {
        mForwardGetMessageThreadService.requestService(messageThreadId, null, afterId,
                PAGE_SIZE, shouldUpdateSuggestion, new GetMessageThreadService.SuccessCallback() {
            @Override
            public void onSuccess(final WishMessageThread messageThread,
                                  final ArrayList<WishMessage> newMessages,
                                  final boolean noMoreItems) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        // The thread object can come back null. Only a non-null thread updates the
                        // suggestion text, but the messages and noMoreItems are handed over either
                        // way. Unlike the back load, the fragment's stored thread is not replaced.
                        if (messageThread != null) {
                            fragment.updateSuggestionText(messageThread);
                        }
                        fragment.handleForwardLoadingSuccess(newMessages, noMoreItems);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            // A forward-load failure shows no dialog. The error text is dropped, and the fragment
            // only hears handleForwardLoadingErrored.
            @Override
            public void onFailure(final String errorMessage) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        fragment.handleForwardLoadingErrored();
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    /**
     * Fetches up to PAGE_SIZE messages older than beforeId; the after-id argument is null. A null
     * beforeId marks the initial load. For example, the first open passes null, which requests the
     * suggestion update and shows a dialog on failure. A later call with a non-null id passes
     * false and fails without a dialog.
     */
    public void backLoadMessages(final String messageThreadId, final String beforeId) {
        final boolean shouldUpdateSuggestion = beforeId == null;
        mGetMessageThreadService.requestService(messageThreadId, beforeId, null,
                PAGE_SIZE, shouldUpdateSuggestion, new GetMessageThreadService.SuccessCallback() {

            @Override
            public void onSuccess(final WishMessageThread messageThread,
                                  final ArrayList<WishMessage> newMessages,
                                  final boolean noMoreItems) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        // Back loads are the only path in this class that calls setMessageThread.
                        // Thread-level data on the fragment is therefore refreshed by the first
                        // page and older pages, not by forward loads or post-send refreshes.
                        if (messageThread != null) {
                            fragment.setMessageThread(messageThread);
                            fragment.updateSuggestionText(messageThread);
                        }
                        fragment.handleBackLoadingSuccess(newMessages, noMoreItems);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        // Only a failed initial load shows the server's error message. A failed
                        // older page just reports handleBackLoadingErrored to the fragment.
                        if (beforeId == null) {
                            activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                        }
                        fragment.handleBackLoadingErrored();
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    /**
     * Starts a four-step image send: pick with the chooser, parse to a Bitmap, upload, then post
     * the URL. The result callback is registered first, and the request code it returns is the one
     * passed to startActivityForResult, so the activity can route the chooser result back to this
     * callback.
     */
    public void sendImageMessage(final String productId, final String messageThreadId) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                // Kept final because the parse service needs this original chooser intent as well
                // as the returned data.
                final Intent intent = IntentUtil.getImageChooserIntent();
                int activityResultId = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, final Intent data) {
                        switch (resultCode) {
                            case Activity.RESULT_OK: {
                                withActivity(new ActivityTask<ConversationActivity>() {
                                    @Override
                                    public void performTask(ConversationActivity activity) {
                                        // This loading dialog stays up through parsing, upload and
                                        // sending. Every later failure hides it, and
                                        // completeMessageSend hides it after the refresh, whether
                                        // that refresh succeeds or fails.
                                        activity.showLoadingDialog();
                                    }
                                });
                                mParseImageChooserIntentService.requestService(intent, data, new ParseImageChooserIntentService.SuccessCallback() {
                                    @Override
                                    public void onSuccess(Bitmap image) {
                                        // Passing a Bitmap selects the private upload overload
                                        // rather than the public URL one.
                                        sendImageMessage(productId, messageThreadId, image);
                                    }
                                }, new ApiService.DefaultFailureCallback() {
                                    @Override
                                    public void onFailure(String errorMessage) {
                                        withActivity(new ActivityTask<ConversationActivity>() {
                                            @Override
                                            public void performTask(ConversationActivity activity) {
                                                activity.hideLoadingDialog();
                                                String msg = activity.getString(R.string.problem_opening_selected_image);
                                                activity.startDialog(PromptDialogFragment.createErrorDialog(msg));
                                            }
                                        });
                                    }
                                });
                                break;
                            }
                            // Nothing was started, so there is no dialog to hide and no message.
                            case Activity.RESULT_CANCELED: {
                                break;
                            }
                            // Any other result code is shown as an image-open problem. The loading
                            // dialog was never shown on this path, so none is hidden.
                            default: {
                                withActivity(new ActivityTask<ConversationActivity>() {
                                    @Override
                                    public void performTask(ConversationActivity activity) {
                                        String msg = activity.getString(R.string.problem_opening_selected_image);
                                        activity.startDialog(PromptDialogFragment.createErrorDialog(msg));
                                    }
                                });
                            }
                        }
                    }
                });
                activity.startActivityForResult(intent, activityResultId);
            }
        });
    }

    /**
     * Uploads the bitmap to the "ticket-image-uploads" destination and forwards the returned URL
     * to the String overload. On failure it hides the loading dialog opened by the chooser path
     * and shows the server's message.
     */
    private void sendImageMessage(final String productId, final String messageThreadId, Bitmap image) {
        mUploadImageService.requestService(image, "ticket-image-uploads", new UploadImageService.SuccessCallback() {
            @Override
            public void onSuccess(final String imageUrl, String imageName) {
                sendImageMessage(productId, messageThreadId, imageUrl);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Posts an image message by URL and, on success, refreshes from the fragment's last shown
     * message in DEFAULT mode. It shows no loading dialog itself; the chooser path opens it before
     * parsing.
     */
    public void sendImageMessage(final String productId, final String messageThreadId,
                                 final String imageUrl) {
        mSendImageMessageService.requestService(productId, messageThreadId, imageUrl,
                new SendImageMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.DEFAULT);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        // A null server message falls back to the generic error_sending_message
                        // string, so the error dialog is given a string from the service or from
                        // resources.
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Plain location share: the same picker flow with isSuggestion set to false.
     */
    public void sendLocationMessage(final String productId, final String messageThreadId) {
        sendLocationMessage(productId, messageThreadId, false);
    }

    /**
     * Opens LocationPickerActivity with its suggestion option enabled. On OK, the picked location
     * is either sent as a plain location message or, when isSuggestion is true, sent as a
     * suggestion. The suggestion text comes from chat_suggest_location filled with the location's
     * most precise name.
     */
    public void sendLocationMessage(final String productId, final String messageThreadId, final boolean isSuggestion) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                Intent intent = new Intent();
                intent.setClass(activity, LocationPickerActivity.class);
                intent.putExtra(LocationPickerActivity.EXTRA_SUGGESTION_ALLOWED, true);
                // The fragment's getString is used here at launch time. The button label for a
                // nearby suggestion is fixed before the picker opens.
                intent.putExtra(LocationPickerActivity.EXTRA_SUGGESTION_TEXT, getString(R.string.suggest_nearby_location));
                int activityResultId = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        switch (resultCode) {
                            case Activity.RESULT_OK: {
                                // The picked WishLocation comes back as a parcelable extra under
                                // EXTRA_LOCATION.
                                final WishLocation location = (WishLocation) IntentUtil.getParcelableExtra(data, LocationPickerActivity.EXTRA_LOCATION);
                                if (isSuggestion) {
                                    sendLocationSuggestionMessage(productId, messageThreadId, location, getString(R.string.chat_suggest_location, location.getMostPreciseName()));
                                } else {
                                    sendLocationMessage(productId, messageThreadId, location);
                                }
                                break;
                            }
                            // Cancel sends nothing. Result codes other than the three handled
                            // cases fall through the switch and are ignored.
                            case Activity.RESULT_CANCELED: {
                                break;
                            }
                            // The location picker could not start the location service
                            case LocationPickerActivity.RESULT_MAP_ERROR: {
                                withActivity(new ActivityTask<ConversationActivity>() {
                                    @Override
                                    public void performTask(ConversationActivity activity) {
                                        String msg = activity.getString(R.string.problem_starting_location_service);
                                        activity.startDialog(PromptDialogFragment.createErrorDialog(msg));
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
                activity.startActivityForResult(intent, activityResultId);
            }

        });
    }

    /**
     * Shows the loading dialog, then posts the location. Success triggers a DEFAULT refresh, which
     * hides the dialog. Failure hides it here and shows the server message or the generic send
     * error.
     */
    public void sendLocationMessage(final String productId, final String messageThreadId, final WishLocation location) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        mSendLocationMessageService.requestService(productId, messageThreadId, location,
                new SendLocationMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.DEFAULT);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Posts a location together with its readable suggestion text, showing the loading dialog
     * first. The follow-up refresh runs in DEFAULT mode, so it passes false for
     * shouldUpdateSuggestion and ends in handleMessageSendSuccess.
     */
    public void sendLocationSuggestionMessage(final String productId, final String messageThreadId,
                                              final WishLocation location, final String message) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        // The location and the text travel in one request, so the suggestion arrives as a single
        // message.
        mSendLocationSuggestionMessageService.requestService(productId, messageThreadId, location, message,
                new SendLocationSuggestionMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.DEFAULT);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Posts the acceptance text for a suggested location and refreshes in ACCEPT_LOCATION mode.
     * The new messages then go to handleAcceptLocationSendSuccess, and the refresh requests the
     * suggestion update. This method shows no loading dialog before its request.
     */
    public void sendAcceptLocationMessage(final String productId, final String messageThreadId, final String message) {
        // The success callback type belongs to SendAcceptMessageService. The offer, location and
        // time acceptance services all use that same callback type.
        mSendAcceptLocationMessageService.requestService(productId, messageThreadId, message,
                new SendAcceptMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(),
                                MessageSentActionMode.ACCEPT_LOCATION);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Posts a suggested meeting time with its readable text. The Date is first turned into an ISO
     * date string by DateUtil.isoDateFromDate, because the service takes a string. The refresh
     * then runs in DEFAULT mode.
     */
    public void sendTimeSuggestionMessage(final String productId, final String messageThreadId,
                                          final Date date, final String message) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        mSendTimeSuggestionMessageService.requestService(productId, messageThreadId, DateUtil.isoDateFromDate(date), message,
                new SendTimeSuggestionMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.DEFAULT);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Posts the acceptance text for a suggested time and refreshes in ACCEPT_TIME mode, so
     * handleAcceptTimeSendSuccess receives the new messages. Like the location acceptance, it
     * shows no loading dialog before the request.
     */
    public void sendAcceptTimeMessage(final String productId, final String messageThreadId, final String message) {
        mSendAcceptTimeMessageService.requestService(productId, messageThreadId, message,
                new SendAcceptMessageService.SuccessCallback() {
                    @Override
                    public void onSuccess(final String messageThreadId) {
                        withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                            @Override
                            public void performTask(BaseActivity activity, ConversationFragment fragment) {
                                completeMessageSend(messageThreadId, fragment.getLastShownMessageId(),
                                        MessageSentActionMode.ACCEPT_TIME);
                            }
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                }, new ApiService.DefaultFailureCallback() {
                    @Override
                    public void onFailure(final String errorMessage) {
                        withActivity(new ActivityTask<ConversationActivity>() {
                            @Override
                            public void performTask(ConversationActivity activity) {
                                activity.hideLoadingDialog();
                                String dialogMessage = errorMessage;
                                if (dialogMessage == null) {
                                    dialogMessage = activity.getString(R.string.error_sending_message);
                                }
                                activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                            }
                        });
                    }
                });
    }

    /**
     * Opens SharePhoneNumberActivity and, on OK, sends the number it returns under
     * EXTRA_PHONE_NUMBER. Cancel and any other result code send nothing.
     */
    public void sendPhoneNumberMessage(final String productId, final String messageThreadId) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                Intent intent = new Intent();
                intent.setClass(activity, SharePhoneNumberActivity.class);
                int activityResultId = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        switch (resultCode) {
                            case Activity.RESULT_OK: {
                                String phoneNumber = data.getStringExtra(SharePhoneNumberActivity.EXTRA_PHONE_NUMBER);
                                sendPhoneNumberMessage(productId, messageThreadId, phoneNumber);
                                break;
                            }
                            case Activity.RESULT_CANCELED: {
                                break;
                            }
                        }
                    }
                });
                activity.startActivityForResult(intent, activityResultId);
            }
        });
    }

    /**
     * Shows the loading dialog, wraps the number in the chat_reach_me text and posts it as the
     * message body. The refresh runs in SHARE_PHONE_NUMBER mode, which requests the suggestion
     * update.
     */
    public void sendPhoneNumberMessage(final String productId, final String messageThreadId,
                                       final String phoneNumber) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        // The text is built from resources before the request, so the server receives the
        // formatted sentence rather than the bare number.
        String messageText = getString(R.string.chat_reach_me, phoneNumber);
        mSendPhoneNumberMessageService.requestService(productId, messageThreadId, messageText,
                new SendPhoneNumberMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.SHARE_PHONE_NUMBER);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Shows the loading dialog, posts the text, and refreshes in DEFAULT mode on success. A
     * failure hides the dialog and shows the server message, or error_sending_message when it is
     * null.
     */
    public void sendTextMessage(final String productId, final String messageThreadId,
                                final String messageText) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        mSendTextMessageService.requestService(productId, messageThreadId, messageText,
                new SendTextMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.DEFAULT);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Fetches up to PAGE_SIZE messages newer than messageId and routes them by actionMode. For
     * example, after an accepted offer the request carries shouldUpdateSuggestion true and the
     * messages go to handleAcceptOfferSendSuccess. After a plain text send it carries false and
     * they go to handleMessageSendSuccess.
     */
    private void completeMessageSend(final String messageThreadId,
                                     String messageId,
                                     final MessageSentActionMode actionMode) {

        final boolean shouldUpdateSuggestion = actionMode != MessageSentActionMode.DEFAULT;
        mMessageSendGetMessageThreadService.requestService(messageThreadId, null, messageId,
                PAGE_SIZE, shouldUpdateSuggestion, new GetMessageThreadService.SuccessCallback() {
            @Override
            public void onSuccess(final WishMessageThread messageThread,
                                  final ArrayList<WishMessage> newMessages,
                                  final boolean noMoreItems) {

                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        // Ends the busy state that the send method began. Both the success and the
                        // failure branch of this refresh hide the dialog.
                        activity.hideLoadingDialog();
                        if (actionMode == MessageSentActionMode.ACCEPT_OFFER) {
                            fragment.handleAcceptOfferSendSuccess(newMessages, noMoreItems);
                        } else if (actionMode == MessageSentActionMode.ACCEPT_LOCATION) {
                            fragment.handleAcceptLocationSendSuccess(newMessages, noMoreItems);
                        } else if (actionMode == MessageSentActionMode.ACCEPT_TIME) {
                            fragment.handleAcceptTimeSendSuccess(newMessages, noMoreItems);
                        } else {
                            fragment.handleMessageSendSuccess(newMessages, noMoreItems);
                        }
                        // The suggestion text is updated after the messages are handed over, and
                        // only when a thread object came back.
                        if (messageThread != null) {
                            fragment.updateSuggestionText(messageThread);
                        }
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        // At this point the message has already been sent; only loading the new
                        // messages failed. The server's error text is shown as it is.
                        activity.hideLoadingDialog();
                        activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    /**
     * Shows the loading dialog and posts an acceptance built from i_accept_offer filled with the
     * offer value's toFormattedString. The string is read through the application instance rather
     * than the fragment. Success refreshes in ACCEPT_OFFER mode.
     */
    public void acceptOffer(final String productId, final String messageThreadId,
                            final WishMessage offerMessage) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        mSendAcceptOfferMessageService.requestService(productId, messageThreadId,
                WishLocalApplication.getInstance().getString(R.string.i_accept_offer,
                        offerMessage.getOfferValue().toFormattedString()),
                new SendAcceptMessageService.SuccessCallback() {
            @Override
            public void onSuccess(final String messageThreadId) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        completeMessageSend(messageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.ACCEPT_OFFER);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        String dialogMessage = errorMessage;
                        if (dialogMessage == null) {
                            dialogMessage = activity.getString(R.string.error_sending_message);
                        }
                        activity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
                    }
                });
            }
        });
    }

    /**
     * Hands composing and sending to MakeOfferActivity, passing the product, the counter-offer
     * flag and the thread id. This class does not send the offer itself; it only refreshes the
     * thread when the screen returns OK.
     */
    public void sendCounterOffer(final WishProduct product, final String originalMessageThreadId) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                Intent intent = new Intent();
                intent.setClass(activity, MakeOfferActivity.class);
                IntentUtil.putParcelableExtra(intent, MakeOfferActivity.EXTRA_PRODUCT, product);
                intent.putExtra(MakeOfferActivity.EXTRA_IS_COUNTER_OFFER, true);
                intent.putExtra(MakeOfferActivity.EXTRA_MESSAGE_THREAD_ID, originalMessageThreadId);
                int activityResultId = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        switch (resultCode) {
                            case Activity.RESULT_OK: {
                                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                                    @Override
                                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                                        // The refresh uses originalMessageThreadId, because
                                        // nothing is read from the result data. No loading dialog
                                        // was shown on this path, yet completeMessageSend still
                                        // calls hideLoadingDialog.
                                        completeMessageSend(originalMessageThreadId, fragment.getLastShownMessageId(), MessageSentActionMode.DEFAULT);
                                    }
                                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                                break;
                            }
                            case Activity.RESULT_CANCELED: {
                                break;
                            }
                        }
                    }
                });
                activity.startActivityForResult(intent, activityResultId);
            }
        });
    }

    /**
     * Reports the message as viewed using a new ViewMessageService for each call, with null for
     * its last two arguments. No reference is kept, so no outcome reaches the UI and
     * cancelAllRequests cannot cancel it.
     */
    public void markMessageViewed(WishMessage message) {
        ViewMessageService viewMessageService = new ViewMessageService();
        viewMessageService.requestService(message.getMessageThreadId(), message.getMessageId(), null, null);
    }

    /**
     * Opens MarkProductSoldActivity with the product and buyer. On OK, the product returned under
     * EXTRA_PRODUCT replaces the fragment's product. Cancel leaves the product unchanged.
     */
    public void markProductSold(final WishProduct product, final WishUser buyer) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                Intent intent = new Intent();
                intent.setClass(activity, MarkProductSoldActivity.class);
                IntentUtil.putParcelableExtra(intent, MarkProductSoldActivity.EXTRA_PRODUCT, product);
                IntentUtil.putParcelableExtra(intent, MarkProductSoldActivity.EXTRA_BUYER, buyer);
                int activityResultId = activity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                        switch (resultCode) {
                            case Activity.RESULT_OK: {
                                final WishProduct updatedProduct = (WishProduct)
                                        IntentUtil.getParcelableExtra(data, MarkProductSoldActivity.EXTRA_PRODUCT);
                                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                                    @Override
                                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                                        fragment.updateProduct(updatedProduct);
                                    }
                                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                                break;
                            }
                            case Activity.RESULT_CANCELED: {
                                break;
                            }
                        }
                    }
                });
                activity.startActivityForResult(intent, activityResultId);
            }
        });
    }

    /**
     * Asks for yes/no confirmation first. Only a YES choice shows the loading dialog and calls the
     * remove service. The service returns the updated product, which is passed to the fragment.
     */
    public void markProductRemoved(final WishProduct product) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                String dialogTitle = activity.getString(R.string.are_you_sure);
                String dialogMessage = activity.getString(R.string.are_you_sure_remove_product);
                PromptDialogFragment<BaseActivity> dialogFragment = PromptDialogFragment.createYesNoDialog(dialogTitle, dialogMessage);
                activity.startDialog(dialogFragment, new PromptDialogFragment.PromptDialogCallback() {
                    @Override
                    public void onChoiceSelected(PromptDialogFragment dialog, PromptDialogChoice choice) {
                        // Choices are matched by id against CHOICE_ID_YES. Any other choice, or
                        // dismissing the dialog through onCancel, leaves the product untouched and
                        // shows no loading dialog.
                        if (choice.getChoiceId() == PromptDialogFragment.CHOICE_ID_YES) {
                            withActivity(new ActivityTask<ConversationActivity>() {
                                @Override
                                public void performTask(ConversationActivity activity) {
                                    activity.showLoadingDialog();
                                }
                            });
                            mMarkProductRemovedService.requestService(product.getProductId(), new MarkProductRemovedService.SuccessCallback() {
                                @Override
                                public void onSuccess(final WishProduct updatedProduct) {
                                    withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                                        @Override
                                        public void performTask(BaseActivity activity, ConversationFragment fragment) {
                                            activity.hideLoadingDialog();
                                            fragment.updateProduct(updatedProduct);
                                        }
                                    }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                                }
                            }, new ApiService.DefaultFailureCallback() {
                                @Override
                                public void onFailure(final String errorMessage) {
                                    withActivity(new ActivityTask<ConversationActivity>() {
                                        @Override
                                        public void performTask(ConversationActivity activity) {
                                            activity.hideLoadingDialog();
                                            activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel(PromptDialogFragment dialog) {
                    }
                });
            }
        });
    }

    /**
     * The block flag picks blocking or unblocking for the given user. The user returned by the
     * service goes to handleBlockUserSuccess with false as its second argument. A failure hides
     * the loading dialog and shows the server message.
     */
    public void blockUser(final String userId, final boolean block) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity activity) {
                activity.showLoadingDialog();
            }
        });
        mBlockUserService.requestService(userId, block, new BlockUserService.SuccessCallback() {
            @Override
            public void onSuccess(final WishUser user) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        activity.hideLoadingDialog();
                        fragment.handleBlockUserSuccess(user, false);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(final String errorMessage) {
                withActivity(new ActivityTask<ConversationActivity>() {
                    @Override
                    public void performTask(ConversationActivity activity) {
                        activity.hideLoadingDialog();
                        activity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Loads the tips list and hands it to the fragment through handleTipsLoaded. A failure puts
     * nothing on screen.
     */
    public void getTips() {
        mGetTipsService.requestService(new GetTipsService.SuccessCallback() {
            @Override
            public void onSuccess(final ArrayList<WishTips> tips) {
                withUiFragment(new UiTask<BaseActivity, ConversationFragment>() {
                    @Override
                    public void performTask(BaseActivity activity, ConversationFragment fragment) {
                        fragment.handleTipsLoaded(tips);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {
            @Override
            public void onFailure(String errorMessage) {
                System.out.println();
            }
        });
    }
}
