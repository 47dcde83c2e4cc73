package com.pririvik.app.ui.dailog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Full-width dialog anchored to the bottom of the screen. The layout is inflated and setViews
 * runs inside the constructor, so subclasses can use their views in show() before super.show().
 * Subclass field initializers run only after that, so fields set in setViews must have none.
 */
public abstract class BaseBottomDialog extends Dialog {

    public BaseBottomDialog(Context context) {
        super(context);
        setUp();
    }

    public BaseBottomDialog(Context context, int themeResId) {
        super(context, themeResId);
        setUp();
    }

    protected BaseBottomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setUp();
    }

    protected abstract int getLayoutId();

    /**
     * Finds and wires the views of getLayoutId's layout.
     */
    protected abstract void setViews();

    private void setUp() {
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setViews();
    }
}
