/*
 * Sends a product report and drives the dialogs around it. reportProduct shows a loading dialog,
 * then calls ReportProductService with the product id and comment. On success, the loading dialog
 * gives way to a confirmation that finishes the activity when it is dismissed or answered. On
 * failure, it gives way to an error dialog and the screen stays open. The service is created in
 * initializeServices, and cancelAllRequests cancels its pending requests together with the base
 * class's.
 */
package com.dorrenia.wishlocal.activity.product.report;

import android.os.Bundle;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.ReportProductService;
import com.dorrenia.wishlocal.dialog.PromptDialogChoice;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;

public class ReportProductServiceFragment extends ServiceFragment<ReportProductActivity> {
	private ReportProductService mReportProductService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeServices() {
		super.initializeServices();
		
		mReportProductService = new ReportProductService();
	}
	
	/**
	 * Depends on initializeServices having run first, because the service field is null until
	 * then.
	 */
	@Override
	protected void cancelAllRequests() {
		super.cancelAllRequests();
		
		mReportProductService.cancelAllRequests();
	}
	
	public void reportProduct(String productId, String comment) {
		withActivity(new BaseFragment.ActivityTask<ReportProductActivity>() {
			@Override
			public void performTask(ReportProductActivity baseActivity) {
				// The loading dialog stays up until one of the two callbacks below hides it.
				baseActivity.showLoadingDialog();
			}
		});
		
		mReportProductService.requestService(productId, comment, new ApiService.DefaultSuccessCallback()  {
			@Override
			public void onSuccess() {
				withActivity(new BaseFragment.ActivityTask<ReportProductActivity>() {
					@Override
					public void performTask(ReportProductActivity baseActivity) {
						baseActivity.hideLoadingDialog();
					
						PromptDialogFragment<BaseActivity> successPrompt = PromptDialogFragment.createOkDialog(
								baseActivity.getString(R.string.report_submitted),
								baseActivity.getString(R.string.thanks_for_report_submitted));
						// The activity finishes both when the dialog is cancelled and when any
						// choice is picked.
						baseActivity.startDialog(successPrompt, new PromptDialogFragment.PromptDialogCallback() {
							@Override
							public void onCancel(PromptDialogFragment promptDialog) {
								withActivity(new BaseFragment.ActivityTask<ReportProductActivity>() {
									@Override
									public void performTask(ReportProductActivity baseActivity) {
										baseActivity.finishActivity();
									}
								});
							}
							
							@Override
							public void onChoiceSelected(PromptDialogFragment promptDialog, PromptDialogChoice choice) {
								withActivity(new BaseFragment.ActivityTask<ReportProductActivity>() {
									@Override
									public void performTask(ReportProductActivity baseActivity) {
										baseActivity.finishActivity();
									}
								});
							}
						});
					}
				});
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(final String errorMessage) {
				withActivity(new BaseFragment.ActivityTask<ReportProductActivity>() {
					@Override
					public void performTask(ReportProductActivity baseActivity) {
						// The server's message is used when there is one; a null message falls
						// back to the generic report error string.
						String dialogMessage = (errorMessage != null) ? errorMessage : baseActivity.getString(R.string.error_submitting_report);
						baseActivity.hideLoadingDialog();
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(dialogMessage));
					}
				});
			}
		});
	}
}
