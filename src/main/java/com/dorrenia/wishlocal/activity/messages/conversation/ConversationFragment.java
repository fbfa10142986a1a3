/*
 * Runs a chat screen between a product's buyer and seller. It shows the messages in a ListView and
 * sends text, location, image, offer and meeting messages, and it lets the user rate, report or
 * block the other side. Every network action goes through ConversationServiceFragment by way of
 * withServiceFragment, and the results come back through the public handle* and update* methods,
 * which merge each page into mMessages while mMessageIds drops repeats. Older pages load at the
 * top of the list, keyed by the oldest message id, and newer ones are polled every 10 seconds
 * while the screen is resumed, keyed by the newest id. setMessageThread writes to views created in
 * initializeLoadingContentView, so it must run after that setup, and it rebuilds the header
 * buttons and action bar items each time the thread changes.
 */
package com.dorrenia.wishlocal.activity.messages.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.LoadingUiFragment;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.image.ImageViewerActivity;
import com.dorrenia.wishlocal.activity.map.MapViewerActivity;
import com.dorrenia.wishlocal.activity.product.details.ProductDetailsActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.activity.profile.rating.RateUserActivity;
import com.dorrenia.wishlocal.activity.profile.report.ReportUserActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.api.datacenter.ProfileDataCenter;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishMessage;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishTips;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.DateTimePickerDialogFragment;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.ui.text.ThemedTextView;
import com.dorrenia.wishlocal.util.DateUtil;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.LocationUtil;
import com.dorrenia.wishlocal.util.NotificationUtil;
import com.dorrenia.wishlocal.util.ValueUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps the thread, the messages loaded so far, the scroll flag and the tips state. The view
 * fields are filled once in initializeLoadingContentView, and most methods below assume that has
 * already run.
 */
public class ConversationFragment extends LoadingUiFragment<ConversationActivity> {
    /**
     * Bundle keys written by onSaveInstanceState, and only once loading has completed, then read
     * back by initializeValues.
     */
    private static final String SAVED_STATE_DATA = "SavedStateData";
    private static final String SAVED_STATE_MESSAGE_THREAD = "SavedStateMessageThread";
    private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";

    /**
     * Delay between forward polls. mForwardLoadAction reposts itself after each check, so a new
     * poll starts 10000 ms, or 10 s, after the previous run.
     */
    private static final long FORWARD_LOAD_INTERVAL_MS = 10000L;

    /**
     * Negative ids for the action bar items this fragment adds. handleActionBarItemSelected
     * matches them, and any other id goes to the superclass.
     */
    private static final int ACTION_ID_RATE_USER = -2001;
    private static final int ACTION_ID_REPORT_USER = -2002;
    private static final int ACTION_ID_BLOCK_USER = -2003;

    /**
     * The first three text views and the loading footer live in a header view built in code. The
     * other views come from the conversation_fragment layout.
     */
    private LoadingFooterView mLoadingFooter;
    private TextView mLocationHeader;
    private TextView mLocationText;
    private TextView mDistanceText;
    private TextView mRateUserButton;
    private TextView mReportUserButton;
    private TextView mMarkSoldButton;
    private TextView mRemoveListingButton;
    private TextView mSuggestionTitleText;
    private TextView mSuggestionActionText;
    private View mSuggestionView;
    private EditText mMessageText;
    private View mTipsView;
    private View mTipsContainer;
    private ImageView mTipsButton;
    private NetworkImageView mProductImage;
    private TextView mTitleText;
    private TextView mTipsText;
    private TextView mTipsLeftButton;
    private TextView mTipsRightButton;
    private TextView mTipsIntroText;
    private ListView mListView;
    /**
     * Created once in initializeLoadingContentView. It is asked to recycle rows that move to the
     * scrap heap, and to restore or release images along with the fragment.
     */
    private ConversationAdapter mAdapter;
    /**
     * Self-reposting poll task. resumeForwardLoading posts it and pauseForwardLoading removes it,
     * so it only runs between resume and pause.
     */
    private Runnable mForwardLoadAction;
    /**
     * True once a back load reports that there are no older messages. It is saved in the bundle so
     * that a restored screen does not ask again.
     */
    private boolean mNoMoreItems;
    private WishMessageThread mMessageThread;
    /**
     * Loaded messages in ascending time order, oldest at index 0. prependMessages inserts at the
     * front and addMessages appends at the end.
     */
    private ArrayList<WishMessage> mMessages;
    /**
     * Ids of every message in mMessages. filterMessages uses it to drop messages already shown
     * when pages overlap or a poll repeats a send result.
     */
    private HashSet<String> mMessageIds;
    /**
     * Set on the first scroll state change. Until then prependMessages jumps to the bottom instead
     * of keeping the reading position.
     */
    private boolean mHasScrolled;
    /**
     * Null until handleTipsLoaded receives at least one tip. showTips and handleNextTip index into
     * it, so they rely on it being set.
     */
    private ArrayList<WishTips> mTips;
    /**
     * Index into mTips of the tip shown or to be shown. It is reset to 0 on each showTips until
     * the tips are viewed, then held at the last index.
     */
    private int mCurrentTip;
    /**
     * Null until tips load. It is false while a multi-tip set has not been read to the end and
     * true once done, or when only one tip exists.
     */
    private Boolean mTipsViewed;

    @Override
    public int getLoadingContentLayoutResourceId() {
        return R.layout.conversation_fragment;
    }

