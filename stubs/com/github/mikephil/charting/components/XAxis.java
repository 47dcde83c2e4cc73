// Stand-in for MPAndroidChart's XAxis: the x labels of a bar chart, drawn below the bars.
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private int spaceBetweenLabels = 4;

    /**
     * The only position the app asks for is the one the labels are drawn at.
     */
    public void setPosition(XAxisPosition position) {
    }

    /**
     * The plain bar chart draws no grid lines.
     */
    public void setDrawGridLines(boolean enabled) {
    }

    /**
     * The least space between two labels, in characters. A label that would come closer is skipped.
     */
    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
