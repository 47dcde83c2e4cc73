// Stand-in for MPAndroidChart's PieChart: draws its entries as slices of a ring or a pie, each with its value text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean usePercentValues;
    private boolean drawHole = true;
    private boolean holeTransparent;
    private float holeRadius = 50;
    private float transparentCircleRadius = 55;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float rotationAngle = 270;
    private final RectF extraOffsets = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With percent values, each slice's value text is its share of the total in percent.
     */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /**
     * Space around the pie, in dp.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets.set(left, top, right, bottom);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColorTransparent(boolean enabled) {
        holeTransparent = enabled;
    }

    /**
     * Radii are in percent of the pie's radius.
     */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /**
     * The angle the first slice starts at, in degrees clockwise from three o'clock.
     */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * Touch rotation, tap highlights and center text are not part of this plain chart.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getEntries();
        float total = 0;
        for (Entry entry : entries) {
            total += entry.getVal();
        }
        if (total <= 0) {
            return;
        }
        float left = content.left + extraOffsets.left * density;
        float top = content.top + extraOffsets.top * density;
        float right = content.right - extraOffsets.right * density;
        float bottom = content.bottom - extraOffsets.bottom * density;
        float radius = Math.min(right - left, bottom - top) / 2;
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        float inner = drawHole ? radius * holeRadius / 100 : 0;
        // A hole makes each slice a thick arc along the middle of the ring.
        float middle = (radius + inner) / 2;
        RectF oval = drawHole ? new RectF(cx - middle, cy - middle, cx + middle, cy + middle)
                : new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(radius - inner);
        float gap = entries.size() > 1 ? (float) Math.toDegrees(dataSet.getSliceSpace() * density / middle) : 0;
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getVal() / total * 360;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle + gap / 2, Math.max(sweep - gap, 0), !drawHole, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setStyle(Paint.Style.FILL);
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(transparentCircleColor);
                paint.setAlpha(transparentCircleAlpha);
                canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100, paint);
            }
            if (!holeTransparent) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, inner, paint);
            }
        }
        if (!data.isDrawValuesEnabled()) {
            return;
        }
        Paint valuePaint = valuePaint();
        float textRadius = drawHole ? middle : radius * 0.7f;
        angle = rotationAngle;
        for (Entry entry : entries) {
            float sweep = entry.getVal() / total * 360;
            double mid = Math.toRadians(angle + sweep / 2);
            float value = usePercentValues ? entry.getVal() / total * 100 : entry.getVal();
            canvas.drawText(formatValue(value, entry), cx + textRadius * (float) Math.cos(mid),
                    cy + textRadius * (float) Math.sin(mid) - (valuePaint.ascent() + valuePaint.descent()) / 2, valuePaint);
            angle += sweep;
        }
    }
}