    /**
     * Builds the list and its code-built header, wires every button to its handler, asks for tips,
     * and then restores saved state. The lists must be created before initializeValues fills them.
     */
    @Override
    public void initializeLoadingContentView(View view) {
        mMessages = new ArrayList<>();
        mMessageIds = new HashSet<String>();
        // The check runs first and the task then posts itself again, so the loop goes on every 10
        // s until removeCallbacks in pauseForwardLoading stops it.
        mForwardLoadAction = new Runnable() {
            @Override
            public void run() {
                forwardLoadIfNecessary();
                getHandler().postDelayed(mForwardLoadAction, FORWARD_LOAD_INTERVAL_MS);
            }
        };

        mListView = (ListView) view.findViewById(R.id.conversation_fragment_listview);
        {
            // The header is row 0 of the list, above the oldest message. It holds the location
            // lines, the distance line and the back-loading footer.
            LinearLayout headerView = new LinearLayout(getBaseActivity());
            headerView.setOrientation(LinearLayout.VERTICAL);
            // Bottom gravity with a fixed 185 dp height pushes the text and footer down, next to
            // the first message, when there are few lines to show.
            headerView.setGravity(Gravity.BOTTOM);
            int padding = WishLocalApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.screen_padding);
            headerView.setPadding(padding, padding, padding, padding);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) ValueUtil.convertDpToPx(185));
            headerView.setLayoutParams(params);

            LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The same params object is shared by all three text lines, so each one fills the
            // width and sizes to its own text.
            headerTextParams.gravity = Gravity.BOTTOM;
            {
                mLocationHeader = new ThemedTextView(getBaseActivity());
                mLocationHeader.setSingleLine();
                mLocationHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, WishLocalApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_caption));
                mLocationHeader.setGravity(Gravity.CENTER);
                mLocationHeader.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
                headerView.addView(mLocationHeader, headerTextParams);
            }
            {
                mLocationText = new ThemedTextView(getBaseActivity());
                mLocationText.setSingleLine();
                mLocationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WishLocalApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_caption));
                mLocationText.setGravity(Gravity.CENTER);
                mLocationText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
                headerView.addView(mLocationText, headerTextParams);
            }

            {
                mDistanceText = new ThemedTextView(getBaseActivity());
                mDistanceText.setSingleLine();
                mDistanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WishLocalApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_caption));
                mDistanceText.setGravity(Gravity.CENTER);
                mDistanceText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
                headerView.addView(mDistanceText, headerTextParams);
            }

            {
                // The footer sits inside the header at the top because older pages load there.
                // Tapping it retries through loadBackPage, and it is also handed to the loading
                // page view.
                mLoadingFooter = new LoadingFooterView(getBaseActivity());
                mLoadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {
                    @Override
                    public void onTapToLoad() {
                        loadBackPage();
                    }
                });
                // Passing false lets the footer give up its space when hidden, so the 185 dp
                // header is not padded by an empty footer area.
                mLoadingFooter.setReserveSpaceWhenHidden(false);
                LinearLayout.LayoutParams loadingFooterParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                loadingFooterParams.gravity = Gravity.BOTTOM;
                headerView.addView(mLoadingFooter, loadingFooterParams);
            }

            mListView.addHeaderView(headerView);
            getLoadingPageView().setLoadingFooter(mLoadingFooter);
        }

        mAdapter = new ConversationAdapter(getBaseActivity(), this);
        mListView.setAdapter(mAdapter);
        // Recycled rows are passed back to the adapter, so it can handle per-row resources when a
        // row leaves the screen.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                mAdapter.recycleView(view);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any state change, including the first touch drag, counts as a user scroll. The
                // flag is never reset afterwards.
                mHasScrolled = true;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback. handleScrollLoad checks that no back load is
                // pending, so repeated callbacks do not queue duplicate requests.
                handleScrollLoad(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        mTitleText = (TextView) findViewById(R.id.conversation_fragment_header_name_text);
        mTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleProductDetailsClick();
            }
        });

        mProductImage = (NetworkImageView) findViewById(R.id.conversation_fragment_header_image);
        mProductImage.setCircleCrop(true);
        // The placeholder is a 50 by 50 circle in the light placeholder colour, so it matches the
        // circle crop used for the real product image.
        mProductImage.setPlaceholder(NetworkImageView.createCircleDrawable(
                WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_light_background),
                50, 50));
        mProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleProductDetailsClick();
            }
        });

        mReportUserButton = (TextView) findViewById(R.id.conversation_fragment_header_report_user_button);
        mReportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleReportUser();
            }
        });

        mRateUserButton = (TextView) findViewById(R.id.conversation_fragment_header_rate_user_button);
        mRateUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRateUser();
            }
        });

        mMarkSoldButton = (TextView) findViewById(R.id.conversation_fragment_header_mark_sold_button);
        mMarkSoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMarkSold();
            }
        });

        mRemoveListingButton = (TextView) findViewById(R.id.conversation_fragment_header_remove_listing_button);
        mRemoveListingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRemoveListing();
            }
        });

        // The text entered here is read by handleSendTextMessage. It is cleared only in
        // handleMessageSendSuccess, so the draft stays until a send is reported as successful.
        mMessageText = (EditText) view.findViewById(R.id.conversation_fragment_message_text);

        View sendLocationButton = view.findViewById(R.id.conversation_fragment_send_location_button);
        sendLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSendLocationMessage();
            }
        });

        View sendImageButton = view.findViewById(R.id.conversation_fragment_send_image_button);
        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSendImageMessage();
            }
        });

        TextView sendTextMessage = (TextView) view.findViewById(R.id.conversation_fragment_send_button);
        sendTextMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSendTextMessage();
            }
        });

        mSuggestionView = view.findViewById(R.id.conversation_fragment_suggestion_view);
        mSuggestionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNextSuggestedAction();
            }
        });

        mSuggestionTitleText = (TextView) view.findViewById(R.id.conversation_fragment_suggestion_title_text);
        mSuggestionActionText = (TextView) view.findViewById(R.id.conversation_fragment_suggestion_action_text);



        // The tips icon and its intro text both open the tips panel. The left and right tip
        // buttons both advance through the tips and differ only in the option id they log.
        mTipsButton = (ImageView) view.findViewById(R.id.conversation_fragment_tips_button);
        mTipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTips();
            }
        });

        mTipsContainer = view.findViewById(R.id.conversation_fragment_tips_container);

        mTipsIntroText = (TextView) view.findViewById(R.id.conversation_fragment_tips_button_text);
        mTipsIntroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTips();
            }
        });

        mTipsView = view.findViewById(R.id.conversation_fragment_tips_view);

        mTipsText = (TextView) view.findViewById(R.id.conversation_fragment_tips_text);
        mTipsLeftButton = (TextView) view.findViewById(R.id.conversation_fragment_tips_left_button);
        mTipsLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNextTip(TipsOption.Left);
            }
        });

        mTipsRightButton = (TextView) view.findViewById(R.id.conversation_fragment_tips_right_button);
        mTipsRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNextTip(TipsOption.Right);
            }
        });
        // Starts at the first tip. The tips list itself arrives later through handleTipsLoaded.
        mCurrentTip = 0;

        // Asks for tips once, during view setup. The answer comes back through handleTipsLoaded.
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                serviceFragment.getTips();
            }
        });

        // Runs last, because restoring calls setMessageThread and prependMessages, which use the
        // views and lists set up above.
        initializeValues();
    }

    private void initializeValues() {
        // Restores a configuration change or process restart from the keys saved in
        // onSaveInstanceState. The thread is set first so the header is ready before the messages
        // are merged.
        if (getSavedInstanceState() != null) {
            WishMessageThread messageThread = getSavedInstanceState().getParcelable(SAVED_STATE_MESSAGE_THREAD);
            setMessageThread(messageThread);

            boolean noMoreItems = getSavedInstanceState().getBoolean(SAVED_STATE_NO_MORE_ITEMS);
            ArrayList<WishMessage> data = getSavedInstanceState().getParcelableArrayList(SAVED_STATE_DATA);
            // Reuses the normal back-load path, so restored messages are deduplicated, ordered and
            // marked complete the same way as freshly loaded ones.
            handleBackLoadingSuccess(data, noMoreItems);
        }
    }

    @Override
    public void handleResume() {
        super.handleResume();
        // If the first load never finished, loading is restarted through the loading page view.
        // Otherwise visible rows are refreshed and the list is topped up to at least 10 messages.
        if (!getLoadingPageView().isLoadingComplete()) {
            getLoadingPageView().reload();
        } else if (mAdapter != null) {
            mAdapter.refreshViews(mListView);
            backLoadMoreIfNecessary();
        }
        // Runs on every resume, whatever the load state. The first poll is posted right away, but
        // forwardLoadIfNecessary skips it until loading is complete and there is a message.
        resumeForwardLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the poll loop while paused, so no forward requests go out in the background.
        // handleResume starts it again.
        pauseForwardLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            // Called after super.onDestroy. The adapter receives the list so it can act on the
            // rows still attached.
            mAdapter.onDestroy(mListView);
        }
    }

    @Override
    public void restoreImages() {
        if (mAdapter != null) {
            // Image restore and release go to both the adapter rows and the header product image,
            // which is outside the adapter.
            mAdapter.restoreImages(mListView);
        }

        if (mProductImage != null) {
            mProductImage.restoreImages();
        }
    }

    @Override
    public void releaseImages() {
        if (mAdapter != null) {
            mAdapter.releaseImages(mListView);
        }

        if (mProductImage != null) {
            mProductImage.releaseImages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saves only a completed load. Otherwise nothing is written, and initializeValues later
        // reads a null thread and null data.
        if (getLoadingPageView() != null && getLoadingPageView().isLoadingComplete()) {
            bundle.putParcelable(SAVED_STATE_MESSAGE_THREAD, mMessageThread);
            bundle.putParcelableArrayList(SAVED_STATE_DATA, mMessages);
            bundle.putBoolean(SAVED_STATE_NO_MORE_ITEMS, mNoMoreItems);
        }
    }

    @Override
    public void handleReload() {
        // Clears messages, ids and the end flag together, so that filterMessages and the back-load
        // cursor start fresh, then requests the newest page.
        mMessages.clear();
        mMessageIds.clear();
        mNoMoreItems = false;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        loadBackPage();
    }

    private void loadBackPage() {
        // Clears any earlier error before each back request, so the footer leaves its error state
        // when a retry starts.
        getLoadingPageView().clearError();
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // The cursor is the oldest loaded message, at index 0. It is null when nothing is
                // loaded, so a reload starts without a cursor.
                String lastItemId = null;
                if (mMessages != null && mMessages.size() > 0) {
                    lastItemId = mMessages.get(0).getMessageId();
                }
                serviceFragment.backLoadMessages(baseActivity.getMessageThreadId(), lastItemId);
            }
        });
    }

    private void loadForwardPage() {
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // The cursor is the newest loaded message, from getLastShownMessageId. The third
                // argument asks for thread updates only while the phone number has not been
                // shared.
                String lastItemId = getLastShownMessageId();
                serviceFragment.forwardLoadMessages(baseActivity.getMessageThreadId(), lastItemId, shouldUpdateMessageThread());
            }
        });
    }

    @Override
    public boolean hasItems() {
        // Reported to the loading base class. It counts messages in the list, not rows, so the
        // header row is excluded.
        return mMessages.size() > 0;
    }

    @Override
    public boolean canPullToRefresh() {
        return false;
    }

    @Override
    public boolean handleActionBarItemSelected(int id) {
        // Returns true for its three ids. Unknown ids return whatever the superclass decides.
        boolean handled = true;
        if (id == ACTION_ID_RATE_USER) {
            handleRateUser();
        } else if (id == ACTION_ID_REPORT_USER) {
            handleReportUser();
        } else if (id == ACTION_ID_BLOCK_USER) {
            handleBlockUser();
        } else {
            handled = super.handleActionBarItemSelected(id);
        }
        return handled;
    }

    public void updateProduct(WishProduct product) {
        // Ignored until a thread is set. The product is replaced in the current thread, and
        // setMessageThread rebuilds the header so sold or removed status changes the buttons
        // shown.
        if (mMessageThread != null) {
            mMessageThread.setProduct(product);
            setMessageThread(mMessageThread);
        }
    }

    public void setMessageThread(final WishMessageThread messageThread) {
        // Location and distance lines start hidden and the action bar is cleared on every call, so
        // nothing from the previous thread state is left on screen.
        mMessageThread = messageThread;
        mLocationHeader.setVisibility(View.GONE);
        mLocationText.setVisibility(View.GONE);
        mDistanceText.setVisibility(View.GONE);
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                baseActivity.getActionBarManager().clearActionBarItems();
            }
        });
        if (mMessageThread != null) {
            // Header image and title come from the thread's product, which must be non-null
            // whenever the thread is.
            mProductImage.setImage(mMessageThread.getProduct().getMainImage());
            mTitleText.setText(mMessageThread.getProduct().getName());

            // All four header buttons are hidden first, then only those that fit the current role
            // and listing status are shown.
            mRateUserButton.setVisibility(View.GONE);
            mMarkSoldButton.setVisibility(View.GONE);
            mReportUserButton.setVisibility(View.GONE);
            mRemoveListingButton.setVisibility(View.GONE);
            // A reference comparison. getOtherUser returns the buyer object itself when the
            // logged-in user is the seller, so this branch runs for the seller's own listing.
            if (getOtherUser() == mMessageThread.getBuyer()) {
                // This is my listing
                if (!mMessageThread.getProduct().isActive() || mMessageThread.getProduct().isSold()) {
                    // Listing is sold or removed
                    mRateUserButton.setVisibility(View.VISIBLE);
                    mReportUserButton.setVisibility(View.VISIBLE);
                } else {
                    mMarkSoldButton.setVisibility(View.VISIBLE);
                    mRemoveListingButton.setVisibility(View.VISIBLE);

                    // While the listing is active, the header holds the mark-sold and remove
                    // buttons, and rate and report are offered as action bar items instead.
                    withActivity(new ActivityTask<ConversationActivity>() {
                        @Override
                        public void performTask(ConversationActivity baseActivity) {
                            ActionBarItem actionBarItem = new ActionBarItem(WishLocalApplication.getInstance().getString(R.string.rate_user), ACTION_ID_RATE_USER);
                            baseActivity.getActionBarManager().addActionBarItem(actionBarItem);

                            actionBarItem = new ActionBarItem(WishLocalApplication.getInstance().getString(R.string.report_user), ACTION_ID_REPORT_USER);
                            baseActivity.getActionBarManager().addActionBarItem(actionBarItem);
                        }
                    });
                }

                // The buyer's location is shown only when it exists and is not a default location.
                // The distance line appears later, once updateDistanceFromSource is called back.
                final WishLocation sourceLocation = mMessageThread.getBuyer().getDefaultLocation();
                if (sourceLocation != null && !sourceLocation.isDefaultLocation()) {
                    mLocationHeader.setVisibility(View.VISIBLE);
                    mLocationHeader.setText(WishLocalApplication.getInstance().getString(R.string.buyer_location_header));
                    mLocationText.setVisibility(View.VISIBLE);
                    mLocationText.setText(sourceLocation.getVagueName());
                    withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
                        @Override
                        public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                            serviceFragment.calculateDistanceFromSource(sourceLocation);
                        }
                    });
                }
            } else {
                // This is someone else's listing
                mReportUserButton.setVisibility(View.VISIBLE);

                // For a buyer, the product's location is always shown and used as the distance
                // source. No null check is made on it.
                final WishLocation sourceLocation = mMessageThread.getProduct().getLocation();
                mLocationHeader.setVisibility(View.VISIBLE);
                mLocationHeader.setText(WishLocalApplication.getInstance().getString(R.string.item_location_header));
                mLocationText.setVisibility(View.VISIBLE);
                mLocationText.setText(sourceLocation.getVagueName());
                withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
                    @Override
                    public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                        serviceFragment.calculateDistanceFromSource(sourceLocation);
                    }
                });
            }

            // Added for both roles. The title shows unblock when the other user is already
            // blocked, and selecting it goes to handleBlockUser through ACTION_ID_BLOCK_USER.
            withActivity(new ActivityTask<ConversationActivity>() {
                @Override
                public void performTask(ConversationActivity baseActivity) {
                    String blockUserTitle = WishLocalApplication.getInstance().getString(R.string.block_user_action);
                    if (getOtherUser().isBlocked()){
                        blockUserTitle = WishLocalApplication.getInstance().getString(R.string.unblock_user_action);
                    }
                    ActionBarItem actionBarItem = new ActionBarItem(blockUserTitle, ACTION_ID_BLOCK_USER);
                    baseActivity.getActionBarManager().addActionBarItem(actionBarItem);
                }
            });
        }
    }

    public void updateDistanceFromSource(double distance, String originCountryCode) {
        // Callback for calculateDistanceFromSource. The line stays hidden until this runs, because
        // setMessageThread hides it.
        mDistanceText.setText(LocationUtil.getFuzzyDistance(distance, originCountryCode));
        mDistanceText.setVisibility(View.VISIBLE);
    }

    public ArrayList<WishMessage> getMessages() {
        // Returns the live list itself, not a copy, so callers see later merges and share its
        // ordering.
        return mMessages;
    }

    private void handleSendTextMessage() {
        // The keyboard is hidden even when nothing is sent. A null result from the helper ends the
        // send here.
        KeyboardUtil.hideKeyboard(this);

        final String sendText = ViewUtil.extractEditTextValue(mMessageText);
        if (sendText == null) {
            return;
        }

        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Product id, thread id and text are read when the task runs, so mMessageThread
                // must be set by then.
                serviceFragment.sendTextMessage(mMessageThread.getProduct().getProductId(), mMessageThread.getMessageThreadId(), sendText);
            }
        });
    }

    private void handleSendLocationMessage() {
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                serviceFragment.sendLocationMessage(mMessageThread.getProduct().getProductId(), mMessageThread.getMessageThreadId());
            }
        });
    }

    private void handleSendImageMessage() {
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                serviceFragment.sendImageMessage(mMessageThread.getProduct().getProductId(), mMessageThread.getMessageThreadId());
            }
        });
    }

    private void handleNextSuggestedAction() {
        // Nothing is suggested without a thread, in the default state, or once the phone number
        // has been shared. The same three cases hide the suggestion bar in updateSuggestionText.
        if (mMessageThread == null
                || mMessageThread.getState() == WishMessageThread.WishMessageThreadState.DEFAULT.getValue()
                || mMessageThread.numberShared()) {
            return;
        }

        // Each accepted state leads to the next step. A price accepted leads to a location, a
        // location accepted leads to a date, and a time accepted leads to sharing the phone
        // number.
        if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.TIME_ACCEPTED.getValue()) {
            handleSendPhoneNumberMessage();
        } else if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.LOCATION_ACCEPTED.getValue()) {
            handleSendDateSuggestionMessage();
        } else if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.PRICE_ACCEPTED.getValue()) {
            handleSendLocationSuggestionMessage();
        }
    }

    private void handleSendLocationSuggestionMessage() {
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Same call as a plain location send, with a third argument of true. It is used
                // for every location suggestion path in this class.
                serviceFragment.sendLocationMessage(mMessageThread.getProduct().getProductId(), mMessageThread.getMessageThreadId(), true);
            }
        });
    }

    private void handleSendDateSuggestionMessage() {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                // The picker reports the chosen date and time through the callback. Only then is a
                // suggestion sent, so closing the picker without a choice sends nothing.
                DateTimePickerDialogFragment dateTimeFragment = new DateTimePickerDialogFragment();
                dateTimeFragment.setActivity(baseActivity);
                dateTimeFragment.setCallBack(new DateTimePickerDialogFragment.Callback() {
                    @Override
                    public void onDateTimeSet(final Date dateTime) {
                        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
                            @Override
                            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                                // The message text is built from the chat_suggest_date string with
                                // the localized date and time of the chosen moment.
                                serviceFragment.sendTimeSuggestionMessage(mMessageThread.getProduct().getProductId(),
                                        mMessageThread.getMessageThreadId(), dateTime,
                                        getString(R.string.chat_suggest_date, DateUtil.getLocalizedDate(dateTime), DateUtil.getLocalizedTime(dateTime)));
                            }
                        });
                    }
                });
                dateTimeFragment.showDialog();
            }
        });
    }

    private void handleSendPhoneNumberMessage() {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Reached from the suggestion bar in the TIME_ACCEPTED state and from the top
                // button of a TimeAccept message.
                serviceFragment.sendPhoneNumberMessage(mMessageThread.getProduct().getProductId(),
                        mMessageThread.getMessageThreadId());
            }
        });
    }

    private void handleScrollLoad(final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Back loading from scrolling is allowed only after the first load completes, with
                // no error, while more pages exist and none is pending.
                boolean shouldLoad = getLoadingPageView().isLoadingComplete()
                        && !getLoadingPageView().isLoadingErrored()
                        && !getLoadingPageView().getNoMoreItems()
                        && !serviceFragment.isMessageBackLoadingPending();
                // Loads when the top visible row is within two screenfuls of the top. For example,
                // with 6 rows visible, first visible index 11 loads because 11 is less than 12,
                // and index 12 does not.
                if (shouldLoad && (firstVisibleItem < (visibleItemCount * 2))) {
                    loadBackPage();
                }
            }
        });
    }

    public void backLoadMoreIfNecessary() {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Keeps requesting older pages while fewer than 10 messages are loaded. Each
                // success calls this again, so pages chain until 10 are reached or no more exist.
                boolean shouldLoad = getLoadingPageView().isLoadingComplete()
                        && mMessages.size() < 10
                        && !getLoadingPageView().getNoMoreItems()
                        && !serviceFragment.isMessageBackLoadingPending();
                if (shouldLoad) {
                    loadBackPage();
                }
            }
        });
    }

    public void forwardLoadIfNecessary() {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Polls only after the first load has at least one message, because the cursor is
                // the newest id. It is skipped while a forward load or a send is in flight, so
                // requests do not overlap.
                boolean shouldLoad = getLoadingPageView().isLoadingComplete()
                        && mMessages.size() > 0
                        && !serviceFragment.isMessageForwardLoadingPending()
                        && !serviceFragment.isMessageSendPending();
                if (shouldLoad) {
                    loadForwardPage();
                }
            }
        });
    }

    private void resumeForwardLoading() {
        // post runs the first check as soon as the handler gets to it. After that the task reposts
        // itself with the 10 s delay.
        getHandler().post(mForwardLoadAction);
    }

    private void pauseForwardLoading() {
        // Removes every pending post of this task, which ends the loop until the next resume.
        getHandler().removeCallbacks(mForwardLoadAction);
    }

    public String getLastShownMessageId() {
        String lastItemId = null;
        // The cursor is the last element, the newest message, because mMessages is kept in
        // ascending order. It is null when the list is empty.
        if (mMessages != null && mMessages.size() > 0) {
            lastItemId = mMessages.get(mMessages.size() - 1).getMessageId();
        }
        return lastItemId;
    }

    public void handleForwardLoadingErrored() {

    }

    public void handleForwardLoadingSuccess(ArrayList<WishMessage> messages, boolean noMoreItems) {
        // Polled messages can trigger a vibration. If the server reports more, another forward
        // load runs right away rather than waiting 10 s.
        addMessages(messages, true);
        if (!noMoreItems) {
            forwardLoadIfNecessary();
        }
    }

    public void handleMessageSendSuccess(ArrayList<WishMessage> messages, boolean noMoreItems) {
        addMessages(messages, false);
        // Send results are appended without vibrating. A flag saying more exist triggers a forward
        // load, which may still be skipped while a send is pending.
        if (!noMoreItems) {
            forwardLoadIfNecessary();
        }
        // The input is cleared only on success, after the new messages are merged.
        if (mMessageText != null) {
            mMessageText.setText("");
        }
    }

    public void handleAcceptOfferSendSuccess(ArrayList<WishMessage> messages, boolean noMoreItems) {
        // Merges and clears like a normal send, then shows an OK dialog about next steps. The
        // location and time variants below follow the same pattern with their own strings.
        handleMessageSendSuccess(messages, noMoreItems);
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                PromptDialogFragment<BaseActivity> offerAcceptedDialog = PromptDialogFragment.createOkDialog(
                        baseActivity.getString(R.string.offer_accepted),
                        baseActivity.getString(R.string.offer_next_steps));
                baseActivity.startDialog(offerAcceptedDialog);
            }
        });
    }

    public void handleAcceptLocationSendSuccess(ArrayList<WishMessage> messages, boolean noMoreItems) {
        handleMessageSendSuccess(messages, noMoreItems);
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                PromptDialogFragment<BaseActivity> locationAcceptedDialog = PromptDialogFragment.createOkDialog(
                        baseActivity.getString(R.string.chat_location_confirmed),
                        baseActivity.getString(R.string.chat_location_next_step));
                baseActivity.startDialog(locationAcceptedDialog);
            }
        });
    }

    public void handleAcceptTimeSendSuccess(ArrayList<WishMessage> messages, boolean noMoreItems) {
        handleMessageSendSuccess(messages, noMoreItems);
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                PromptDialogFragment<BaseActivity> timeAcceptedDialog = PromptDialogFragment.createOkDialog(
                        baseActivity.getString(R.string.chat_date_confirmed),
                        baseActivity.getString(R.string.chat_date_next_step));
                baseActivity.startDialog(timeAcceptedDialog);
            }
        });
    }

    public void handleBackLoadingErrored() {
        // The loading page view takes the error state, and handleScrollLoad stops back loading
        // until loadBackPage clears it again.
        getLoadingPageView().markLoadingErrored();
    }

    public void handleBackLoadingSuccess(ArrayList<WishMessage> messages, boolean noMoreItems) {
        // All push notifications are cleared whenever a back page arrives, including a restore
        // from saved state.
        NotificationUtil.clearAllPushNotifications();
        // The flag is stored before merging so that it is saved with the data. The footer is
        // marked only when the end is reached, and never unmarked except by reload.
        mNoMoreItems = noMoreItems;
        if (noMoreItems) {
            getLoadingPageView().markNoMoreItems();
        }
        prependMessages(messages);

        // The chain continues here. Each back page success may start another until at least 10
        // messages are loaded.
        backLoadMoreIfNecessary();
    }

    public void prependMessages(ArrayList<WishMessage> messages) {
        // Position data is captured before the adapter changes, because inserting rows above
        // shifts the visible rows down.
        boolean shouldMaintainPosition = false;
        int maintainedIndex = 0;
        int lastObservedTop = 0;
        boolean shouldScrollToBottom = false;

        messages = filterMessages(messages);
        if (messages != null) {
            // Check if the timestamps are in ascending order. If so, reverse the array list.
            if (messages.size() > 1 && messages.get(0).getTimestamp().before(messages.get(1).getTimestamp())) {
                Collections.reverse(messages);
            }

            if (mMessages.size() > 0 && messages.size() > 0) {
                shouldMaintainPosition = true;
                // The same row moves down by the number of inserted messages. For example, first
                // visible 3 plus 5 new messages gives index 8, and it is restored with the old
                // pixel top offset.
                maintainedIndex = mListView.getFirstVisiblePosition() + messages.size();
                View firstView = mListView.getChildAt(0);
                // There is no child when the list has not laid out yet. The offset then falls back
                // to 0.
                if (firstView == null) {
                    lastObservedTop = 0;
                } else {
                    lastObservedTop = firstView.getTop();
                }
            } else if (mMessages.size() == 0 && messages.size() > 0) {
                // On the first page, the list jumps to the newest message at the bottom instead of
                // keeping a position.
                shouldScrollToBottom = true;
            }

            if (mMessages.size() == 0 && messages.size() > 0) {
                // Mark the most recent message as viewed
                markMessageViewed(messages.get(0));
            }

            if (messages.size() > 0) {
                for (WishMessage message : messages) {
                    mMessageIds.add(message.getMessageId());
                    // Messages arrive newest first after the reversal check, so inserting each at
                    // index 0 ends oldest first. For example, new3, new2, new1 becomes new1, new2,
                    // new3 followed by the existing ones.
                    mMessages.add(0, message);
                }
            }
            // Marked complete only when a list came back, even an empty one. A null list leaves
            // the loading state unchanged.
            getLoadingPageView().markLoadingComplete();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // If the user hasn't scrolled yet, just scroll down to the bottom
        if (shouldMaintainPosition && !mHasScrolled) {
            // Before any user scroll, a later back page jumps to the bottom instead of keeping a
            // position, so automatic top-ups do not leave the view halfway up.
            shouldMaintainPosition = false;
            shouldScrollToBottom = true;
        }

        if (shouldMaintainPosition) {
            // Posted to run after the list lays out the new rows.
            maintainListPosition(maintainedIndex, lastObservedTop);
        }

        if (shouldScrollToBottom) {
            scrollListToBottom();
        }
    }

    public void addMessages(ArrayList<WishMessage> messages, boolean shouldVibrate) {
        boolean shouldScrollToBottom = false;
        // Duplicates of shown messages are dropped first, so repeated polls or a send result
        // already polled do not add rows twice.
        messages = filterMessages(messages);
        if (messages != null) {
            // Check if the timestamps are in descending order. If so, reverse the array list.
            if (messages.size() > 1 && messages.get(0).getTimestamp().after(messages.get(1).getTimestamp())) {
                Collections.reverse(messages);
            }

            if (messages.size() > 0) {
                // The newest appended message, the last one after ordering, is marked viewed, and
                // the list then scrolls to it.
                shouldScrollToBottom = true;
                // Mark the most recent message as viewed
                markMessageViewed(messages.get(messages.size() - 1));

                for (WishMessage message : messages) {
                    mMessageIds.add(message.getMessageId());
                    mMessages.add(message);
                }
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (shouldScrollToBottom) {
            scrollListToBottom();
        }

        // Checks only the messages that passed the filter, so repeats never vibrate. Messages sent
        // by the logged-in user do not count.
        if (shouldVibrate && messages != null && messages.size() > 0) {
            boolean hasMessageFromOtherUser = false;
            for (WishMessage message : messages) {
                if (!message.getUser().isLoggedInUser()) {
                    // Only vibrate if a new message came from the other user.
                    hasMessageFromOtherUser = true;
                    break;
                }
            }

            if (hasMessageFromOtherUser) {
                Vibrator vibrator = (Vibrator) WishLocalApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                // A 250 ms pulse from the system vibrator service.
                vibrator.vibrate(250);
            }
        }
    }

    private ArrayList<WishMessage> filterMessages(ArrayList<WishMessage> messages) {
        // Null and empty input are returned unchanged, so callers still tell null apart from
        // empty.
        if (messages == null || messages.size() == 0) {
            // Nothing to do here
            return messages;
        }
        ArrayList<WishMessage> filtered = new ArrayList<>();
        for (WishMessage message : messages) {
            // Checks only against ids already shown. Two copies in the same incoming list both
            // pass.
            if (!mMessageIds.contains(message.getMessageId())) {
                filtered.add(message);
            }
        }
        return filtered;
    }

    private void scrollListToBottom() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after notifyDataSetChanged takes effect. getCount includes
                    // the header row, so count minus 1 is the last message.
                    mListView.setSelection(mListView.getCount() - 1);
                }
            });
        }
    }

    private void maintainListPosition(final int index, final int top) {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Restores both the row index and its pixel offset from the list top, so the
                    // content under the finger stays put.
                    mListView.setSelectionFromTop(index, top);
                }
            });
        }
    }

    public WishUser getOtherUser() {
        String userId = ProfileDataCenter.getInstance().getUserId();
        // Compares the seller id with the logged-in id, ignoring case. A match means the other
        // user is the buyer, otherwise it is the seller. It needs a non-null thread.
        return mMessageThread.getSeller().getUserId().equalsIgnoreCase(userId) ?
                mMessageThread.getBuyer() : mMessageThread.getSeller();
    }

    public WishProduct getProduct() {
        // Needs a non-null thread, like getOtherUser.
        return mMessageThread.getProduct();
    }

    public WishMessageThread getMessageThread() {
        return mMessageThread;
    }

    private void handleReportUser() {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, ReportUserActivity.class);
                // The report screen receives the other user. On RESULT_OK it returns a user that
                // replaces the local copy.
                IntentUtil.putParcelableExtra(intent, ReportUserActivity.EXTRA_USER, getOtherUser());
                int requestCode = baseActivity.addResultCodeCallback(new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(BaseActivity baseActivity, int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            WishUser newUser = (WishUser) IntentUtil.getParcelableExtra(data, ReportUserActivity.EXTRA_USER);
                            // reported is true, so no block or unblock dialog is shown after a
                            // report.
                            handleBlockUserSuccess(newUser, true);
                        }
                    }
                });
                baseActivity.startActivityForResult(intent, requestCode);
            }
        });
    }

    private void handleRateUser() {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, RateUserActivity.class);
                // Only the user id is passed. Nothing here handles a result from the rating
                // screen.
                intent.putExtra(RateUserActivity.EXTRA_USER_ID, getOtherUser().getUserId());
                baseActivity.startActivity(intent);
            }
        });
    }

    private void handleBlockUser() {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Toggles the block. A blocked user is sent false and an unblocked user true. The
                // local flag changes in handleBlockUserSuccess.
                boolean block = !getOtherUser().isBlocked();
                serviceFragment.blockUser(getOtherUser().getUserId(), block);
            }
        });
    }

    private void handleProductDetailsClick() {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, ProductDetailsActivity.class);
                // Opens product details by id from the thread's product.
                intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, mMessageThread.getProduct().getProductId());
                baseActivity.startActivity(intent);
            }
        });
    }

    private void handleMarkSold() {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Passes the other user along with the product. The header changes only when
                // updateProduct later receives the new product.
                serviceFragment.markProductSold(mMessageThread.getProduct(), getOtherUser());
            }
        });
    }

    private void handleRemoveListing() {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                serviceFragment.markProductRemoved(mMessageThread.getProduct());
            }
        });
    }

    public void markMessageViewed(final WishMessage message) {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Runs on the service fragment when the task executes, for the message chosen by
                // prependMessages or addMessages.
                serviceFragment.markMessageViewed(message);
            }
        });
    }

    public void showImageViewer(final WishImage image) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                // The viewer takes a list, so the one image is wrapped in a single-item list.
                ArrayList<WishImage> items = new ArrayList<>();
                items.add(image);
                Intent intent = new Intent();
                intent.setClass(baseActivity, ImageViewerActivity.class);
                IntentUtil.putParcelableArrayListExtra(intent, ImageViewerActivity.EXTRA_IMAGES, items);
                baseActivity.startActivity(intent);
            }
        });
    }

    public void handleTopButtonClicked(final WishMessage message) {
        // The top button accepts a suggestion or, on an acceptance message, proposes the next
        // step. Any other message type does nothing.
        if (message.getType() == WishMessage.MessageType.Offer) {
            acceptOffer(message);
        } else if (message.getType() == WishMessage.MessageType.OfferAccept) {
            handleSendLocationSuggestionMessage();
        } else if (message.getType() == WishMessage.MessageType.LocationSuggestion) {
            acceptLocationSuggestion(message);
        } else if (message.getType() == WishMessage.MessageType.LocationAccept) {
            handleSendDateSuggestionMessage();
        } else if (message.getType() == WishMessage.MessageType.TimeSuggestion) {
            acceptTimeSuggestion(message);
        } else if (message.getType() == WishMessage.MessageType.TimeAccept) {
            handleSendPhoneNumberMessage();
        }
    }

    public void handleBottomButtonClicked(final WishMessage message) {
        // The bottom button counters an offer, or answers a location or time suggestion with a new
        // one. Other types do nothing.
        if (message.getType() == WishMessage.MessageType.Offer) {
            sendCounterOffer(message);
        } else if (message.getType() == WishMessage.MessageType.LocationSuggestion) {
            handleSendLocationSuggestionMessage();
        } else if (message.getType() == WishMessage.MessageType.TimeSuggestion) {
            handleSendDateSuggestionMessage();
        }
    }

    public void acceptOffer(final WishMessage message) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                // The confirmation text includes the formatted offer value, so the user sees the
                // amount being accepted.
                PromptDialogFragment<BaseActivity> dialog = PromptDialogFragment.createYesNoDialog(
                        baseActivity.getString(R.string.are_you_sure),
                        baseActivity.getString(R.string.are_you_sure_accept_offer, message.getOfferValue().toFormattedString()));
                baseActivity.startDialog(dialog, new PromptDialogFragment.PromptDialogCallback() {
                    @Override
                    public void onCancel(PromptDialogFragment appDialog) {

                    }

                    @Override
                    public void onChoiceSelected(PromptDialogFragment appDialog, PromptDialogChoice choice) {
                        // Only the yes choice sends the accept request. Every other choice, and
                        // cancel, does nothing.
                        if (choice.getChoiceId() == PromptDialogFragment.CHOICE_ID_YES) {
                            withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
                                @Override
                                public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                                    // The original offer message goes with the accept call. A
                                    // success goes to handleAcceptOfferSendSuccess, which shows
                                    // the next-steps dialog.
                                    serviceFragment.acceptOffer(mMessageThread.getProduct().getProductId(),
                                            mMessageThread.getMessageThreadId(), message);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public void sendCounterOffer(final WishMessage message) {
        withServiceFragment(new ServiceTask<BaseActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(BaseActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Counter offers send the whole product, not just its id, with the thread id.
                serviceFragment.sendCounterOffer(mMessageThread.getProduct(), mMessageThread.getMessageThreadId());
            }
        });
    }

    private void acceptLocationSuggestion(final WishMessage message) {
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // The acceptance text is the localized chat_location_accepted string. The
                // suggested location itself is not read from the message here.
                serviceFragment.sendAcceptLocationMessage(mMessageThread.getProduct().getProductId(),
                        mMessageThread.getMessageThreadId(), getString(R.string.chat_location_accepted));
            }
        });
    }

    private void acceptTimeSuggestion(final WishMessage message) {
        withServiceFragment(new ServiceTask<ConversationActivity, ConversationServiceFragment>() {
            @Override
            public void performTask(ConversationActivity baseActivity, ConversationServiceFragment serviceFragment) {
                // Like location acceptance, this sends the localized chat_date_accepted string for
                // the current product and thread.
                serviceFragment.sendAcceptTimeMessage(mMessageThread.getProduct().getProductId(),
                        mMessageThread.getMessageThreadId(), getString(R.string.chat_date_accepted));
            }
        });
    }

    public void showMapViewer(final WishLocation location) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, MapViewerActivity.class);
                // The location is passed as a parcelable extra for the map viewer to show.
                IntentUtil.putParcelableExtra(intent, MapViewerActivity.EXTRA_LOCATION, location);
                baseActivity.startActivity(intent);
            }
        });
    }

    public void showProfile(final WishUser user) {
        withActivity(new ActivityTask<ConversationActivity>() {
            @Override
            public void performTask(ConversationActivity baseActivity) {
                Intent intent = new Intent();
                intent.setClass(baseActivity, ProfileActivity.class);
                // Only the user id is passed, so the profile screen works from the id.
                intent.putExtra(ProfileActivity.EXTRA_USER_ID, user.getUserId());
                baseActivity.startActivity(intent);
            }
        });
    }

    public void handleBlockUserSuccess(WishUser user, boolean reported) {
        // A null user means a plain block toggle. The flag on the current other-user object is
        // flipped in place, matching the request sent by handleBlockUser.
        if (user == null) {
            user = getOtherUser();
            user.setIsBlocked(!user.isBlocked());
        }

        // Puts the updated user in whichever slot the other user holds, found by seller id
        // comparison, so it still works after a report replaced the object.
        if (getOtherUser() == mMessageThread.getBuyer()) {
            mMessageThread.setBuyer(user);
        } else {
            mMessageThread.setSeller(user);
        }
        // A dialog confirms the block or unblock with the user's first name, and only when the
        // change did not come from a report.
        if (!reported) {
            withActivity(new ActivityTask<ConversationActivity>() {
                @Override
                public void performTask(ConversationActivity baseActivity) {
                    PromptDialogFragment<BaseActivity> blockedDialog;
                    if (getOtherUser().isBlocked()) {
                        blockedDialog = PromptDialogFragment.createOkDialog(
                                WishLocalApplication.getInstance().getString(R.string.block_user_success_title, getOtherUser().getFirstName()),
                                WishLocalApplication.getInstance().getString(R.string.block_user_success_message, getOtherUser().getFirstName()));
                    } else {
                        blockedDialog = PromptDialogFragment.createOkDialog(
                                WishLocalApplication.getInstance().getString(R.string.unblock_user_success_title, getOtherUser().getFirstName()),
                                WishLocalApplication.getInstance().getString(R.string.unblock_user_success_message, getOtherUser().getFirstName()));
                    }
                    baseActivity.startDialog(blockedDialog);
                }
            });
        }
        // Rebuilds the header and action bar, so the block item's title flips between block and
        // unblock.
        setMessageThread(mMessageThread);
    }

    public void updateSuggestionText(WishMessageThread messageThread) {
        // A null argument keeps the current thread, which must then already be set, because
        // getState is read next.
        if (messageThread != null) {
            mMessageThread = messageThread;
        }

        // The bar is hidden in the default state or once the number is shared. Bottom padding
        // drops to 0 without tips or 45 dp when tips are loaded.
        if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.DEFAULT.getValue()
                || mMessageThread.numberShared()) {
            mSuggestionView.setVisibility(View.GONE);
            if (mTips == null) {
                updateListViewPadding(0);
            } else {
                updateListViewPadding(45);
            }
            return;
        }

        // The title and action text match the next step that handleNextSuggestedAction takes for
        // the same state.
        if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.TIME_ACCEPTED.getValue()) {
            mSuggestionTitleText.setText(getString(R.string.chat_get_in_touch));
            mSuggestionActionText.setText(getString(R.string.chat_share_phone_number));
        } else if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.LOCATION_ACCEPTED.getValue()) {
            mSuggestionTitleText.setText(getString(R.string.chat_when_to_meet));
            mSuggestionActionText.setText(getString(R.string.chat_choose_date));
        } else if (mMessageThread.getState() == WishMessageThread.WishMessageThreadState.PRICE_ACCEPTED.getValue()) {
            mSuggestionTitleText.setText(getString(R.string.chat_where_to_meet));
            mSuggestionActionText.setText(getString(R.string.chat_choose_location));
        }

        // With the bar visible, the tips intro text is hidden and padding rises to 64 dp, so the
        // last rows can scroll clear of the bottom views.
        mSuggestionView.setVisibility(View.VISIBLE);
        mTipsIntroText.setVisibility(View.GONE);
        updateListViewPadding(64);
    }

    private boolean shouldUpdateMessageThread() {
        // Thread updates are requested only while the number is unshared. After that the
        // suggestion bar is always hidden, so the thread state has no further effect here.
        return mMessageThread != null && !mMessageThread.numberShared();
    }

    private void updateListViewPadding(int dp) {
        // Converts dp to pixels with the display density. For example, 64 dp at a density of 2.0
        // becomes 128 px. Clip-to-padding off lets rows draw into the padded area while scrolling.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        mListView.setPadding(0, 0, 0, paddingPx);
        mListView.setClipToPadding(false);
    }

    public void handleTipsLoaded(ArrayList<WishTips> tips) {
        // Two or more tips start a flashing bulb, an animation drawable started right away, show
        // the intro text, and add 45 dp padding. A single tip gets the plain icon and counts as
        // viewed. An empty list changes nothing.
        if(tips.size() > 1) {
            mTipsViewed = false;
            mTipsContainer.setVisibility(View.VISIBLE);
            mTipsButton.setBackgroundResource(R.drawable.tips_bulb);
            mTipsIntroText.setVisibility(View.VISIBLE);
            // The cast requires the tips_bulb drawable to be an animation drawable. The animation
            // stops when hideTips replaces the background.
            AnimationDrawable flashAnimation = (AnimationDrawable) mTipsButton.getBackground();
            flashAnimation.start();
            mTips = tips;
            updateListViewPadding(45);
        } else if (tips.size() == 1){
            mTips = tips;
            mTipsViewed = true;
            mTipsContainer.setVisibility(View.VISIBLE);
            mTipsButton.setBackgroundResource(R.drawable.tips);
        }
    }

    private void showTips() {
        // Until every tip has been read, each opening starts again at the first tip. Afterwards it
        // reopens at the last one.
        if(!mTipsViewed) {
            mCurrentTip = 0;
        }

        WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_TIPS_SHOW);
        mTipsView.setVisibility(View.VISIBLE);
        mTipsContainer.setVisibility(View.GONE);
        // mTips must be loaded by now. The panel shows the tip text and its two option labels, and
        // the small tips container is hidden while the panel is open.
        WishTips tip = mTips.get(mCurrentTip);
        mTipsText.setText(tip.getMessage());
        mTipsLeftButton.setText(tip.getLeftOption());
        mTipsRightButton.setText(tip.getRightOption());
    }

    private void hideTips() {
        // Once the tips are viewed, the flashing bulb is swapped for the static icon and the intro
        // text goes away. Before that, closing keeps both so the user is still prompted.
        if(mTipsViewed) {
            mTipsButton.setBackgroundResource(R.drawable.tips);
            mTipsIntroText.setVisibility(View.GONE);
        }
        mTipsView.setVisibility(View.GONE);
        mTipsContainer.setVisibility(View.VISIBLE);
    }

    private void handleNextTip(TipsOption option) {
        WishTips currTip = mTips.get(mCurrentTip);
        HashMap<String, String> extraInfo = new HashMap<>();

        if (option == TipsOption.Left) {
            // Logs which option was picked under selected_option. Both buttons then advance to the
            // next tip in the same way.
            extraInfo.put("selected_option", currTip.getLeftId());
        } else if (option == TipsOption.Right) {
            extraInfo.put("selected_option", currTip.getRightId());
        }

        WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_TIPS_NEXT.getValue(), null,extraInfo);
        mCurrentTip++;
        // Shows the next tip if one remains. Otherwise the end is logged and the panel closes.
        if (mCurrentTip < mTips.size()) {
            WishTips tip = mTips.get(mCurrentTip);
            mTipsText.setText(tip.getMessage());
            mTipsLeftButton.setText(tip.getLeftOption());
            mTipsRightButton.setText(tip.getRightOption());
        } else {
            WishAnalyticsLogger.trackEvent(WishAnalyticsLogger.WishAnalyticsEvent.CLICK_TIPS_DONE);
            mTipsViewed = true;
            // Held at the last index, so a later showTips with mTipsViewed true reopens the final
            // tip. For example, 3 tips end at index 3 and are held back to 2.
            mCurrentTip = mTips.size() - 1;
            hideTips();
        }
    }

    /**
     * Which tip button was pressed. handleNextTip uses it to pick the left or right option id for
     * analytics.
     */
    private enum TipsOption {
        Left,
        Right
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Returns true only when it closed the open tips panel. Otherwise it returns false and
        // leaves the back press unhandled here.
        if (mTipsView.getVisibility() == View.VISIBLE) {
            hideTips();
            result = true;
        }

        return result;
    }
}
