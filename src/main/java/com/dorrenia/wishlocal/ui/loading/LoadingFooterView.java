package com.dorrenia.wishlocal.ui.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrenia.wishlocal.R;

/**
 * The row at the end of a paged list: a spinner while a page loads, a tap-to-retry text after a
 * failed page, and nothing once there are no more items. The loading page view sets the state; a
 * tap in the retry state goes to the callback.
 */
public class LoadingFooterView extends FrameLayout {
    public enum State {
        LOADING,
        TAP_TO_LOAD,
        NO_MORE_ITEMS
    }

    private View mProgressView;
    private View mTapToLoadView;
    private LoadingFooterViewCallback mCallback;
    private State mState;
    private boolean mReserveSpaceWhenHidden;

    public LoadingFooterView(Context context) {
        super(context);
        init();
    }

    public LoadingFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.loading_footer_view, this);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.loading_footer_height));
        mProgressView = findViewById(R.id.loading_footer_view_progress);
        mTapToLoadView = findViewById(R.id.loading_footer_view_tap_to_load);
        mTapToLoadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner at once; the callback starts the page load again.
                setState(State.LOADING);
                if (mCallback != null) {
                    mCallback.onTapToLoad();
                }
            }
        });
        mReserveSpaceWhenHidden = true;
        setState(State.LOADING);
    }

    public void setCallback(LoadingFooterViewCallback callback) {
        mCallback = callback;
    }

    /**
     * When true (the default) the footer keeps its height while it shows nothing, otherwise it is
     * gone then.
     */
    public void setReserveSpaceWhenHidden(boolean reserveSpaceWhenHidden) {
        mReserveSpaceWhenHidden = reserveSpaceWhenHidden;
        setState(mState);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        mProgressView.setVisibility(state == State.LOADING ? VISIBLE : GONE);
        mTapToLoadView.setVisibility(state == State.TAP_TO_LOAD ? VISIBLE : GONE);
        if (state == State.NO_MORE_ITEMS) {
            setVisibility(mReserveSpaceWhenHidden ? INVISIBLE : GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    public interface LoadingFooterViewCallback {
        void onTapToLoad();
    }
}
