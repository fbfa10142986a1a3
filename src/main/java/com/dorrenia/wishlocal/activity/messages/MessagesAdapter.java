/*
 * Each of the two positions pairs a PageData with a Page. PageData lives as long as the adapter
 * and is restored from, and written back to, the fragment's saved state for that page. Page is
 * created and destroyed by the pager and serves as both the loading page's callback and the
 * ListView's adapter. Loads go out through MessagesServiceFragment.loadMessageThreads with the
 * page index, list type and start offset; results are applied by handleLoadingSuccess or
 * handleLoadingErrored for an index. A load starts from handleReload on the current page, from
 * scrolling near the end, from the footer's tap-to-load, or from loadMoreIfNecessary after a
 * success or a resume. The fragment supplies the current index, a handler, per-page saved state
 * and the service fragment.
 */
package com.dorrenia.wishlocal.activity.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.messages.conversation.ConversationActivity;
import com.dorrenia.wishlocal.api.model.WishMessage;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.standalone.GetMessageThreadListService;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.ui.loading.LoadingPageView;
import com.dorrenia.wishlocal.util.DateUtil;

import java.util.ArrayList;

/**
 * The two pages of the messages screen: page 0 the threads where the signed-in user buys, page 1
 * those where they sell. Each is a paged list of threads; only the current page loads. The threads
 * of a page outlive its view, and a page reloads when the user comes back from a conversation it
 * opened, so the last messages and their viewed state are fresh.
 */
public class MessagesAdapter extends PagerAdapter {
    /**
     * Index 0 is the buying list and 1 the selling list throughout; loadNextPage and getView both
     * test mIndex == 0.
     */
    private static final int PAGE_COUNT = 2;
    /**
     * These keys are used inside each page's own bundle; the bundle itself is stored under the
     * fragment's per-index key.
     */
    private static final String SAVED_STATE_THREADS = "SavedStateThreads";
    private static final String SAVED_STATE_NEXT_START = "SavedStateNextStart";
    private static final String SAVED_STATE_NO_MORE_ITEMS = "SavedStateNoMoreItems";

    private MessagesActivity mBaseActivity;
    private MessagesFragment mFragment;
    /**
     * mPageData holds one entry per index for the adapter's whole life. mPages holds the live Page
     * for an index, or null once the pager has destroyed it.
     */
    private PageData[] mPageData;
    private Page[] mPages;

    /**
     * nextStart is the offset the next request uses. noMoreItems and loadingComplete are what
     * showData passes on to the loading page. reloadOnResume is set when a conversation is opened
     * from this page.
     */
    private static class PageData {
        ArrayList<WishMessageThread> threads = new ArrayList<>();
        int nextStart;
        boolean noMoreItems;
        boolean loadingComplete;
        boolean reloadOnResume;
    }

    /**
     * The row's views are found once and kept as the row's tag; updateImages also finds rows by
     * this tag.
     */
    static class ThreadRowHolder {
        NetworkImageView image;
        TextView nameText;
        TextView timestampText;
        TextView productText;
        TextView messageText;
    }

    public MessagesAdapter(MessagesActivity baseActivity, MessagesFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
        mPageData = new PageData[PAGE_COUNT];
        mPages = new Page[PAGE_COUNT];
        for (int i = 0; i < PAGE_COUNT; i++) {
            // The data is restored before any Page exists, since Page's constructor reads
            // mPageData[index].
            mPageData[i] = restorePageData(i);
        }
    }

