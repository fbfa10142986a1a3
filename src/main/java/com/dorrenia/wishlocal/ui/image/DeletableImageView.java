/*
 * Shows either a wish image loaded through a NetworkImageView together with a delete control, or
 * an empty placeholder, and reports taps to an optional Callback. Every constructor runs init,
 * which inflates the layout into this frame and wires the click listeners: the empty view and the
 * image both report onImageClicked, and the delete view reports onDeleteClicked. setImage switches
 * which children are visible. releaseImages and restoreImages delegate to the inner image view.
 */
package com.dorrenia.wishlocal.ui.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishImage;

public class DeletableImageView extends FrameLayout implements ImageRestorable {
    /**
     * This may be null, and then taps are ignored; it is read at click time, so it can be set or
     * replaced after the listeners are wired.
     */
    private Callback mCallback;
    private View mEmptyView;
    private View mDeleteView;
    private NetworkImageView mImageView;

    public DeletableImageView(Context context) {
        super(context);
        init();
    }

    public DeletableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeletableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this frame as the root attaches the layout's children here, so the lookups
     * below find them; a missing id would make the setOnClickListener calls throw.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.deletable_image, this);
        mEmptyView = contentView.findViewById(R.id.deletable_image_empty_view);
        mEmptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onImageClicked();
                }
            }
        });
        mDeleteView = contentView.findViewById(R.id.deletable_image_delete_view);
        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onDeleteClicked();
                }
            }
        });
        mImageView = (NetworkImageView) contentView.findViewById(R.id.deletable_image);
        mImageView.setPlaceholderColor(getResources().getColor(R.color.image_placeholder_background));
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onImageClicked();
                }
            }
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setImage(WishImage wishImage) {
        // Everything is hidden first so no earlier state lingers: a non-null image shows the image
        // and the delete view, and null shows only the empty view.
        mImageView.setVisibility(GONE);
        mDeleteView.setVisibility(GONE);
        mEmptyView.setVisibility(GONE);
        if (wishImage != null) {
            mImageView.setImage(wishImage);
            mImageView.setVisibility(VISIBLE);
            mDeleteView.setVisibility(VISIBLE);
        } else {
            mEmptyView.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing when the inner image view is unset.
     */
    @Override
    public void releaseImages() {
        if (mImageView != null) {
            mImageView.releaseImages();
        }
    }

    @Override
    public void restoreImages() {
        if (mImageView != null) {
            mImageView.restoreImages();
        }
    }

    public interface Callback {
        void onDeleteClicked();
        void onImageClicked();
    }
}
