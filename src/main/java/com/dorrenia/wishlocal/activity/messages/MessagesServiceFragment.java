/*
 * Loads message threads one page at a time for the messages screen and delivers each result to the
 * MessagesFragment shown under the main-content tag. Each request carries a caller-chosen
 * requestIndex that is passed back unchanged on success or failure, so the UI fragment can route
 * the result to the right page. Only the index of the most recent request is remembered, which is
 * what isMessageThreadListLoading compares against.
 */
package com.dorrenia.wishlocal.activity.messages;

import android.os.Bundle;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetMessageThreadListService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import java.util.ArrayList;

public class MessagesServiceFragment extends ServiceFragment<MessagesActivity> {
    /**
     * Number of threads asked for in each request.
     */
    public static final int PAGE_SIZE = 50;

    private GetMessageThreadListService mGetMessageThreadListService;
    /**
     * Index of the latest loadMessageThreads call; each new call overwrites it.
     */
    private int mLastMessageThreadRequestIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();

        mGetMessageThreadListService = new GetMessageThreadListService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();
        mGetMessageThreadListService.cancelAllRequests();
    }

    /**
     * True only when a request is pending and the latest request used this index; an earlier index
     * reads false even while its call is still outstanding.
     */
    public boolean isMessageThreadListLoading(int requestIndex) {
        return mGetMessageThreadListService.isPending()
                && mLastMessageThreadRequestIndex == requestIndex;
    }

    /**
     * start is the paging offset; a success returns nextStart and noMoreItems for the next page
     * request.
     */
    public void loadMessageThreads(final int requestIndex, GetMessageThreadListService.ListType type, final int start) {
        mLastMessageThreadRequestIndex = requestIndex;
        mGetMessageThreadListService.requestService(type, start, PAGE_SIZE,
                new GetMessageThreadListService.SuccessCallback() {
                    @Override
                    public void onSuccess(final ArrayList<WishMessageThread> messageThreads,
                                          final int nextStart, final boolean noMoreItems) {
                        withUiFragment(new BaseFragment.UiTask<BaseActivity, MessagesFragment>() {
                            @Override
                            public void performTask(BaseActivity activity,
                                                    MessagesFragment fragment) {
                                fragment.handleLoadingSuccess(requestIndex, messageThreads,
                                        nextStart, noMoreItems);
                            }
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                }, new ApiService.DefaultFailureCallback() {
                    @Override
                    public void onFailure(final String message) {
                        withUiFragment(new BaseFragment.UiTask<BaseActivity, MessagesFragment>() {
                            @Override
                            public void performTask(BaseActivity activity,
                                                    MessagesFragment fragment) {
                                // An error dialog appears only when the first page (start 0)
                                // fails; a failed later page just reports the error to the
                                // fragment.
                                if (start == 0) {
                                    activity.startDialog(PromptDialogFragment
                                            .createErrorDialog(message));
                                }

                                fragment.handleLoadingErrored(requestIndex);
                            }
                        }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
                    }
                });
    }
}
