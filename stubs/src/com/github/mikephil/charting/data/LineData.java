// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.LineData (not served by any registry).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** The data sets a LineChart draws, with their joint bounds (worked out again by notifyDataChanged). */
public class LineData {
    private final List<ILineDataSet> mDataSets;
    private float mXMin, mXMax;
    private final float[] mYMin = new float[2];
    private final float[] mYMax = new float[2];
    private int mEntryCount;
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 9f;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    /** Works out the bounds again after the points of a data set changed. */
    public void notifyDataChanged() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin[0] = mYMin[1] = Float.MAX_VALUE;
        mYMax[0] = mYMax[1] = -Float.MAX_VALUE;
        mEntryCount = 0;
        for (ILineDataSet set : mDataSets) {
            if (set.getEntryCount() == 0)
                continue;
            mEntryCount += set.getEntryCount();
            mXMin = Math.min(mXMin, set.getXMin());
            mXMax = Math.max(mXMax, set.getXMax());
            int axis = set.getAxisDependency().ordinal();
            mYMin[axis] = Math.min(mYMin[axis], set.getYMin());
            mYMax[axis] = Math.max(mYMax[axis], set.getYMax());
        }
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    /** Size in dp of the values drawn at the points. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public int getEntryCount() {
        return mEntryCount;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    /** The lowest y of the sets drawn against that axis; the other axis' when it has none. */
    public float getYMin(YAxis.AxisDependency axis) {
        float min = mYMin[axis.ordinal()];
        return min != Float.MAX_VALUE ? min : mYMin[1 - axis.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = mYMax[axis.ordinal()];
        return max != -Float.MAX_VALUE ? max : mYMax[1 - axis.ordinal()];
    }
}
