// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.highlight.Highlight (not served by any registry).
package com.github.mikephil.charting.highlight;

/** A selected value: its x and the index of the data set it belongs to. */
public class Highlight {
    private final float mX;
    private final int mDataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        mX = x;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
