/*
 * Draws filled circles on top of a normal SeekBar at chosen progress values. The dot positions and
 * color come from two styled attributes when the view is built, an integer-array resource and a
 * color resource, or from the setters, each of which forces a redraw. Nothing extra is drawn until
 * both positions and a color are set.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.pririvik.app.R;
import com.pririvik.app.util.Utils;

public class DottedSeekBar extends SeekBar {

    /**
     * Progress values, in the same units as getMax(), where dots are drawn. Null or empty means no
     * dots.
     */
    private int[] mDotsPositions = null;

    /**
     * -1 marks the color as unset and turns dot drawing off. Opaque white also has the int value
     * -1, so it has the same effect.
     */
    private int color = -1;

    public DottedSeekBar(Context context) {
        super(context);
        init(null);
    }

    public DottedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DottedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attributeSet) {
        TypedArray attrsArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.DottedSeekBar, 0, 0);

        // Index 0 and index 1 are the attributes' positions in R.styleable.DottedSeekBar. A
        // resource id of 0 means the attribute is absent, so the default is kept.
        int dotsArrayResource = attrsArray.getResourceId(0, 0);
        if (dotsArrayResource != 0) { mDotsPositions = getResources().getIntArray(dotsArrayResource);}

        int dotDrawableId = attrsArray.getResourceId(1, 0);
        if (dotDrawableId != 0) {color = getResources().getColor(dotDrawableId);}
        attrsArray.recycle();
    }

    public void setDots(final int[] dots) {
        this.mDotsPositions = dots;
        invalidate();
    }

    public void setDotsColor(final String color) {
        // Color.parseColor throws IllegalArgumentException for a string it can't parse; in that
        // case the previous color stays.
        this.color = Color.parseColor(color);
        invalidate();
    }

    public void setDotsColor(final int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int seekbarWidth = getMeasuredWidth();
        // The width is widened before division. For example, a width of 650 with max 100 gives
        // 6.5, not 6.0.
        double tickSpacing = (double) seekbarWidth / getMax();

        // Returns only after super.onDraw, so the bar itself is still painted when there are no
        // dots.
        if (mDotsPositions == null || mDotsPositions.length == 0 || color == -1) {
            return;
        }
        Paint pointer = new Paint();
        pointer.setStyle(Paint.Style.FILL);
        pointer.setColor(color);

        for (int tick : mDotsPositions) {
            // Each dot is centred at x = tick * tickSpacing on the top edge (y = 0) with a 15dp
            // radius. With width 650, max 100 and tick 40, the centre is at x = 260.
            canvas.drawCircle((float) (tick * tickSpacing), 0, Utils.convertDpToPixel(15f), pointer);
        }
    }
}
