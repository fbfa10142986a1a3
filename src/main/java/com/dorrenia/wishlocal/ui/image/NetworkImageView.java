package com.dorrenia.wishlocal.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.http.ImageHttpPrefetcher;
import com.dorrenia.wishlocal.util.ValueUtil;

/**
 * An ImageView that shows a WishImage loaded over HTTP (through ImageHttpPrefetcher, so from the
 * bitmap cache when it is there). The placeholder shows until the image arrives, and again after
 * releaseImages or recycle; a spinner can be drawn over it while loading. Circle-cropped views load
 * the small size of an image, the others the large size.
 */
public class NetworkImageView extends ImageView implements ImageRestorable {
    public enum ResizeType {
        /**
         * Fills the view, cutting off what does not fit.
         */
        CROP,
        /**
         * The whole image, centred in the view.
         */
        FIT
    }

    private static final float SPINNER_RADIUS_DP = 16;
    private static final float SPINNER_STROKE_DP = 3;

    private WishImage mImage;
    private Drawable mPlaceholder;
    private boolean mCircleCrop;
    private ImageHttpPrefetcher mImagePrefetcher;
    private Paint mSpinnerPaint;

    // The URL of the request under way, null when none is.
    private String mLoadingUrl;
    // True while the loaded image is shown.
    private boolean mImageShown;
    // True after releaseImages, until restoreImages or a new image.
    private boolean mReleased;

    private final ImageHttpPrefetcher.ImageCallback mImageCallback = new ImageHttpPrefetcher.ImageCallback() {
        @Override
        public void onImageLoaded(String url, Bitmap bitmap) {
            if (url.equals(mLoadingUrl)) {
                mLoadingUrl = null;
                showBitmap(bitmap);
            }
        }

        @Override
        public void onImageFailed(String url) {
            if (url.equals(mLoadingUrl)) {
                // The placeholder stays.
                mLoadingUrl = null;
                invalidate();
            }
        }
    };

