/*
 * Fragment for the user picker. It copies the user list and default text from its activity once in
 * initialize, and gives the adapter a reference to itself so the adapter reads them through
 * getUsers and getDefaultText. It forwards each tap to the activity, and passes the image release
 * and restore hooks on to the adapter for the rows currently on screen.
 */
package com.dorrenia.wishlocal.activity.picker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishUser;

import java.util.ArrayList;

public class UserListPickerFragment extends UiFragment<UserListPickerActivity> {
    private ListView mListView;
    private String mDefaultText;
    private ArrayList<WishUser> mUsers;
    private UserListPickerAdapter mAdapter;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.user_list_picker_fragment;
    }

    @Override
    protected void initialize() {
        // Both values must be set before the adapter is built, since getCount and getView read
        // them through this fragment.
        mUsers = getBaseActivity().getUsers();
        mDefaultText = getBaseActivity().getDefaultText();

        mListView = (ListView) findViewById(R.id.user_list_picker_fragment_listview);
        mAdapter = new UserListPickerAdapter(getBaseActivity(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Null for the default-text row; the position is still passed along, but the
                // activity drops it when the user is null.
                final WishUser item = mAdapter.getItem(position);
                withActivity(new BaseFragment.ActivityTask<UserListPickerActivity>() {
                    @Override
                    public void performTask(UserListPickerActivity activity) {
                        activity.handleCompletion(item, position);
                    }
                });
            }
        });
    }

    public ArrayList<WishUser> getUsers() {
        return mUsers;
    }

    public String getDefaultText() {
        return mDefaultText;
    }

    @Override
    public void restoreImages() {
        // Skipped until initialize has created the adapter and list view.
        if (mAdapter != null) {
            mAdapter.restoreImages(mListView);
        }
    }

    @Override
    public void releaseImages() {
        if (mAdapter != null) {
            mAdapter.releaseImages(mListView);
        }
    }
}