    private PageData restorePageData(int index) {
        PageData data = new PageData();
        // Each index's saved bundle is read once and then cleared from the fragment, so it is
        // applied only once.
        Bundle savedState = mFragment.getSavedInstanceState(index);
        if (savedState != null) {
            ArrayList<WishMessageThread> threads = savedState.getParcelableArrayList(SAVED_STATE_THREADS);
            // Only a bundle that holds a thread list counts as a finished load; without one the
            // page starts empty and loads again.
            if (threads != null) {
                data.threads.addAll(threads);
                data.nextStart = savedState.getInt(SAVED_STATE_NEXT_START);
                data.noMoreItems = savedState.getBoolean(SAVED_STATE_NO_MORE_ITEMS);
                // With loadingComplete true, showData marks the page as loaded, so the restored
                // threads show without a request.
                data.loadingComplete = true;
            }
            mFragment.clearSavedInstanceState(index);
        }
        return data;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Page page = new Page(position);
        // The page is registered before the post, so the posted run can tell whether this Page is
        // still the one for its position.
        mPages[position] = page;
        container.addView(page.mLoadingPageView);
        if (position == mFragment.getCurrentIndex()) {
            // Loading starts after the pager has finished adding its pages.
            mFragment.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The pager may destroy or replace the page before the post runs; only the
                    // page still registered for its index resumes.
                    if (mPages[page.mIndex] == page) {
                        page.handleResume();
                    }
                }
            });
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Page page = (Page) object;
        container.removeView(page.mLoadingPageView);
        // A newer Page for the same position may already be registered, so only the matching one
        // is cleared.
        if (mPages[position] == page) {
            mPages[position] = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The Page object is the pager's key, and its view is the LoadingPageView added in
        // instantiateItem.
        return object instanceof Page && ((Page) object).mLoadingPageView == view;
    }

    public void handleSaveInstanceState(Bundle outState) {
        for (int i = 0; i < PAGE_COUNT; i++) {
            PageData data = mPageData[i];
            // Pages that never finished a load are not saved; after recreation they start empty
            // and load again.
            if (data.loadingComplete) {
                Bundle pageState = new Bundle();
                pageState.putParcelableArrayList(SAVED_STATE_THREADS, data.threads);
                pageState.putInt(SAVED_STATE_NEXT_START, data.nextStart);
                pageState.putBoolean(SAVED_STATE_NO_MORE_ITEMS, data.noMoreItems);
                outState.putBundle(mFragment.getPagedDataSavedInstanceStateKey(i), pageState);
            }
        }
    }

    private Page getCurrentPage() {
        int index = mFragment.getCurrentIndex();
        // An index other than 0 or 1 gives null, as does a position whose Page is not live.
        return index >= 0 && index < PAGE_COUNT ? mPages[index] : null;
    }

    public void handleResume() {
        Page page = getCurrentPage();
        if (page != null) {
            page.handleResume();
        }
    }

    /**
     * The current page loads from its first thread again (its tab was tapped while shown).
     */
    public void reloadCurrent() {
        Page page = getCurrentPage();
        if (page != null) {
            page.mLoadingPageView.reload();
        }
    }

    public void handleLoadingSuccess(int index, ArrayList<WishMessageThread> threads, int nextStart, boolean noMoreItems) {
        if (index < 0 || index >= PAGE_COUNT) {
            return;
        }
        PageData data = mPageData[index];
        // The data is updated even when the Page is not live, so a result that arrives after the
        // pager destroyed the page still shows when the page is rebuilt.
        data.nextStart = nextStart;
        data.noMoreItems = noMoreItems;
        data.loadingComplete = true;
        if (threads != null) {
            // Threads are appended, and handleReload clears the list first, so each success adds
            // the next chunk after the earlier ones. For example, 20 kept threads plus 20 received
            // make 40, and the next request starts at the returned nextStart.
            data.threads.addAll(threads);
        }
        Page page = mPages[index];
        if (page != null) {
            page.showData();
            // After each success the page asks for more while it shows fewer than 10 threads and
            // can load, so a short first chunk is followed up without scrolling.
            page.loadMoreIfNecessary();
        }
    }

    public void handleLoadingErrored(int index) {
        if (index >= 0 && index < PAGE_COUNT && mPages[index] != null) {
            // An error for a page without a live view is dropped, and its data is left unchanged.
            mPages[index].mLoadingPageView.markLoadingErrored();
        }
    }

    public void restoreImages() {
        for (Page page : mPages) {
            if (page != null) {
                page.updateImages(true);
            }
        }
    }

    public void releaseImages() {
        for (Page page : mPages) {
            if (page != null) {
                page.updateImages(false);
            }
        }
    }

    /**
     * One list of threads inside its loading page.
     */
    private class Page extends BaseAdapter implements LoadingPageView.LoadingPageCallback {
        private int mIndex;
        private PageData mData;
        private LoadingPageView mLoadingPageView;
        private ListView mListView;

        /**
         * Builds the loading page around the inflated list and adds the footer before setAdapter,
         * which older ListView versions require. It then shows whatever PageData already holds, so
         * a rebuilt page shows its kept threads at once.
         */
        Page(int index) {
            mIndex = index;
            mData = mPageData[index];

            mLoadingPageView = new LoadingPageView(mBaseActivity);
            View content = mBaseActivity.getLayoutInflater().inflate(R.layout.messages_fragment_page,
                    mLoadingPageView.getContentFrame(), false);
            mLoadingPageView.getContentFrame().addView(content);
            mListView = (ListView) content.findViewById(R.id.messages_fragment_page_listview);
            mListView.setEmptyView(content.findViewById(R.id.messages_fragment_page_empty_text));

            LoadingFooterView loadingFooter = new LoadingFooterView(mBaseActivity);
            loadingFooter.setCallback(new LoadingFooterView.LoadingFooterViewCallback() {
                @Override
                public void onTapToLoad() {
                    loadNextPage();
                }
            });
            mListView.addFooterView(loadingFooter);
            mLoadingPageView.setLoadingFooter(loadingFooter);
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions at or past getCount belong to the footer, which must not open a
                    // conversation.
                    if (position < getCount()) {
                        openConversation(getItem(position));
                    }
                }
            });
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Within two screens of the end (the footer counts in the total).
                    if (firstVisibleItem > totalItemCount - visibleItemCount * 2 && canLoadMore()) {
                        // With 30 threads plus the footer the total is 31; with 8 rows visible, a
                        // load starts once the first visible row is past 31 - 16 = 15. canLoadMore
                        // keeps repeated scroll callbacks from sending a second request while one
                        // is pending.
                        loadNextPage();
                    }
                }
            });

            showData();
            // The callback is set last, so the loading page gets it only after the list and footer
            // exist.
            mLoadingPageView.setCallback(this);
        }

        private boolean isCurrent() {
            return mIndex == mFragment.getCurrentIndex();
        }

        void showData() {
            // This only moves the loading view forward: a page whose data is not yet complete is
            // left as it is, not reset.
            if (mData.loadingComplete) {
                mLoadingPageView.markLoadingComplete();
            }
            if (mData.noMoreItems) {
                mLoadingPageView.markNoMoreItems();
            }
            notifyDataSetChanged();
        }

        void handleResume() {
            // There are three cases. With no finished load, the page reloads unless a request for
            // this index is already in flight. If a conversation was opened from this page, the
            // flag is cleared and the page reloads once. Otherwise the page tops up toward 10
            // threads.
            if (!mLoadingPageView.isLoadingComplete()) {
                if (!isLoadingPending()) {
                    mLoadingPageView.reload();
                }
            } else if (mData.reloadOnResume) {
                mData.reloadOnResume = false;
                mLoadingPageView.reload();
            } else {
                loadMoreIfNecessary();
            }
        }

        @Override
        public void handleReload() {
            // This resets the shared PageData, not just the view, so the next success appends to
            // an empty list from offset 0. A page that is not current is only emptied here;
            // loadNextPage is skipped for it.
            mData.threads.clear();
            mData.nextStart = 0;
            mData.noMoreItems = false;
            mData.loadingComplete = false;
            notifyDataSetChanged();
            if (isCurrent()) {
                loadNextPage();
            }
        }

        @Override
        public boolean hasItems() {
            return mData.threads.size() > 0;
        }

        @Override
        public boolean canPullToRefresh() {
            return true;
        }

        private boolean isLoadingPending() {
            // A one-element array carries the answer out of the task; it stays false if
            // withServiceFragment does not run the task.
            final boolean[] pending = new boolean[1];
            mFragment.withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, MessagesServiceFragment>() {
                @Override
                public void performTask(BaseActivity activity, MessagesServiceFragment serviceFragment) {
                    pending[0] = serviceFragment.isMessageThreadListLoading(mIndex);
                }
            });
            return pending[0];
        }

        private boolean canLoadMore() {
            // Every condition must hold: this is the current page, a load has finished without
            // error, more items are left, and no request for this index is in flight. The last
            // condition stops duplicate requests for the same start offset.
            return isCurrent() && mLoadingPageView.isLoadingComplete() && !mLoadingPageView.isLoadingErrored()
                    && !mLoadingPageView.getNoMoreItems() && !isLoadingPending();
        }

        /**
         * Keeps loading while fewer than 10 threads show.
         */
        void loadMoreIfNecessary() {
            if (mData.threads.size() < 10 && canLoadMore()) {
                loadNextPage();
            }
        }

        private void loadNextPage() {
            // Any earlier error mark is cleared before the request. nextStart is read now and
            // captured, so the request uses the offset as it is at call time.
            mLoadingPageView.clearError();
            final GetMessageThreadListService.ListType listType = mIndex == 0
                    ? GetMessageThreadListService.ListType.BUYER : GetMessageThreadListService.ListType.SELLER;
            final int start = mData.nextStart;
            mFragment.withServiceFragment(new BaseFragment.ServiceTask<BaseActivity, MessagesServiceFragment>() {
                @Override
                public void performTask(BaseActivity activity, MessagesServiceFragment serviceFragment) {
                    serviceFragment.loadMessageThreads(mIndex, listType, start);
                }
            });
        }

        private void openConversation(WishMessageThread thread) {
            // The flag is set before the conversation starts, so handleResume on return reloads
            // this page instead of just topping it up.
            mData.reloadOnResume = true;
            Intent intent = new Intent();
            intent.setClass(mBaseActivity, ConversationActivity.class);
            intent.putExtra(ConversationActivity.EXTRA_MESSAGE_THREAD_ID, thread.getMessageThreadId());
            mBaseActivity.startActivity(intent);
        }

        void updateImages(boolean restore) {
            // Only the visible child rows are touched; children without a ThreadRowHolder tag are
            // skipped.
            for (int i = 0; i < mListView.getChildCount(); i++) {
                Object tag = mListView.getChildAt(i).getTag();
                if (tag instanceof ThreadRowHolder) {
                    if (restore) {
                        ((ThreadRowHolder) tag).image.restoreImages();
                    } else {
                        ((ThreadRowHolder) tag).image.releaseImages();
                    }
                }
            }
        }

        // The list's adapter
        // ------------------------------------------------------------------------------------

        @Override
        public int getCount() {
            // This counts threads only; the ListView adds the footer around this adapter.
            return mData.threads.size();
        }

        @Override
        public WishMessageThread getItem(int position) {
            return mData.threads.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so a thread's id changes when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ThreadRowHolder holder;
            // A new row is inflated and its views looked up once; recycled rows reuse the holder
            // from their tag.
            if (rowView == null) {
                rowView = mBaseActivity.getLayoutInflater().inflate(R.layout.messages_fragment_row, parent, false);
                holder = new ThreadRowHolder();
                holder.image = (NetworkImageView) rowView.findViewById(R.id.messages_fragment_row_image);
                holder.nameText = (TextView) rowView.findViewById(R.id.messages_fragment_row_name_text);
                holder.timestampText = (TextView) rowView.findViewById(R.id.messages_fragment_row_timestamp);
                holder.productText = (TextView) rowView.findViewById(R.id.messages_fragment_row_product_text);
                holder.messageText = (TextView) rowView.findViewById(R.id.messages_fragment_row_text);
                holder.image.setPlaceholderColor(mBaseActivity.getResources().getColor(R.color.image_placeholder_background));
                holder.image.disableTouchEvents();
                rowView.setTag(holder);
            } else {
                holder = (ThreadRowHolder) rowView.getTag();
            }

            WishMessageThread thread = getItem(position);
            // The other party: the seller on the buying page, the buyer on the selling page.
            WishUser otherUser = mIndex == 0 ? thread.getSeller() : thread.getBuyer();
            holder.nameText.setText(otherUser.getFirstName());
            holder.productText.setText(thread.getProduct().getName());
            holder.image.setImage(thread.getProduct().getMainImage());
            WishMessage lastMessage = thread.getLastMessage();
            holder.messageText.setText(getPreviewText(lastMessage));
            // There is no timestamp text when there is no last message or the message has no
            // timestamp.
            holder.timestampText.setText(lastMessage != null && lastMessage.getTimestamp() != null
                    ? DateUtil.getFuzzyDateFromNow(lastMessage.getTimestamp()) : null);
            // Unviewed threads get the highlighted row background, viewed ones the default.
            rowView.setBackgroundResource(thread.isViewed() ? R.drawable.row_selector_default : R.drawable.row_selector_highlighted);
            return rowView;
        }

        /**
         * The message's text; messages sent without one (photo, location, offer) are named.
         */
        private String getPreviewText(WishMessage message) {
            if (message == null) {
                return null;
            }
            // Text that is present and non-empty wins; only otherwise does the message type
            // decide.
            if (message.getText() != null && message.getText().length() > 0) {
                return message.getText();
            }
            switch (message.getType()) {
                case Image:
                    return mBaseActivity.getString(R.string.messages_preview_image);
                case Location:
                    return mBaseActivity.getString(R.string.messages_preview_location);
                case Offer:
                    // An offer with no value gets no preview, as do types not listed here.
                    return message.getOfferValue() != null
                            ? mBaseActivity.getString(R.string.messages_preview_offer, message.getOfferValue().toFormattedString())
                            : null;
                case OfferAccept:
                    return mBaseActivity.getString(R.string.messages_preview_offer_accepted);
                default:
                    return null;
            }
        }
    }
}
