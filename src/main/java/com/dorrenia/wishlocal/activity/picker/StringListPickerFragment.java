/*
 * Fragment that lists the picker's options and reports a tapped row to its activity. It copies the
 * option list reference from the activity once in initialize. The adapter receives this fragment,
 * so it can read that list through getOptions.
 */
package com.dorrenia.wishlocal.activity.picker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;

import java.util.ArrayList;

public class StringListPickerFragment extends UiFragment<StringListPickerActivity> {
    private ListView mListView;
    private StringListPickerAdapter mAdapter;
    private ArrayList<String> mOptions;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.string_list_picker_fragment;
    }

    @Override
    protected void initialize() {
        // Fetched once per initialize and held here for the adapter, rather than read from the
        // intent on each call.
        mOptions = getBaseActivity().getOptions();

        mListView = (ListView) findViewById(R.id.string_list_picker_fragment_listview);
        // The adapter is given both the activity and this fragment, so it must be built after
        // mOptions is set.
        mAdapter = new StringListPickerAdapter(getBaseActivity(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final String item = mAdapter.getItem(position);
                withActivity(new BaseFragment.ActivityTask<StringListPickerActivity>() {
                    @Override
                    public void performTask(StringListPickerActivity activity) {
                        activity.handleCompletion(item, position);
                    }
                });
            }
        });
    }

    public ArrayList<String> getOptions() {
        return mOptions;
    }

    /**
     * Both image hooks are overridden as no-ops for this list.
     */
    @Override
    public void restoreImages() {
    }

    @Override
    public void releaseImages() {
    }
}
