/*
 * Binds the fragment's notification list to list rows, reading that list live from
 * NotificationsFragment.getNotifications, so count and items follow whatever the fragment holds.
 * Binding a row whose notification is not yet viewed marks it viewed locally and asks the fragment
 * to report the view. Each row caches its child views in an ItemRowHolder stored as the row's tag.
 * The holder's rowIndex lets refreshViews repaint the timestamps and new-item highlights of
 * visible rows without rebinding them. releaseImages and restoreImages pass through to each
 * visible row's image.
 */
package com.dorrenia.wishlocal.activity.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishNotification;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.DateUtil;

public class NotificationsAdapter extends BaseAdapter {
    private NotificationsActivity mBaseActivity;
    private NotificationsFragment mFragment;

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ItemRowHolder {
        /**
         * Position last bound into this row; the update helpers look the notification up by it.
         */
        int rowIndex;
        TextView rowText;
        TextView rowTimestamp;
        RippleView rowBackground;
        NetworkImageView rowImage;
        TextView rowButton;
    }

    public NotificationsAdapter(NotificationsActivity activity, NotificationsFragment fragment) {
        super();
        mBaseActivity = activity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mFragment.getNotifications().size();
    }

    @Override
    public WishNotification getItem(int index) {
        // An out-of-range position yields null instead of throwing, which covers the list footer's
        // position when a click is resolved through this method.
        return index < mFragment.getNotifications().size() ? mFragment.getNotifications().get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position reports false, so the ListView treats no row as an enabled list item.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        View rowView = view;
        ItemRowHolder holder = null;

        // A row is inflated only when the ListView has none to recycle; its holder is attached as
        // the tag so that reuse can read it back.
        if (rowView == null) {
            LayoutInflater inflater = mBaseActivity.getLayoutInflater();
            holder = new ItemRowHolder();
            rowView = inflater.inflate(R.layout.notifications_fragment_row, parent, false);
            holder.rowText = (TextView) rowView.findViewById(R.id.notifications_fragment_row_text);
            holder.rowTimestamp = (TextView) rowView.findViewById(R.id.notifications_fragment_row_timestamp);
            holder.rowBackground = (RippleView) rowView.findViewById(R.id.notifications_fragment_row_background);
            holder.rowImage = (NetworkImageView) rowView.findViewById(R.id.notifications_fragment_row_image);
            holder.rowButton = (TextView) rowView.findViewById(R.id.notifications_fragment_row_button);
            holder.rowImage.setCircleCrop(true);
            holder.rowImage.disableTouchEvents();
            rowView.setTag(holder);
        } else {
            holder = (ItemRowHolder) rowView.getTag();
        }

        WishNotification notification = getItem(index);
        // Binding counts as viewing: while isViewed is false, the notification is marked locally
        // and the view is reported through the fragment.
        if (!notification.isViewed()) {
            notification.markViewed();
            mFragment.markNotificationViewed(notification);
        }

        holder.rowIndex = index;
        holder.rowText.setText(notification.getMessage());
        // A notification with no image shows the default notification drawable; otherwise the
        // placeholder is a 50 by 50 circle in the placeholder background colour.
        if (notification.getImage() == null) {
            holder.rowImage.setPlaceholder(R.drawable.default_notification_image);
        } else {
            holder.rowImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication
                    .getInstance().getResources().getColor(R.color.image_placeholder_background), 50, 50));
        }
        holder.rowImage.setImage(notification.getImage());

        // The button is hidden with GONE when there is no button text, so a recycled row never
        // keeps an earlier row's button.
        if (notification.getActionButtonText() != null) {
            holder.rowButton.setText(notification.getActionButtonText());
            holder.rowButton.setVisibility(View.VISIBLE);
        } else {
            holder.rowButton.setVisibility(View.GONE);
        }

        // Both helpers run after rowIndex is set, because they look the notification up by it.
        updateNewHighlight(holder);
        updateTimestamp(holder);

        return rowView;
    }

    private void updateTimestamp(ItemRowHolder holder) {
        WishNotification notification = getItem(holder.rowIndex);
        holder.rowTimestamp.setText(DateUtil.getFuzzyDateFromNow(notification.getTimestamp()));
    }

    /**
     * A notification that is new and not yet clicked gets the highlighted selector, so a click
     * clears the highlight at the next refresh.
     */
    private void updateNewHighlight(ItemRowHolder holder) {
        WishNotification notification = getItem(holder.rowIndex);
        if (notification.isNew() && !notification.isClicked()) {
            holder.rowBackground.setBackgroundResource(R.drawable.row_selector_highlighted);
        } else {
            holder.rowBackground.setBackgroundResource(R.drawable.row_selector_default);
        }
    }

    /**
     * Only rows currently attached to the list are visited, and children whose tag is not an
     * ItemRowHolder are skipped.
     */
    public void releaseImages(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof NotificationsAdapter.ItemRowHolder) {
                ItemRowHolder holder = (NotificationsAdapter.ItemRowHolder) viewTag;
                holder.rowImage.releaseImages();
            }
        }
    }

    public void restoreImages(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof NotificationsAdapter.ItemRowHolder) {
                ItemRowHolder holder = (NotificationsAdapter.ItemRowHolder) viewTag;
                holder.rowImage.restoreImages();
            }
        }
    }

    /**
     * Repaints the timestamps and highlights of visible rows in place, for example after a resume
     * or a click, without calling notifyDataSetChanged.
     */
    public void refreshViews(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof NotificationsAdapter.ItemRowHolder) {
                ItemRowHolder holder = (NotificationsAdapter.ItemRowHolder) viewTag;
                updateTimestamp(holder);
                updateNewHighlight(holder);
            }
        }
    }
}
