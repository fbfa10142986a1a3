/*
 * Binds the rating list held by UserRatingsFragment to a ListView, one row per rating. It reads
 * the fragment's list on every call instead of keeping its own copy, so the rows follow whatever
 * the fragment currently holds. Each row has an ItemRowHolder stored in its tag. That holder lets
 * recycled rows skip view lookups, and it lets releaseImages, restoreImages and refreshViews reach
 * the visible rows. Those three methods walk only the ListView's current children, not the whole
 * list.
 */
package com.dorrenia.wishlocal.activity.profile.rating;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishUserRating;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.rating.StarRatingView;
import com.dorrenia.wishlocal.util.DateUtil;

public class UserRatingsAdapter extends BaseAdapter {
    private UserRatingsActivity mBaseActivity;
    private UserRatingsFragment mFragment;

    public UserRatingsAdapter(UserRatingsActivity baseActivity, UserRatingsFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // The count comes straight from the fragment's list, so that list must be non-null
        // whenever the ListView asks.
        return mFragment.getRatings().size();
    }

    @Override
    public WishUserRating getItem(int position) {
        // Positions past the end return null instead of throwing. getView and updateTimestamp use
        // the result without a check, so they rely on valid positions.
        return position < mFragment.getRatings().size() ? mFragment.getRatings().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the id. Ids therefore shift when items are inserted or
        // removed.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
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
    public View getView(int position, View row, ViewGroup parent) {
        // Views and fixed image settings are set up only when a row is first inflated. Recycled
        // rows reuse the holder from the tag.
        if (row == null) {
            LayoutInflater inflater = mBaseActivity.getLayoutInflater();
            ItemRowHolder holder = new ItemRowHolder();
            row = inflater.inflate(R.layout.user_ratings_fragment_row, parent, false);
            holder.rowText = (TextView) row.findViewById(R.id.user_ratings_fragment_row_text);
            holder.rowTimestamp = (TextView) row.findViewById(R.id.user_ratings_fragment_row_timestamp);
            holder.rowImage = (NetworkImageView) row.findViewById(R.id.user_ratings_fragment_row_image);
            holder.authorText = (TextView) row.findViewById(R.id.user_ratings_fragment_row_author_text);
            holder.starRating = (StarRatingView) row.findViewById(R.id.user_ratings_fragment_row_star_rating);

            holder.rowImage.setCircleCrop(true);
            holder.rowImage.disableTouchEvents();

            row.setTag(holder);
        }

        ItemRowHolder holder = (ItemRowHolder) row.getTag();
        // Records which rating this row now shows, so refreshViews can later recompute its
        // timestamp through getItem.
        holder.rowIndex = position;

        WishUserRating item = getItem(position);

        holder.authorText.setText(item.getAuthor().getFirstName());
        holder.rowImage.setImage(item.getAuthor().getProfileImage());
        holder.starRating.setStarValue(item.getRating());

        // The text color is set in both branches because rows are recycled. A row that last showed
        // the grey no-comment text would otherwise keep that color for a real comment.
        if (item.getComment() != null) {
            holder.rowText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_primary));
            holder.rowText.setText(item.getComment());
        } else {
            holder.rowText.setTextColor(WishLocalApplication.getInstance().getResources().getColor(R.color.text_secondary));
            holder.rowText.setText(mBaseActivity.getString(R.string.user_left_no_comment));
        }

        updateTimestamp(holder);

        return row;
    }

    static class ItemRowHolder {
        TextView rowText;
        TextView rowTimestamp;
        TextView authorText;
        NetworkImageView rowImage;
        StarRatingView starRating;

        /**
         * The list position the row was last bound to, set in getView.
         */
        int rowIndex;
    }

    /**
     * Turns the rating's timestamp into a fuzzy time relative to now. The text therefore goes
     * stale, and refreshViews calls this again.
     */
    private void updateTimestamp(ItemRowHolder holder) {
        WishUserRating rating = getItem(holder.rowIndex);
        holder.rowTimestamp.setText(DateUtil.getFuzzyDateFromNow(rating.getTimestamp()));
    }

    public void releaseImages(ListView listView) {
        // Only children whose tag is an ItemRowHolder are touched. Any other child view in the
        // list is skipped.
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;
                holder.rowImage.releaseImages();
            }
        }
    }

    public void restoreImages(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;
                holder.rowImage.restoreImages();
            }
        }
    }

    /**
     * Recomputes just the timestamps of the visible rows, without rebinding any other row content.
     */
    public void refreshViews(ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;
                updateTimestamp(holder);
            }
        }
    }
}
