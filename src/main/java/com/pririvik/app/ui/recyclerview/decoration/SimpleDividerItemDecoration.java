package com.pririvik.app.ui.recyclerview.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below every row but the last. By default the line keeps to the
 * list's left and right padding; fullWidth draws it from edge to edge, as the dialog and drawer
 * lists use it.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int height;
    private final boolean fullWidth;

    public SimpleDividerItemDecoration(Context context) {
        this(context, false);
    }

    public SimpleDividerItemDecoration(Context context, boolean fullWidth) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();
        // Drawables without a size of their own, such as plain colours, get a 1px line.
        height = divider == null ? 0 : Math.max(1, divider.getIntrinsicHeight());
        this.fullWidth = fullWidth;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Room for the line under each row, so it never overlaps the next one.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = fullWidth ? 0 : parent.getPaddingLeft();
        int right = fullWidth ? parent.getWidth() : parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + height);
            divider.draw(canvas);
        }
    }
}
