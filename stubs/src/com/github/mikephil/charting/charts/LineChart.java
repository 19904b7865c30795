// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.charts.LineChart (not served by any registry).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A view that draws the LineData it is given: the grid, the axes with their labels, each data set as a line
 * (straight or cubic, filled, with circles and values as the set says), the highlighted value, the legend and
 * the description; the no-data text when there is nothing to draw. A tap selects the nearest value; dragging
 * pans and pinching zooms the shown part of the data.
 */
public class LineChart extends View {
    private LineData mData;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mDrawGridBackground = false;
    private boolean mHighlightPerDrag = true;
    private boolean mPinchZoom = false;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mVisibleXRangeMinimum = 0f;

    // Data bounds, worked out by notifyDataSetChanged: x, then y of the left and of the right axis.
    private float mXMin, mXMax;
    private final float[] mYMin = new float[2];
    private final float[] mYMax = new float[2];
    // The shown part of the data, as fractions of the full x and y ranges.
    private float mViewX0 = 0f, mViewX1 = 1f, mViewY0 = 0f, mViewY1 = 1f;
    private float mPhaseX = 1f;
    private Highlight mHighlight;
    private float mFlingVelocity;
    private final RectF mContent = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleGestures;

    private final Runnable mFling = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(mFlingVelocity) < 1f)
                return;
            pan(-mFlingVelocity * 0.016f, 0f);
            mFlingVelocity *= mDragDecelerationFrictionCoef;
            postOnAnimation(this);
        }
    };

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        // No double-tap handler is set, so a double tap does not zoom in this stub, unlike
        // MPAndroidChart, where double-tap zoom is on by default.
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mFlingVelocity = 0f;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                selectAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleGestures.isInProgress())
                    return true;
                if (mDragEnabled && isZoomed())
                    pan(dx, dy);
                else if (mHighlightPerDrag)
                    selectAt(e2.getX(), e2.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (mDragEnabled && isZoomed()) {
                    mFlingVelocity = vx;
                    postOnAnimation(mFling);
                }
                return true;
            }
        });
        mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float sx = d.getScaleFactor(), sy = sx;
                if (!mPinchZoom) {
                    sx = d.getPreviousSpanX() > 0 ? d.getCurrentSpanX() / d.getPreviousSpanX() : 1f;
                    sy = d.getPreviousSpanY() > 0 ? d.getCurrentSpanY() / d.getPreviousSpanY() : 1f;
                }
                zoom(sx, sy, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    /** Takes the bounds of the data again (after LineData.notifyDataChanged) and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null && mData.getEntryCount() > 0) {
            mXMin = mData.getXMin();
            mXMax = mData.getXMax();
            for (YAxis.AxisDependency axis : YAxis.AxisDependency.values()) {
                mYMin[axis.ordinal()] = mData.getYMin(axis);
                mYMax[axis.ordinal()] = mData.getYMax(axis);
            }
        }
        invalidate();
    }

    public void setDescription(Description description) {
        mDescription = description;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** How much of a fling's speed is kept from frame to frame: 0 stops at once, 0.999 at most. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** When on, dragging over a chart that cannot be panned moves the highlight. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    /** When on, pinching zooms x and y together; otherwise each follows the fingers' spread on it. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Zooming in stops when this much of the x range is shown. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
    }

    /** Draws the data from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                mPhaseX = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseX = 0f;
        animator.start();
    }

    /** Moves the shown part of the data so that (x, y) on the given axis is in its middle. */
    public void centerViewToAnimated(float x, float y, YAxis.AxisDependency axis, long duration) {
        float[] xr = xRange(), yr = yRange(axis);
        final float fromX = mViewX0, fromY = mViewY0;
        final float w = mViewX1 - mViewX0, h = mViewY1 - mViewY0;
        final float toX = clamp((x - xr[0]) / (xr[1] - xr[0]) - w / 2f, 0f, 1f - w);
        final float toY = clamp((y - yr[0]) / (yr[1] - yr[0]) - h / 2f, 0f, 1f - h);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float f = (Float) a.getAnimatedValue();
                mViewX0 = fromX + (toX - fromX) * f;
                mViewX1 = mViewX0 + w;
                mViewY0 = fromY + (toY - fromY) * f;
                mViewY1 = mViewY0 + h;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData())
            return false;
        if (mScaleEnabled)
            mScaleGestures.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        return true;
    }

    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private boolean isZoomed() {
        return mViewX1 - mViewX0 < 1f || mViewY1 - mViewY0 < 1f;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private float[] range(float min, float max, AxisBase axis) {
        if (axis.getAxisMinValue() != null)
            min = axis.getAxisMinValue();
        if (axis.getAxisMaxValue() != null)
            max = axis.getAxisMaxValue();
        if (max <= min) {
            max = min + 1f;
            min = min - 1f;
        }
        return new float[]{min, max};
    }

    private float[] xRange() {
        return range(mXMin, mXMax, mXAxis);
    }

    /**
     * The y range is exactly the data's min and max, or the axis's own min and max when set.
     * MPAndroidChart's YAxis adds 10% space above and below by default; this stub adds none.
     */
    private float[] yRange(YAxis.AxisDependency axis) {
        return range(mYMin[axis.ordinal()], mYMax[axis.ordinal()], axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight);
    }

    private float toPixelX(float x) {
        float[] r = xRange();
        float v0 = r[0] + (r[1] - r[0]) * mViewX0, v1 = r[0] + (r[1] - r[0]) * mViewX1;
        return mContent.left + (x - v0) / (v1 - v0) * mContent.width();
    }

    private float toPixelY(float y, YAxis.AxisDependency axis) {
        float[] r = yRange(axis);
        float v0 = r[0] + (r[1] - r[0]) * mViewY0, v1 = r[0] + (r[1] - r[0]) * mViewY1;
        return mContent.bottom - (y - v0) / (v1 - v0) * mContent.height();
    }

    private void pan(float dxPixels, float dyPixels) {
        float dx = dxPixels / mContent.width() * (mViewX1 - mViewX0);
        float dy = -dyPixels / mContent.height() * (mViewY1 - mViewY0);
        dx = clamp(dx, -mViewX0, 1f - mViewX1);
        dy = clamp(dy, -mViewY0, 1f - mViewY1);
        mViewX0 += dx;
        mViewX1 += dx;
        mViewY0 += dy;
        mViewY1 += dy;
        invalidate();
    }

    private void zoom(float scaleX, float scaleY, float focusX, float focusY) {
        float[] xr = xRange();
        float minW = Math.min(1f, mVisibleXRangeMinimum / (xr[1] - xr[0]));
        float fx = mViewX0 + (focusX - mContent.left) / mContent.width() * (mViewX1 - mViewX0);
        float w = clamp((mViewX1 - mViewX0) / scaleX, minW, 1f);
        mViewX0 = clamp(fx - (fx - mViewX0) * w / (mViewX1 - mViewX0), 0f, 1f - w);
        mViewX1 = mViewX0 + w;
        float fy = mViewY0 + (mContent.bottom - focusY) / mContent.height() * (mViewY1 - mViewY0);
        // Zooming in y stops at a hundredth of the range (100x) in this stub. MPAndroidChart sets
        // no such limit by default.
        float h = clamp((mViewY1 - mViewY0) / scaleY, 0.01f, 1f);
        mViewY0 = clamp(fy - (fy - mViewY0) * h / (mViewY1 - mViewY0), 0f, 1f - h);
        mViewY1 = mViewY0 + h;
        invalidate();
    }

    /** Highlights the value nearest in x to a touch inside the chart and tells the listener. */
    private void selectAt(float px, float py) {
        // Picks the value by horizontal pixel distance alone, across all data sets, with the
        // earliest set winning ties. MPAndroidChart also weighs the vertical distance when
        // choosing between data sets.
        Entry best = null;
        int bestSet = -1;
        if (mContent.contains(px, py)) {
            float bestDist = Float.MAX_VALUE;
            for (int s = 0; s < mData.getDataSetCount(); s++) {
                ILineDataSet set = mData.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float d = Math.abs(toPixelX(set.getEntryForIndex(i).getX()) - px);
                    if (d < bestDist) {
                        bestDist = d;
                        best = set.getEntryForIndex(i);
                        bestSet = s;
                    }
                }
            }
        }
        // Tapping the value that is already highlighted highlights it again here. In
        // MPAndroidChart, a tap on the same highlight clears it and calls onNothingSelected.
        if (best == null) {
            mHighlight = null;
            if (mSelectionListener != null)
                mSelectionListener.onNothingSelected();
        } else {
            mHighlight = new Highlight(best.getX(), bestSet);
            if (mSelectionListener != null)
                mSelectionListener.onValueSelected(best, mHighlight);
        }
        invalidate();
    }

    /** Label values for an axis over [min, max]: steps of 1, 2 or 5 times a power of ten, about labelCount of them. */
    private static float[] labelValues(AxisBase axis, float min, float max) {
        double step = (max - min) / axis.getLabelCount();
        double mag = Math.pow(10, Math.floor(Math.log10(step)));
        double norm = step / mag;
        step = (norm < 1.5 ? 1 : norm < 3 ? 2 : norm < 7 ? 5 : 10) * mag;
        if (axis.isGranularityEnabled())
            step = Math.max(step, 1.0);
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step + 1e-6) + 1;
        float[] values = new float[Math.max(n, 0)];
        for (int i = 0; i < values.length; i++)
            values[i] = (float) (first + i * step);
        return values;
    }

    private static String label(AxisBase axis, float value, float[] values) {
        IAxisValueFormatter formatter = axis.getValueFormatter();
        if (formatter != null)
            return formatter.getFormattedValue(value, axis);
        float step = values.length > 1 ? values[1] - values[0] : 1f;
        int digits = step >= 1f ? 0 : (int) Math.ceil(-Math.log10(step));
        return String.format("%." + digits + "f", value);
    }

    private void textPaint(int color, float sizeDp, Paint.Align align) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);
        mPaint.setTextSize(sizeDp * mDensity);
        mPaint.setTextAlign(align);
    }

    private float[] shownRange(float[] full, float f0, float f1) {
        return new float[]{full[0] + (full[1] - full[0]) * f0, full[0] + (full[1] - full[0]) * f1};
    }

    private float widestLabel(YAxis axis, float[] values) {
        float widest = 0f;
        textPaint(axis.getTextColor(), axis.getTextSize(), Paint.Align.LEFT);
        for (float v : values)
            widest = Math.max(widest, mPaint.measureText(label(axis, v, values)));
        return widest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8f * mDensity;
        if (!hasData()) {
            textPaint(mNoDataTextColor, 12f, Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float[] xShown = shownRange(xRange(), mViewX0, mViewX1);
        float[] leftShown = shownRange(yRange(YAxis.AxisDependency.LEFT), mViewY0, mViewY1);
        float[] rightShown = shownRange(yRange(YAxis.AxisDependency.RIGHT), mViewY0, mViewY1);
        float[] xLabels = labelValues(mXAxis, xShown[0], xShown[1]);
        float[] leftLabels = labelValues(mAxisLeft, leftShown[0], leftShown[1]);
        float[] rightLabels = labelValues(mAxisRight, rightShown[0], rightShown[1]);

        // Room for the labels around the content.
        float xLabelHeight = mXAxis.isEnabled() ? mXAxis.getTextSize() * mDensity + pad : 0f;
        float legendHeight = mLegend.isEnabled() ? mLegend.getTextSize() * mDensity + pad : 0f;
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mContent.set(pad + (mAxisLeft.isEnabled() ? widestLabel(mAxisLeft, leftLabels) + pad : 0f),
                pad + (xBottom ? 0f : xLabelHeight),
                getWidth() - pad - (mAxisRight.isEnabled() ? widestLabel(mAxisRight, rightLabels) + pad : 0f),
                getHeight() - pad - legendHeight - (xBottom ? xLabelHeight : 0f));
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return;

        if (mDrawGridBackground) {
            mPaint.reset();
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawXAxis(canvas, xLabels, xBottom);
        drawYAxis(canvas, mAxisLeft, leftLabels);
        drawYAxis(canvas, mAxisRight, rightLabels);

        canvas.save();
        canvas.clipRect(mContent);
        for (int s = 0; s < mData.getDataSetCount(); s++)
            drawDataSet(canvas, mData.getDataSetByIndex(s));
        // Only a vertical line is drawn, in a fixed colour, whatever the data set's highlight
        // settings say. MPAndroidChart draws both a vertical and a horizontal indicator for line
        // data by default.
        if (mHighlight != null) {
            mPaint.reset();
            mPaint.setColor(Color.rgb(255, 187, 115));
            mPaint.setStrokeWidth(mDensity);
            float hx = toPixelX(mHighlight.getX());
            canvas.drawLine(hx, mContent.top, hx, mContent.bottom, mPaint);
        }
        canvas.restore();

        drawLegend(canvas, getHeight() - pad);
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null) {
            textPaint(mDescription.getTextColor(), mDescription.getTextSize(), Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - pad, getHeight() - pad, mPaint);
        }
    }

    private void gridPaint(AxisBase axis) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void drawXAxis(Canvas canvas, float[] values, boolean bottom) {
        if (!mXAxis.isEnabled())
            return;
        float axisY = bottom ? mContent.bottom : mContent.top;
        if (mXAxis.isDrawGridLinesEnabled()) {
            gridPaint(mXAxis);
            for (float v : values) {
                Path grid = new Path();
                grid.moveTo(toPixelX(v), mContent.top);
                grid.lineTo(toPixelX(v), mContent.bottom);
                canvas.drawPath(grid, mPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            gridPaint(mXAxis);
            mPaint.setPathEffect(null);
            canvas.drawLine(mContent.left, axisY, mContent.right, axisY, mPaint);
        }
        textPaint(mXAxis.getTextColor(), mXAxis.getTextSize(), Paint.Align.CENTER);
        float textY = bottom ? axisY + 4f * mDensity - mPaint.ascent() : axisY - 4f * mDensity;
        for (float v : values)
            canvas.drawText(label(mXAxis, v, values), toPixelX(v), textY, mPaint);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] values) {
        if (!axis.isEnabled())
            return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float axisX = left ? mContent.left : mContent.right;
        if (axis.isDrawGridLinesEnabled()) {
            gridPaint(axis);
            for (float v : values) {
                Path grid = new Path();
                grid.moveTo(mContent.left, toPixelY(v, axis.getAxisDependency()));
                grid.lineTo(mContent.right, toPixelY(v, axis.getAxisDependency()));
                canvas.drawPath(grid, mPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            gridPaint(axis);
            mPaint.setPathEffect(null);
            canvas.drawLine(axisX, mContent.top, axisX, mContent.bottom, mPaint);
        }
        textPaint(axis.getTextColor(), axis.getTextSize(), left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? axisX - 4f * mDensity : axisX + 4f * mDensity;
        for (float v : values)
            canvas.drawText(label(axis, v, values), textX, toPixelY(v, axis.getAxisDependency()) - mPaint.ascent() / 2f, mPaint);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
        if (count == 0)
            return;
        YAxis.AxisDependency axis = set.getAxisDependency();
        float[] px = new float[count], py = new float[count];
        for (int i = 0; i < count; i++) {
            px[i] = toPixelX(set.getEntryForIndex(i).getX());
            py[i] = toPixelY(set.getEntryForIndex(i).getY(), axis);
        }
        Path line = new Path();
        line.moveTo(px[0], py[0]);
        float k = set.getCubicIntensity();
        for (int i = 1; i < count; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                int before = Math.max(i - 2, 0), after = Math.min(i + 1, count - 1);
                line.cubicTo(px[i - 1] + (px[i] - px[before]) * k, py[i - 1] + (py[i] - py[before]) * k,
                        px[i] - (px[after] - px[i - 1]) * k, py[i] - (py[after] - py[i - 1]) * k, px[i], py[i]);
            } else {
                line.lineTo(px[i], py[i]);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            // The fill always reaches down to the bottom edge of the content. MPAndroidChart's
            // default fill formatter fills to zero when the data crosses it.
            fill.lineTo(px[count - 1], mContent.bottom);
            fill.lineTo(px[0], mContent.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) mContent.left, (int) mContent.top, (int) mContent.right, (int) mContent.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                mPaint.reset();
                mPaint.setAntiAlias(true);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
        }
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(line, mPaint);
        for (int i = 0; i < count; i++) {
            if (set.isDrawCirclesEnabled()) {
                mPaint.reset();
                mPaint.setAntiAlias(true);
                mPaint.setColor(set.getColor());
                // Circles have a fixed 4 dp radius and a 2 dp white hole, in the line's colour.
                // Any circle radius or circle colours set on the data set are ignored, unlike in
                // MPAndroidChart.
                canvas.drawCircle(px[i], py[i], 4f * mDensity, mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(px[i], py[i], 2f * mDensity, mPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                textPaint(mData.getValueTextColor(), mData.getValueTextSize(), Paint.Align.CENTER);
                // Values are always written with one decimal here. Any value formatter on the data
                // set is ignored, where MPAndroidChart would use it.
                canvas.drawText(String.format("%.1f", set.getEntryForIndex(i).getY()), px[i], py[i] - 5f * mDensity, mPaint);
            }
        }
    }

    /**
     * The legend is always drawn in one row along the bottom, starting at the left. MPAndroidChart
     * places it according to the legend's alignment and orientation settings.
     */
    private void drawLegend(Canvas canvas, float baseline) {
        if (!mLegend.isEnabled())
            return;
        float x = 8f * mDensity, form = 8f * mDensity;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            textPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
            float middle = baseline + mPaint.ascent() / 2f;
            mPaint.setColor(set.getColor());
            // Every form other than LINE is drawn as a square, so CIRCLE also comes out square
            // here, unlike in MPAndroidChart.
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
                canvas.drawLine(x, middle, x + form, middle, mPaint);
            } else {
                canvas.drawRect(x, middle - form / 2f, x + form, middle + form / 2f, mPaint);
            }
            x += form + 4f * mDensity;
            mPaint.setColor(mLegend.getTextColor());
            String text = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(text, x, baseline, mPaint);
            x += mPaint.measureText(text) + 12f * mDensity;
        }
    }
}
