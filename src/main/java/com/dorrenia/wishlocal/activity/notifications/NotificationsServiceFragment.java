/*
 * Runs the network requests behind the notifications screen: paged loads through one long-lived
 * GetNotificationsService, plus reports of views and clicks. Load results reach the
 * NotificationsFragment under the main content tag through withUiFragment, either as a success
 * with the next bucket and end flag or as an error.
 */
package com.dorrenia.wishlocal.activity.notifications;

import android.os.Bundle;

import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.model.WishNotification;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.ClickNotificationService;
import com.dorrenia.wishlocal.api.service.standalone.GetNotificationsService;
import com.dorrenia.wishlocal.api.service.standalone.ViewNotificationService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

import java.util.ArrayList;

public class NotificationsServiceFragment extends ServiceFragment<NotificationsActivity> {
    /**
     * The single loader whose pending state the UI fragment checks before asking for another page.
     * It is created in initializeServices and cancelled along with the other requests.
     */
    private GetNotificationsService mGetNotificationsService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeServices() {
        super.initializeServices();
        mGetNotificationsService = new GetNotificationsService();
    }

    @Override
    protected void cancelAllRequests() {
        super.cancelAllRequests();
        mGetNotificationsService.cancelAllRequests();
    }

    /**
     * True while a page request is outstanding; the UI fragment's paging checks use it to avoid
     * duplicate requests.
     */
    public boolean isNotificationLoadingPending() {
        return mGetNotificationsService.isPending();
    }

    public void loadNotifications(final int bucket) {
        mGetNotificationsService.requestService(bucket, new GetNotificationsService.SuccessCallback() {

            @Override
            public void onSuccess(final ArrayList<WishNotification> notifications, final int bucketCount) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, NotificationsFragment>() {

                    @Override
                    public void performTask(BaseActivity baseActivity, NotificationsFragment uiFragment) {
                        // The next page is bucket + 1. With bucketCount 3, loads of buckets 0 and 1
                        // report more items, and bucket 2, the last, reports none.
                        uiFragment.handleLoadingSuccess(notifications, bucket + 1, bucketCount <= bucket + 1);
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        }, new ApiService.DefaultFailureCallback() {

            @Override
            public void onFailure(final String errorMessage) {
                withUiFragment(new BaseFragment.UiTask<BaseActivity, NotificationsFragment>() {

                    @Override
                    public void performTask(BaseActivity baseActivity, NotificationsFragment uiFragment) {
                        // Only a failure on the first page opens an error dialog. A later page
                        // just marks the list errored, which stops scroll paging until the next
                        // load clears the error.
                        if (bucket == 0) {
                            baseActivity.startDialog(PromptDialogFragment.createErrorDialog(errorMessage));
                        }
                        uiFragment.handleLoadingErrored();
                    }
                }, BaseActivity.FRAGMENT_TAG_MAIN_CONTENT);
            }
        });
    }

    public void markNotificationClicked(WishNotification notification) {
        // A fresh service is made for each call and given no callbacks, so the result of the
        // report is neither awaited nor handled.
        ClickNotificationService clickNotificationService = new ClickNotificationService();
        clickNotificationService.requestService(notification.getNotificationNumber(),
                notification.getBucketNumber(), false, null, null);
    }

    public void markNotificationViewed(WishNotification notification) {
        // Views are reported the same way, through a fresh service with null callbacks.
        ViewNotificationService viewNotificationService = new ViewNotificationService();
        viewNotificationService.requestService(notification.getNotificationNumber(),
                notification.getBucketNumber(), null, null);
    }
}
