package com.dorrenia.wishlocal.ui.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.ui.image.ImageRestorable;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A vertical scrolling grid of the adapter's views in columns of their own heights: each item goes
 * into the column that is shortest at that point. An optional header above and footer below span
 * all columns. Scrolling is reported to the OnScrollListener, also after the content changes
 * height, so a paged feed can load more when its end comes near.
 * <p>
 * Item views are kept while the adapter holds them (the adapter gets its old view back as
 * convertView when the grid refreshes). Their images are released when they are more than a
 * screen away from the visible area and restored when they come near again.
 */
public class StaggeredGridView extends ScrollView {
    public enum ScrollDirection {
        UP,
        DOWN
    }

    private static final int DEFAULT_COLUMN_COUNT = 2;

    private GridContentView mContentView;
    private ListAdapter mAdapter;
    private DataSetObserver mDataSetObserver;
    private View mHeaderView;
    private View mFooterView;
    private ArrayList<View> mItemViews;
    private ArrayList<Integer> mItemViewTypes;
    private HashSet<View> mReleasedViews;
    private boolean mImagesReleased;
    private int mColumnCount;
    private int mItemSpacing;
    private int mFirstVisiblePosition;
    private int mLastContentHeight;
    private int mLastHeight;

    private OnScrollListener mOnScrollListener;
    private OnItemClickListener mOnItemClickListener;
    private OnFirstVisibleItemChangedListener mOnFirstVisibleItemChangedListener;

