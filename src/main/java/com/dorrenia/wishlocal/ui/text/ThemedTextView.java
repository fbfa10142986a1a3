package com.dorrenia.wishlocal.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorrenia.wishlocal.util.FontUtil;

public class ThemedTextView extends TextView {

    public ThemedTextView(Context context) {
        super(context);
        init();
    }

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Same rule as ThemedMultiAutoCompleteTextView: the app font in the current style, or the
        // current typeface when FontUtil has none.
        Typeface typeface = FontUtil.getTypefaceForStyle(getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
