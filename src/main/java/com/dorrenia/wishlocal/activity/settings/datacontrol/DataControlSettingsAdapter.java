/*
 * Feeds a list with one row that toggles Facebook event and data usage. The checkbox shows checked
 * when the Facebook SDK setting to limit usage is off, and each user toggle is handed to the
 * fragment's changeFacebookDataControlState. Rows reuse a view holder stored in the view's tag.
 */
package com.dorrenia.wishlocal.activity.settings.datacontrol;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.facebook.Settings;

public class DataControlSettingsAdapter extends BaseAdapter {
	private DataControlSettingsActivity mBaseActivity;
	private DataControlSettingsFragment mFragment;
	
	public DataControlSettingsAdapter(DataControlSettingsActivity baseActivity, DataControlSettingsFragment fragment) {
		mBaseActivity = baseActivity;
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// A single fixed row, so position is always 0 and getItem has no backing object to return.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ItemRowHolder holder = null;

		if (view == null) {
			LayoutInflater inflater = mBaseActivity.getLayoutInflater();
			
			holder = new ItemRowHolder();
			view = inflater.inflate(R.layout.data_control_settings_fragment_row, parent, false);
			holder.rowText = (TextView) view.findViewById(R.id.data_control_settings_fragment_row_text);
			holder.rowCheckbox = (CheckBox) view.findViewById(R.id.data_control_settings_fragment_row_checkbox);
			view.setTag(holder);
		} else {
			// A recycled row carries the holder that was set when it was first inflated.
			holder = (ItemRowHolder) view.getTag();
		}
	
		holder.rowText.setText(WishLocalApplication.getInstance().getString(R.string.facebook_data_control));
		// The old listener is cleared first because setChecked fires any attached listener when
		// the state changes, which would otherwise send the recycled row's value back to the
		// fragment as a user change.
		holder.rowCheckbox.setOnCheckedChangeListener(null);
		// Negated: a limit setting of true gives an unchecked box, and false gives a checked one.
		holder.rowCheckbox.setChecked(!Settings.getLimitEventAndDataUsage(WishLocalApplication.getInstance()));
		holder.rowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mFragment.changeFacebookDataControlState(isChecked);
			}
		});
		
		return view;
	}
	
	static class ItemRowHolder {
		TextView rowText;
		CheckBox rowCheckbox;
	}
}
