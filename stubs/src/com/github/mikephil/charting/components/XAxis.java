// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.XAxis (not served by any registry).
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels go above or below the chart. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
