// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.LineDataSet (not served by any registry).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** The points of one line, its label and how it is drawn. */
public class LineDataSet implements ILineDataSet {
    /**
     * This stub's Mode has only LINEAR and CUBIC_BEZIER, while MPAndroidChart 3.0 also offers
     * STEPPED and HORIZONTAL_BEZIER.
     */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private List<Entry> mValues;
    private final String mLabel;
    private float mXMin, mXMax, mYMin, mYMax;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 2.5f;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private boolean mDrawValues = true;
    private boolean mDrawFilled = false;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private Drawable mFillDrawable = null;
    private Mode mMode = Mode.LINEAR;
    private float mCubicIntensity = 0.2f;

    public LineDataSet(List<Entry> values, String label) {
        mLabel = label;
        setValues(values);
    }

    /** Replaces the points (the list is kept, not copied) and works out the bounds again. */
    public void setValues(List<Entry> values) {
        mValues = values != null ? values : new ArrayList<Entry>();
        mXMin = mYMin = Float.MAX_VALUE;
        mXMax = mYMax = -Float.MAX_VALUE;
        for (Entry e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /** Width in dp, kept within 0.2..10 like the library. */
    public void setLineWidth(float width) {
        mLineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    /** A fill colour replaces a fill drawable. */
    public void setFillColor(int color) {
        mFillColor = color;
        mFillDrawable = null;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    /** A fill drawable replaces the fill colour. */
    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /** Kept within 0.05..1 like the library. */
    public void setCubicIntensity(float intensity) {
        mCubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    @Override public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }
    @Override public String getLabel() { return mLabel; }
    @Override public int getEntryCount() { return mValues.size(); }
    @Override public Entry getEntryForIndex(int index) { return mValues.get(index); }
    @Override public float getXMin() { return mXMin; }
    @Override public float getXMax() { return mXMax; }
    @Override public float getYMin() { return mYMin; }
    @Override public float getYMax() { return mYMax; }
    @Override public int getColor() { return mColor; }
    @Override public float getLineWidth() { return mLineWidth; }
    @Override public Mode getMode() { return mMode; }
    @Override public float getCubicIntensity() { return mCubicIntensity; }
    @Override public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    @Override public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
    @Override public boolean isDrawValuesEnabled() { return mDrawValues; }
    @Override public boolean isDrawFilledEnabled() { return mDrawFilled; }
    @Override public int getFillColor() { return mFillColor; }
    @Override public int getFillAlpha() { return mFillAlpha; }
    @Override public Drawable getFillDrawable() { return mFillDrawable; }
}
