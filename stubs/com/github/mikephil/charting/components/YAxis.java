// Stand-in for MPAndroidChart's YAxis: the value range of a bar chart and its labels, drawn left of the bars.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class YAxis {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private boolean enabled = true;
    private int labelCount = 6;
    private Float axisMax;
    private Float axisMin;
    private float spaceTop = 10;
    private YAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The labels are always spread evenly from the axis minimum to its maximum, as force asks.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    /**
     * Without a set maximum, the axis ends spaceTop percent above the highest value.
     */
    public float getAxisMax(float dataMax) {
        return axisMax != null ? axisMax : dataMax * (1 + spaceTop / 100);
    }

    public float getAxisMin() {
        return axisMin != null ? axisMin : 0;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /**
     * The only position the app asks for is the one the labels are drawn at.
     */
    public void setPosition(YAxisLabelPosition position) {
    }

    public void setValueFormatter(YAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : new DecimalFormat("0.##").format(value);
    }
}