    private final OnClickListener mItemClickHandler = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = mItemViews.indexOf(view);
            if (position >= 0 && mOnItemClickListener != null && mAdapter != null) {
                mOnItemClickListener.onItemClick(StaggeredGridView.this, view, position, mAdapter.getItemId(position));
            }
        }
    };

    private final Runnable mDispatchScrollRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchScroll(0);
        }
    };

    public StaggeredGridView(Context context) {
        super(context);
        init();
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mItemViews = new ArrayList<View>();
        mItemViewTypes = new ArrayList<Integer>();
        mReleasedViews = new HashSet<View>();
        mColumnCount = DEFAULT_COLUMN_COUNT;
        mItemSpacing = getResources().getDimensionPixelSize(R.dimen.staggered_grid_item_spacing);
        mFirstVisiblePosition = -1;
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshItems();
            }

            @Override
            public void onInvalidated() {
                refreshItems();
            }
        };
        mContentView = new GridContentView(getContext());
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        removeItemViews();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        refreshItems();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Replaces the header; null removes it.
     */
    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            mContentView.removeView(mHeaderView);
        }
        mHeaderView = headerView;
        if (mHeaderView != null) {
            mContentView.addView(mHeaderView, getFullWidthLayoutParams(mHeaderView));
        }
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Replaces the footer; null removes it.
     */
    public void setFooterView(View footerView) {
        if (mFooterView != null) {
            mContentView.removeView(mFooterView);
        }
        mFooterView = footerView;
        if (mFooterView != null) {
            mContentView.addView(mFooterView, getFullWidthLayoutParams(mFooterView));
        }
    }

    public View getFooterView() {
        return mFooterView;
    }

    private ViewGroup.LayoutParams getFullWidthLayoutParams(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return layoutParams;
    }

    public void setColumnCount(int columnCount) {
        if (columnCount > 0 && columnCount != mColumnCount) {
            mColumnCount = columnCount;
            mContentView.requestLayout();
        }
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        for (View view : mItemViews) {
            view.setOnClickListener(mOnItemClickListener != null ? mItemClickHandler : null);
        }
    }

    public void setOnFirstVisibleItemChangedListener(OnFirstVisibleItemChangedListener listener) {
        mOnFirstVisibleItemChangedListener = listener;
    }

    /**
     * The lowest adapter position whose view reaches below the top of the visible area, or -1
     * when there is none.
     */
    public int getFirstVisiblePosition() {
        return mFirstVisiblePosition;
    }

    /**
     * Brings the grid up to date with the adapter.
     */
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * Brings the grid up to date with the adapter. With reset, every item view is built anew and
     * the grid scrolls back to the top, as for a list that was cleared and is loaded again.
     */
    public void notifyDataSetChanged(boolean reset) {
        if (reset) {
            removeItemViews();
            scrollTo(0, 0);
        }
        refreshItems();
    }

    private void removeItemViews() {
        for (View view : mItemViews) {
            mContentView.removeView(view);
        }
        mItemViews.clear();
        mItemViewTypes.clear();
        mReleasedViews.clear();
        mFirstVisiblePosition = -1;
    }

    /**
     * Asks the adapter for the view of every position, handing back the view held there when its
     * type still matches. Views the adapter no longer returns leave the grid.
     */
    private void refreshItems() {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int position = 0; position < count; position++) {
            int type = mAdapter.getItemViewType(position);
            View oldView = position < mItemViews.size() ? mItemViews.get(position) : null;
            View convertView = oldView != null && mItemViewTypes.get(position) == type ? oldView : null;
            View view = mAdapter.getView(position, convertView, mContentView);
            // Binding may start image loads in a view that is far from sight or while the grid is
            // released; those views give their images up again at once.
            if (mImagesReleased || (view == oldView && mReleasedViews.contains(view))) {
                mReleasedViews.add(view);
                releaseImages(view);
            }
            if (oldView == null) {
                mItemViews.add(view);
                mItemViewTypes.add(type);
                addItemView(view);
            } else {
                mItemViewTypes.set(position, type);
                if (view != oldView) {
                    mContentView.removeView(oldView);
                    mReleasedViews.remove(oldView);
                    mItemViews.set(position, view);
                    addItemView(view);
                }
            }
        }
        while (mItemViews.size() > count) {
            View view = mItemViews.remove(mItemViews.size() - 1);
            mItemViewTypes.remove(mItemViewTypes.size() - 1);
            mReleasedViews.remove(view);
            mContentView.removeView(view);
        }
        mContentView.requestLayout();
    }

    private void addItemView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mContentView.addView(view, layoutParams);
        if (mOnItemClickListener != null) {
            view.setOnClickListener(mItemClickHandler);
        }
    }

    /**
     * Releases the images of every item view, for example while the screen is not shown.
     */
    public void releaseImages() {
        mImagesReleased = true;
        for (View view : mItemViews) {
            if (mReleasedViews.add(view)) {
                releaseImages(view);
            }
        }
    }

    /**
     * Restores the images of the item views near the visible area; the others follow as they
     * come near.
     */
    public void restoreImages() {
        mImagesReleased = false;
        updateImageWindow();
    }

    /**
     * Keeps the images of views within a screen above or below the visible area, and releases the
     * others.
     */
    private void updateImageWindow() {
        if (mImagesReleased) {
            return;
        }
        int windowTop = getScrollY() - getHeight();
        int windowBottom = getScrollY() + 2 * getHeight();
        for (View view : mItemViews) {
            boolean near = view.getBottom() > windowTop && view.getTop() < windowBottom;
            if (near) {
                if (mReleasedViews.remove(view)) {
                    restoreImages(view);
                }
            } else if (mReleasedViews.add(view)) {
                releaseImages(view);
            }
        }
    }

    private static void releaseImages(View view) {
        if (view instanceof ImageRestorable) {
            ((ImageRestorable) view).releaseImages();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseImages(group.getChildAt(i));
            }
        }
    }

    private static void restoreImages(View view) {
        if (view instanceof ImageRestorable) {
            ((ImageRestorable) view).restoreImages();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                restoreImages(group.getChildAt(i));
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScroll(t - oldt);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A change of height moves the end of the content without any scroll, so listeners hear
        // of it too (after this layout pass, as they may change the data).
        if (mContentView.getHeight() != mLastContentHeight || getHeight() != mLastHeight) {
            mLastContentHeight = mContentView.getHeight();
            mLastHeight = getHeight();
            removeCallbacks(mDispatchScrollRunnable);
            post(mDispatchScrollRunnable);
        } else {
            updateImageWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mDispatchScrollRunnable);
        super.onDetachedFromWindow();
    }

    private void dispatchScroll(int deltaY) {
        updateImageWindow();
        updateFirstVisiblePosition(deltaY);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(getScrollY(), deltaY, getHeight(), mContentView.getHeight());
        }
    }

    private void updateFirstVisiblePosition(int deltaY) {
        int firstVisiblePosition = -1;
        int scrollY = getScrollY();
        for (int position = 0; position < mItemViews.size(); position++) {
            if (mItemViews.get(position).getBottom() > scrollY) {
                firstVisiblePosition = position;
                break;
            }
        }
        if (firstVisiblePosition != mFirstVisiblePosition) {
            mFirstVisiblePosition = firstVisiblePosition;
            if (mOnFirstVisibleItemChangedListener != null && firstVisiblePosition >= 0) {
                mOnFirstVisibleItemChangedListener.onFirstVisibleItemChanged(firstVisiblePosition,
                        deltaY < 0 ? ScrollDirection.UP : ScrollDirection.DOWN);
            }
        }
    }

    /**
     * The scrolled content: header, the item columns and footer, laid out top to bottom.
     */
    private class GridContentView extends ViewGroup {
        private int mHeaderTop;
        private int mFooterTop;
        private int[] mItemLefts = new int[0];
        private int[] mItemTops = new int[0];

        public GridContentView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int y = getPaddingTop();

            if (mHeaderView != null && mHeaderView.getVisibility() != GONE) {
                measureFullWidth(mHeaderView, innerWidth);
                mHeaderTop = y;
                y += mHeaderView.getMeasuredHeight();
            }

            int itemCount = mItemViews.size();
            if (mItemLefts.length < itemCount) {
                mItemLefts = new int[itemCount * 2];
                mItemTops = new int[itemCount * 2];
            }
            int columnWidth = Math.max(0, (innerWidth - mItemSpacing * (mColumnCount + 1)) / mColumnCount);
            int[] columnBottoms = new int[mColumnCount];
            for (int column = 0; column < mColumnCount; column++) {
                columnBottoms[column] = y + mItemSpacing;
            }
            boolean hasItems = false;
            for (int position = 0; position < itemCount; position++) {
                View view = mItemViews.get(position);
                if (view.getVisibility() == GONE) {
                    continue;
                }
                hasItems = true;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                int heightSpec = layoutParams != null && layoutParams.height >= 0
                        ? MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), heightSpec);

                // The shortest column takes the item; on a tie the leftmost one.
                int column = 0;
                for (int i = 1; i < mColumnCount; i++) {
                    if (columnBottoms[i] < columnBottoms[column]) {
                        column = i;
                    }
                }
                mItemLefts[position] = getPaddingLeft() + mItemSpacing + column * (columnWidth + mItemSpacing);
                mItemTops[position] = columnBottoms[column];
                columnBottoms[column] += view.getMeasuredHeight() + mItemSpacing;
            }
            if (hasItems) {
                for (int column = 0; column < mColumnCount; column++) {
                    y = Math.max(y, columnBottoms[column]);
                }
            }

            if (mFooterView != null && mFooterView.getVisibility() != GONE) {
                measureFullWidth(mFooterView, innerWidth);
                mFooterTop = y;
                y += mFooterView.getMeasuredHeight();
            }
            y += getPaddingBottom();

            setMeasuredDimension(width, resolveSize(Math.max(y, getSuggestedMinimumHeight()), heightMeasureSpec));
        }

        private void measureFullWidth(View view, int width) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            int heightSpec = layoutParams != null && layoutParams.height >= 0
                    ? MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (mHeaderView != null && mHeaderView.getVisibility() != GONE) {
                mHeaderView.layout(getPaddingLeft(), mHeaderTop,
                        getPaddingLeft() + mHeaderView.getMeasuredWidth(), mHeaderTop + mHeaderView.getMeasuredHeight());
            }
            for (int position = 0; position < mItemViews.size(); position++) {
                View view = mItemViews.get(position);
                if (view.getVisibility() == GONE) {
                    continue;
                }
                view.layout(mItemLefts[position], mItemTops[position],
                        mItemLefts[position] + view.getMeasuredWidth(), mItemTops[position] + view.getMeasuredHeight());
            }
            if (mFooterView != null && mFooterView.getVisibility() != GONE) {
                mFooterView.layout(getPaddingLeft(), mFooterTop,
                        getPaddingLeft() + mFooterView.getMeasuredWidth(), mFooterTop + mFooterView.getMeasuredHeight());
            }
        }
    }

    public interface OnScrollListener {
        /**
         * @param scrollPosition the scrolled distance from the top of the content
         * @param deltaY the change since the last call, positive when scrolling down
         * @param visibleHeight the height of the grid
         * @param contentHeight the height of the whole content, header and footer included
         */
        void onScrollChanged(int scrollPosition, int deltaY, int visibleHeight, int contentHeight);
    }

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView gridView, View view, int position, long id);
    }

    public interface OnFirstVisibleItemChangedListener {
        void onFirstVisibleItemChanged(int position, ScrollDirection direction);
    }
}
