/*
 * Adapts the picker fragment's option strings to a list view. Nothing is copied: every call reads
 * the fragment's current list, so a change to that list shows on the next refresh.
 */
package com.dorrenia.wishlocal.activity.picker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;

/**
 * One text row per option of the fragment, in order.
 */
public class StringListPickerAdapter extends BaseAdapter {
    private StringListPickerActivity mBaseActivity;
    private StringListPickerFragment mFragment;

    public StringListPickerAdapter(StringListPickerActivity baseActivity, StringListPickerFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // The activity gives null when the caller passed no options.
        return mFragment.getOptions() != null ? mFragment.getOptions().size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Relies on a non-null list; getCount reports 0 when the options are null, so no position
        // is asked for then.
        return mFragment.getOptions().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id stays tied to an option only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, which needs the row layout's root to be a TextView for
        // this cast.
        TextView rowText = (TextView) convertView;
        if (rowText == null) {
            rowText = (TextView) mBaseActivity.getLayoutInflater().inflate(R.layout.string_list_picker_fragment_row, parent, false);
        }
        rowText.setText(getItem(position));
        return rowText;
    }
}
