// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.YAxis (not served by any registry).
package com.github.mikephil.charting.components;

/** A vertical axis: the left or the right one; each data set is drawn against one of them. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mDependency;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }
}
