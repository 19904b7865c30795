// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.listener.OnChartValueSelectedListener (not served by any registry).
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told by the chart when a tap selects a value, or selects none. */
public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
