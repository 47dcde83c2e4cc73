/*
 * An AutoCompleteTextView whose typeface FontUtils picks from the XML attributes. All three
 * constructors lead to init; the code-only constructor passes null attributes.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.pririvik.app.util.FontUtils;

public class FontAutoComplete extends AutoCompleteTextView {

    public FontAutoComplete(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }

    public FontAutoComplete(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontAutoComplete(final Context context) {
        super(context);
        init(context,null);
    }

    private void init(final Context context,AttributeSet attrs){
        // Runs after super, so the chosen typeface replaces any typeface that a style set.
        Typeface typeface = FontUtils.getTypeface(context, attrs);
        setTypeface(typeface);
    }
}
