/*
 * Check box built on view_custom_check_box that, besides the base attributes, sets a left margin
 * on the label from attributes.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pririvik.app.R;
import com.pririvik.app.util.Utils;

public class CustomCheckBox extends BaseCustomCheckBox {

    public CustomCheckBox(Context context) {
        super(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_custom_check_box;
    }

    /**
     * Runs from the base constructor after the layout is inflated, so textView is set. Reads index
     * 6 of the shared styleable as the label's left margin, default 10dp in pixels, and sets the
     * other margins to 0.
     */
    @Override
    protected void setAttrs(AttributeSet attrs) {
        super.setAttrs(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BaseCustomCheckBox);
        try {
            float leftMargin = a.getDimension(6, Utils.convertDpToPixel(10));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();

            params.setMargins((int) leftMargin, 0, 0, 0);
        } finally {
            a.recycle();
        }
    }
}
