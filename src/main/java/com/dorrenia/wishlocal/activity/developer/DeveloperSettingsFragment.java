/*
 * Fills the host field from ServerConfig on first creation. The save button hides the keyboard,
 * stores the field's extracted value through setServerHost and then finishes the activity through
 * withActivity, so the host is set before the screen closes.
 */
package com.dorrenia.wishlocal.activity.developer;

import android.view.View;
import android.widget.EditText;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.util.KeyboardUtil;
import com.dorrenia.wishlocal.util.ViewUtil;

/**
 * Shows and edits the server host (host[:port], no scheme). An empty field goes back to the
 * default host.
 */
public class DeveloperSettingsFragment extends UiFragment<DeveloperSettingsActivity> {
	private EditText mServerHostText;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.developer_settings_fragment;
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	@Override
	protected void initialize() {
		mServerHostText = (EditText) findViewById(R.id.developer_settings_fragment_server_host_text);
		// After a recreation the field keeps what was typed.
		if (getSavedInstanceState() == null) {
			mServerHostText.setText(ServerConfig.getInstance().getServerHost());
		}

		findViewById(R.id.developer_settings_fragment_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * The value passed is whatever extractEditTextValue returns for the field; no check is made
	 * here, so an empty field's result goes straight to setServerHost.
	 */
	private void save() {
		KeyboardUtil.hideKeyboard(this);
		ServerConfig.getInstance().setServerHost(ViewUtil.extractEditTextValue(mServerHostText));
		withActivity(new BaseFragment.ActivityTask<DeveloperSettingsActivity>() {
			@Override
			public void performTask(DeveloperSettingsActivity baseActivity) {
				baseActivity.finishActivity();
			}
		});
	}
}
