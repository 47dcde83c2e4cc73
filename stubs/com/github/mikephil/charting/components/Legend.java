// Stand-in for MPAndroidChart's Legend: a list of coloured squares with labels, drawn at a chart's top left.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Legend {

    public enum LegendPosition {
        LEFT_OF_CHART_INSIDE
    }

    private boolean enabled = true;
    private int[] colors = new int[0];
    private String[] labels = new String[0];
    private float formSize = 8;
    private float textSize = 10;
    private float xEntrySpace = 6;
    private float yEntrySpace;
    private Typeface typeface;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The only position the app asks for is the one this legend is drawn at.
     */
    public void setPosition(LegendPosition position) {
    }

    public void setCustom(int[] colors, String[] labels) {
        this.colors = colors;
        this.labels = labels;
    }

    /**
     * Sizes and spaces are in dp.
     */
    public void setFormSize(float size) {
        formSize = size;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    /**
     * The legend is drawn from the chart's top left corner, whatever the offset.
     */
    public void setYOffset(float offset) {
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * One row per label: the colour's square, then the label.
     */
    public void draw(Canvas canvas, float left, float top, float density) {
        if (!enabled) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize * density);
        paint.setTypeface(typeface);
        float rowHeight = Math.max(formSize * density, paint.getFontSpacing());
        float y = top;
        for (int i = 0; i < labels.length; i++) {
            paint.setColor(i < colors.length ? colors[i] : Color.GRAY);
            float formTop = y + (rowHeight - formSize * density) / 2;
            canvas.drawRect(left, formTop, left + formSize * density, formTop + formSize * density, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(labels[i], left + (formSize + xEntrySpace) * density,
                    y + (rowHeight - paint.ascent() - paint.descent()) / 2, paint);
            y += rowHeight + yEntrySpace * density;
        }
    }
}
