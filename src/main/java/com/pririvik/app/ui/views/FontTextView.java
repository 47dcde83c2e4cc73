package com.pririvik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pririvik.app.util.FontUtils;

/**
 * TextView whose typeface comes from the Font styleable through FontUtils.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        init(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Built from code, attrs is null and FontUtils falls back to its default font.
     */
    private void init(Context context, AttributeSet attrs) {
        setTypeface(FontUtils.getTypeface(context, attrs));
    }
}
