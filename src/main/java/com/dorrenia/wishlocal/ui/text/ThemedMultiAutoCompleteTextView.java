/*
 * A multi-token autocomplete field that, on construction, replaces its typeface with the app font
 * matching the current style.
 */
package com.dorrenia.wishlocal.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.dorrenia.wishlocal.util.FontUtil;

public class ThemedMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

    public ThemedMultiAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public ThemedMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Falls back to the normal style when no typeface is set, and keeps the existing font if
        // the lookup returns null.
        Typeface typeface = FontUtil.getTypefaceForStyle(getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
