/*
 * Shows the product being reported, as a circular image and its name, next to a comment box, and
 * sends the report once a comment is entered. initialize pulls the product from the host activity.
 * It wires both the keyboard Done action and the submit button to submit. submit hides the
 * keyboard, checks the required fields, and hands the product id and comment to the service
 * fragment. The product image frees and reloads its memory through releaseImages and
 * restoreImages.
 */
package com.dorrenia.wishlocal.activity.product.report;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ReportProductFragment extends UiFragment<ReportProductActivity> {
	private WishProduct mProduct;

	private NetworkImageView mProductImage;
	private TextView mNameText;
	private EditText mCommentText;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.report_product_fragment;
	}

	/**
	 * The image view is only assigned in initialize, so a call before that does nothing.
	 */
	@Override
	public void restoreImages() {
		if (mProductImage != null) {
			mProductImage.restoreImages();
		}
	}
	
	@Override
	public void releaseImages() {
		if (mProductImage != null) {
			mProductImage.releaseImages();
		}
	}
	
	@Override
	protected void initialize() {
		// The activity must have been started with a product extra, because the lines below read
		// from it without a null check.
		mProduct = getBaseActivity().getProduct();
		
		mProductImage = (NetworkImageView) findViewById(R.id.report_product_fragment_product_image);
		mProductImage.setCircleCrop(true);
		// The placeholder is a circle in the placeholder background colour, which matches the
		// circle crop set above.
		mProductImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 70, 70));
		mProductImage.disableTouchEvents();
		mProductImage.setImage(mProduct.getMainImage());
		
		mNameText = (TextView) findViewById(R.id.report_product_fragment_name_text);
		mNameText.setText(mProduct.getName());

		mCommentText = (EditText) findViewById(R.id.report_product_fragment_comment_text);
		
		// Returning true for Done consumes the action so the editor does not also apply its
		// default handling; any other action returns false and falls through.
		mCommentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
					handled = true;
				}
				return handled;
			}
		});

		TextView submitButton = (TextView) findViewById(R.id.report_product_fragment_submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * Returns false at the first empty required field, after starting a single error dialog. A
	 * field counts as empty when extractEditTextValue returns null. The list holds only the
	 * comment box, but the loop lets more fields be added.
	 */
	private boolean validateFields() {
		List<EditText> requiredFields = new ArrayList<EditText>();
		requiredFields.add(mCommentText);
		
		for (EditText field : requiredFields) {
			if (ViewUtil.extractEditTextValue(field) == null) {
				withActivity(new BaseFragment.ActivityTask<ReportProductActivity>() {
					@Override
					public void performTask(ReportProductActivity baseActivity) {
						baseActivity.startDialog(PromptDialogFragment.createErrorDialog(baseActivity.getString(R.string.fill_in_all_fields)));
					}
				});
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The keyboard is hidden whether or not validation passes. The comment is read again when the
	 * request is built, after validation has checked it.
	 */
	private void submit() {
		KeyboardUtil.hideKeyboard(ReportProductFragment.this);
		
		if (validateFields()) {
			withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, ReportProductServiceFragment>() {
				@Override
				public void performTask(BaseActivity baseActivity, ReportProductServiceFragment serviceFragment) {
					serviceFragment.reportProduct(
							mProduct.getProductId(),
							ViewUtil.extractEditTextValue(mCommentText));
				}
			});
		}
	}
}
