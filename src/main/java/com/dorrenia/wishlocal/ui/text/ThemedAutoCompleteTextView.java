package com.dorrenia.wishlocal.ui.text;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import com.dorrenia.wishlocal.util.FontUtil;

/**
 * An AutoCompleteTextView in the app font that can show a clear button at its end. The button
 * shows while the field has focus and text, and a tap on it empties the field.
 */
public class ThemedAutoCompleteTextView extends AutoCompleteTextView {
    private Drawable mClearButton;

    public ThemedAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public ThemedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Typeface typeface = FontUtil.getTypefaceForStyle(getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * Sets the drawable drawn at the end of the field as its clear button.
     */
    public void setClearButton(Drawable clearButton) {
        mClearButton = clearButton;
        if (mClearButton != null) {
            mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        }
        refreshClearButton();
    }

    private boolean isClearButtonShown() {
        return mClearButton != null && isFocused() && length() > 0;
    }

    private void refreshClearButton() {
        // Also runs from the super constructor, before any button is set: the end drawable from
        // the layout is left alone until then.
        if (mClearButton == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = isClearButtonShown() ? mClearButton : null;
        if (drawables[2] != end) {
            setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refreshClearButton();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        refreshClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch counts when it lands in the button's column at the end of the field, padding
        // included.
        if (isClearButtonShown() && event.getX() >= getWidth() - getPaddingRight() - mClearButton.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