    public NetworkImageView(Context context) {
        super(context);
        init();
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * The URL of the size of image that a NetworkImageView loads, or null without an image.
     */
    public static String getImageUrl(WishImage image, boolean circleCrop) {
        if (image == null) {
            return null;
        }
        return image.getUrlString(circleCrop ? WishImage.ImageSize.SMALL : WishImage.ImageSize.LARGE);
    }

    /**
     * A filled circle in the given colour, width and height in dp, e.g. as a placeholder of a
     * circle-cropped view.
     */
    public static Drawable createCircleDrawable(int color, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth((int) ValueUtil.convertDpToPx(width));
        drawable.setIntrinsicHeight((int) ValueUtil.convertDpToPx(height));
        return drawable;
    }

    /**
     * Shows the image, cropped to fill the view; null shows only the placeholder.
     */
    public void setImage(WishImage image) {
        setImage(image, ResizeType.CROP);
    }

    public void setImage(WishImage image, ResizeType resizeType) {
        setScaleType(resizeType == ResizeType.FIT ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        String url = getImageUrl(image, mCircleCrop);
        String currentUrl = getImageUrl(mImage, mCircleCrop);
        // Adapters bind the same image again on every refresh: a shown or loading image stays.
        if (url != null && url.equals(currentUrl) && !mReleased && (mImageShown || mLoadingUrl != null)) {
            mImage = image;
            return;
        }
        cancelLoading();
        mImage = image;
        mReleased = false;
        loadImage();
    }

    public void setPlaceholder(Drawable placeholder) {
        mPlaceholder = placeholder;
        if (!mImageShown) {
            setImageDrawable(mPlaceholder);
        }
    }

    public void setPlaceholder(int drawableResourceId) {
        setPlaceholder(getResources().getDrawable(drawableResourceId));
    }

    /**
     * A placeholder that fills the view with the colour.
     */
    public void setPlaceholderColor(int color) {
        setPlaceholder(new ColorDrawable(color));
    }

    /**
     * Draws a spinner in the colour while the image loads.
     */
    public void setPlaceholderSpinner(int color) {
        mSpinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSpinnerPaint.setStyle(Paint.Style.STROKE);
        mSpinnerPaint.setStrokeCap(Paint.Cap.ROUND);
        mSpinnerPaint.setStrokeWidth(ValueUtil.convertDpToPx(SPINNER_STROKE_DP));
        mSpinnerPaint.setColor(color);
        invalidate();
    }

    public void setCircleCrop(boolean circleCrop) {
        mCircleCrop = circleCrop;
    }

    /**
     * Touches pass through the view to its parent, e.g. to the row it is in, until a click
     * listener is set on the view.
     */
    public void disableTouchEvents() {
        setClickable(false);
        setLongClickable(false);
    }

    /**
     * The view takes the image it shows out of the prefetcher's queue, as it loads it itself.
     */
    public void setImagePrefetcher(ImageHttpPrefetcher imagePrefetcher) {
        mImagePrefetcher = imagePrefetcher;
    }

    /**
     * Drops the image and shows the placeholder, as for a view that is reused for something else.
     */
    public void recycle() {
        cancelLoading();
        mImage = null;
        mReleased = false;
        showPlaceholder();
    }

    /**
     * Drops the loaded bitmap (or the load under way) and shows the placeholder; restoreImages
     * loads the same image again.
     */
    @Override
    public void releaseImages() {
        if (mImage == null || mReleased) {
            return;
        }
        cancelLoading();
        mReleased = true;
        showPlaceholder();
    }

    @Override
    public void restoreImages() {
        if (mReleased) {
            mReleased = false;
            loadImage();
        }
    }

    private void loadImage() {
        String url = getImageUrl(mImage, mCircleCrop);
        showPlaceholder();
        if (url == null) {
            return;
        }
        if (mImagePrefetcher != null) {
            mImagePrefetcher.dequeueImage(url);
        }
        mLoadingUrl = url;
        // A cached image comes back at once, before this returns.
        ImageHttpPrefetcher.requestImage(url, mImageCallback);
        invalidate();
    }

    private void cancelLoading() {
        if (mLoadingUrl != null) {
            String url = mLoadingUrl;
            mLoadingUrl = null;
            ImageHttpPrefetcher.cancelImageRequest(url, mImageCallback);
        }
    }

    private void showPlaceholder() {
        mImageShown = false;
        setImageDrawable(mPlaceholder);
    }

    private void showBitmap(Bitmap bitmap) {
        mImageShown = true;
        if (mCircleCrop) {
            setImageDrawable(new CircleBitmapDrawable(bitmap));
        } else {
            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSpinnerPaint != null && mLoadingUrl != null) {
            float radius = ValueUtil.convertDpToPx(SPINNER_RADIUS_DP);
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // One turn a second.
            float startAngle = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                    startAngle, 270, false, mSpinnerPaint);
            postInvalidateOnAnimation();
        }
    }

    /**
     * The largest centred circle of a bitmap, drawn into a square of the bitmap's shorter side.
     */
    private static class CircleBitmapDrawable extends Drawable {
        private final Bitmap mBitmap;
        private final Paint mPaint;
        private final Matrix mMatrix;

        CircleBitmapDrawable(Bitmap bitmap) {
            mBitmap = bitmap;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            mMatrix = new Matrix();
        }

        @Override
        public void draw(Canvas canvas) {
            float size = Math.min(getBounds().width(), getBounds().height());
            float bitmapSize = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            if (size <= 0 || bitmapSize <= 0) {
                return;
            }
            float scale = size / bitmapSize;
            float centerX = getBounds().exactCenterX();
            float centerY = getBounds().exactCenterY();
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(centerX - mBitmap.getWidth() * scale / 2f, centerY - mBitmap.getHeight() * scale / 2f);
            mPaint.getShader().setLocalMatrix(mMatrix);
            canvas.drawCircle(centerX, centerY, size / 2f, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        }

        @Override
        public int getIntrinsicHeight() {
            return getIntrinsicWidth();
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
