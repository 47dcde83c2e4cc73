// Stand-in for MPAndroidChart's BarChart: draws one bar per entry at its x index, with value texts and axis labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawValueAboveBar = true;
    private int maxVisibleValueCount = 100;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Only the left axis draws labels.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /**
     * Value texts are drawn only while there are fewer entries than this.
     */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * Bar shadows, a grid background and zooming are not part of this plain chart.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        BarDataSet dataSet = data.getDataSet();
        List<BarEntry> entries = dataSet.getEntries();
        List<String> xVals = data.getXVals();
        float dataMax = 0;
        int slots = xVals.size();
        for (BarEntry entry : entries) {
            dataMax = Math.max(dataMax, entry.getVal());
            slots = Math.max(slots, entry.getXIndex() + 1);
        }
        if (slots == 0) {
            return;
        }
        float min = axisLeft.getAxisMin();
        float max = Math.max(axisLeft.getAxisMax(dataMax), min + 1e-6f);
        int labelCount = Math.max(axisLeft.getLabelCount(), 2);
        Paint labelPaint = labelPaint();
        float labelWidth = 0;
        if (axisLeft.isEnabled()) {
            for (int i = 0; i < labelCount; i++) {
                labelWidth = Math.max(labelWidth, labelPaint.measureText(axisLeft.getFormattedLabel(min + (max - min) * i / (labelCount - 1))));
            }
            labelWidth += 4 * density;
        }
        float textHeight = labelPaint.descent() - labelPaint.ascent();
        RectF area = new RectF(content.left + labelWidth, content.top + textHeight / 2,
                content.right, content.bottom - textHeight - 4 * density);

        if (axisLeft.isEnabled()) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < labelCount; i++) {
                float value = min + (max - min) * i / (labelCount - 1);
                float y = area.bottom - (value - min) / (max - min) * area.height();
                canvas.drawText(axisLeft.getFormattedLabel(value), area.left - 4 * density,
                        y - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
            }
            canvas.drawLine(area.left, area.top, area.left, area.bottom, labelPaint);
        }
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, labelPaint);

        float slotWidth = area.width() / slots;
        float barWidth = slotWidth * (1 - dataSet.getBarSpacePercent() / 100);
        Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean drawValues = data.isDrawValuesEnabled() && entries.size() < maxVisibleValueCount;
        Paint valuePaint = valuePaint();
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            float center = area.left + slotWidth * (entry.getXIndex() + 0.5f);
            float value = Math.min(Math.max(entry.getVal(), min), max);
            float top = area.bottom - (value - min) / (max - min) * area.height();
            barPaint.setColor(dataSet.getColor(i));
            canvas.drawRect(center - barWidth / 2, top, center + barWidth / 2, area.bottom, barPaint);
            if (drawValues) {
                float y = drawValueAboveBar ? top - valuePaint.descent() - 2 * density : top - valuePaint.ascent() + 2 * density;
                canvas.drawText(formatValue(entry.getVal(), entry), center, y, valuePaint);
            }
        }

        labelPaint.setTextAlign(Paint.Align.CENTER);
        float labelGap = xAxis.getSpaceBetweenLabels() * labelPaint.measureText("h");
        float lastRight = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < xVals.size(); i++) {
            float center = area.left + slotWidth * (i + 0.5f);
            float halfWidth = labelPaint.measureText(xVals.get(i)) / 2;
            if (center - halfWidth >= lastRight + labelGap) {
                canvas.drawText(xVals.get(i), center, area.bottom + 2 * density - labelPaint.ascent(), labelPaint);
                lastRight = center + halfWidth;
            }
        }
    }
}
