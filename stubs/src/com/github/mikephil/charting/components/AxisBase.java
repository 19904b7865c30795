// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.AxisBase (not served by any registry).
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** What both axes have: line, grid, labels and an optional fixed range. */
public abstract class AxisBase extends ComponentBase {
    private boolean mDrawGridLines = true;
    private boolean mDrawAxisLine = true;
    private int mLabelCount = 6;
    private boolean mGranularityEnabled = false;
    private DashPathEffect mGridDash = null;
    private IAxisValueFormatter mFormatter = null;
    private Float mAxisMin = null;
    private Float mAxisMax = null;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** Kept within 2..25 like the library. */
    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /** When on, labels are at least 1 apart. */
    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDash;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    /** The formatter given, or null for plain numbers. */
    public IAxisValueFormatter getValueFormatter() {
        return mFormatter;
    }

    public void setAxisMaxValue(float max) {
        mAxisMax = max;
    }

    public void setAxisMinValue(float min) {
        mAxisMin = min;
    }

    /** The fixed maximum, or null when the data decides. */
    public Float getAxisMaxValue() {
        return mAxisMax;
    }

    /** The fixed minimum, or null when the data decides. */
    public Float getAxisMinValue() {
        return mAxisMin;
    }
}
