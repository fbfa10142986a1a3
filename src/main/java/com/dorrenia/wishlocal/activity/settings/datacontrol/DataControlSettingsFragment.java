package com.dorrenia.wishlocal.activity.settings.datacontrol;

import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.facebook.Settings;

/**
 * The data control list: whether Facebook may use the app's event data.
 */
public class DataControlSettingsFragment extends UiFragment<DataControlSettingsActivity> {
	@Override
	protected int getLayoutResourceId() {
		return R.layout.data_control_settings_fragment;
	}

	@Override
	public void restoreImages() {
	}

	@Override
	public void releaseImages() {
	}

	@Override
	protected void initialize() {
		ListView listView = (ListView) findViewById(R.id.data_control_settings_fragment_listview);
		listView.setAdapter(new DataControlSettingsAdapter(getBaseActivity(), this));
	}

	/**
	 * Checked allows the data use, so the stored Facebook flag (limit the use) is its inverse.
	 */
	public void changeFacebookDataControlState(boolean allowDataUse) {
		Settings.setLimitEventAndDataUsage(WishLocalApplication.getInstance(), !allowDataUse);
	}
}
