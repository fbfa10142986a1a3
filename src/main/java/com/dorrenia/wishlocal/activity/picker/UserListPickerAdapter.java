/*
 * Adapter that backs the user picker's ListView, built from the fragment's user list plus an
 * optional trailing text row. The first users.size() positions show a user's first name and
 * circular profile image. When default text is set, one more position after them shows that text.
 * Each row type keeps its own holder in the view's tag. getView uses that holder to reuse recycled
 * rows, and releaseImages and restoreImages use it to find the image views on screen.
 */
package com.dorrenia.wishlocal.activity.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;

public class UserListPickerAdapter extends BaseAdapter {
    private UserListPickerActivity mBaseActivity;
    private UserListPickerFragment mFragment;

    /**
     * Row type ids; ListView needs them to lie in 0 to getViewTypeCount() - 1 so it can recycle
     * views per type.
     */
    private static final int VIEW_ID_USER_ROW = 0;
    private static final int VIEW_ID_TEXT_ROW = 1;

    /**
     * Cached child views of a user row, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class UserItemRowHolder {
        TextView rowText;
        NetworkImageView rowImage;
    }

    static class TextItemRowHolder {
        TextView rowText;
    }

    public UserListPickerAdapter(UserListPickerActivity baseActivity, UserListPickerFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // Example: 3 users and non-null default text give 4 rows, with the text row at position 3;
        // with null default text there are 3.
        int count = mFragment.getUsers().size();
        if (mFragment.getDefaultText() != null) {
            count++;
        }
        return count;
    }

    @Override
    public WishUser getItem(int position) {
        // Returns null for the text row, and UserListPickerActivity.handleCompletion receives that
        // as a null user.
        if (position < mFragment.getUsers().size()) {
            return mFragment.getUsers().get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the user count is the single text row.
        if (position < mFragment.getUsers().size()) {
            return VIEW_ID_USER_ROW;
        } else {
            return VIEW_ID_TEXT_ROW;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When convertView is given, it is a recycled row of the same view type, so its tag holds
        // the matching holder type.
        View itemRow = convertView;
        if (getItemViewType(position) == VIEW_ID_USER_ROW) {
            UserItemRowHolder userItemRowHolder;
            if (itemRow == null) {
                LayoutInflater inflater = mBaseActivity.getLayoutInflater();
                userItemRowHolder = new UserItemRowHolder();
                itemRow = inflater.inflate(R.layout.user_list_picker_fragment_row, parent, false);
                userItemRowHolder.rowText =
                        (TextView) itemRow.findViewById(R.id.user_list_picker_fragment_row_text);
                userItemRowHolder.rowImage =
                        (NetworkImageView) itemRow.findViewById(R.id.user_list_picker_fragment_row_image);
                // Image setup happens only when the row is first inflated; recycled rows keep it,
                // so only the name and image are rebound below.
                userItemRowHolder.rowImage.setCircleCrop(true);
                userItemRowHolder.rowImage.disableTouchEvents();
                userItemRowHolder.rowImage.setPlaceholder(
                        NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 50, 50));
                itemRow.setTag(userItemRowHolder);
            } else {
                userItemRowHolder = (UserItemRowHolder) itemRow.getTag();
            }

            WishUser user = getItem(position);
            userItemRowHolder.rowText.setText(user.getFirstName());
            userItemRowHolder.rowImage.setImage(user.getProfileImage());
        } else if (getItemViewType(position) == VIEW_ID_TEXT_ROW) {
            TextItemRowHolder textItemRowHolder;
            if (itemRow == null) {
                LayoutInflater inflater = mBaseActivity.getLayoutInflater();
                textItemRowHolder = new TextItemRowHolder();
                itemRow = inflater.inflate(R.layout.user_list_picker_fragment_text_row, parent, false);
                textItemRowHolder.rowText =
                        (TextView) itemRow.findViewById(R.id.user_list_picker_fragment_text_row_text);
                itemRow.setTag(textItemRowHolder);
            } else {
                textItemRowHolder = (TextItemRowHolder) itemRow.getTag();
            }

            textItemRowHolder.rowText.setText(mFragment.getDefaultText());
        }
        return itemRow;
    }

    public void releaseImages(ListView listView) {
        // Walks only the children currently attached to the ListView, that is, the rows on screen;
        // text rows are skipped by the holder type check.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag instanceof UserItemRowHolder) {
                UserItemRowHolder rowHolder = (UserItemRowHolder) tag;
                rowHolder.rowImage.releaseImages();
            }
        }
    }

    /**
     * Mirror of releaseImages, calling restoreImages on the same on-screen user rows.
     */
    public void restoreImages(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag instanceof UserItemRowHolder) {
                UserItemRowHolder rowHolder = (UserItemRowHolder) tag;
                rowHolder.rowImage.restoreImages();
            }
        }
    }
}
