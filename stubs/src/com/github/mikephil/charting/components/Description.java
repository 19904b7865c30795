// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.Description (not served by any registry).
package com.github.mikephil.charting.components;

/** The text drawn in the bottom right corner of a chart. */
public class Description extends ComponentBase {
    private String mText = "Description Label";

    public Description() {
        setTextSize(8f);
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
