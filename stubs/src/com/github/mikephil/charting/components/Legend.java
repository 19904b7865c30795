// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.Legend (not served by any registry).
package com.github.mikephil.charting.components;

/** The row below the chart naming each data set next to a mark in its colour. */
public class Legend extends ComponentBase {
    public enum LegendForm { SQUARE, LINE }

    /** Where the legend goes; below the chart, on the left, is the only place drawn. */
    public enum LegendPosition { BELOW_CHART_LEFT }

    private LegendForm mForm = LegendForm.SQUARE;
    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public LegendForm getForm() {
        return mForm;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }
}
