// Stand-in for com.shinelw.library.ColorArcProgressBar (a touch-enabled local copy of Shinelw's ColorArcProgressBar; not served by any registry).
package com.shinelw.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An arc of 270 degrees, open at the bottom, filled in proportion to the current value out of the max value,
 * with the current value and the max value written in its middle. Touching or dragging on it moves the value
 * to the angle of the finger and reports it through the OnSeekArcChangeListener.
 */
public class ColorArcProgressBar extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(ColorArcProgressBar seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(ColorArcProgressBar seekArc);

        void onStopTrackingTouch(ColorArcProgressBar seekArc);
    }

    // The callers read the value as a percentage when they set no max, so the max starts at 100.
    private float mMaxValues = 100f;
    private float mCurrentValues = 0f;
    private OnSeekArcChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private final float mDensity;

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setMaxValues(float maxValues) {
        mMaxValues = maxValues;
        setCurrentValues(mCurrentValues);
    }

    /** Sets the value shown, kept within 0..max; only touches are reported to the listener. */
    public void setCurrentValues(float currentValues) {
        mCurrentValues = Math.max(0f, Math.min(mMaxValues, currentValues));
        setContentDescription((int) mCurrentValues + " max " + (int) mMaxValues);   // the text it draws
        invalidate();
    }

    public float getCurrentValues() {
        return mCurrentValues;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null)
                    mListener.onStartTrackingTouch(this);
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Sets the value at the angle of (x, y) around the middle; in the opening it goes to the nearer end. */
    private void moveTo(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        double along = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (along > SWEEP_ANGLE)
            along = along > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        setCurrentValues((float) (along / SWEEP_ANGLE * mMaxValues));
        if (mListener != null)
            mListener.onProgressChanged(this, (int) mCurrentValues, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = 10f * mDensity;
        float size = Math.min(getWidth(), getHeight()) - stroke * 2;
        if (size <= 0)
            return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mArc.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.rgb(0x11, 0x11, 0x11));
        canvas.drawArc(mArc, START_ANGLE, SWEEP_ANGLE, false, mPaint);
        mPaint.setColor(Color.GREEN);
        float sweep = mMaxValues > 0 ? mCurrentValues / mMaxValues * SWEEP_ANGLE : 0f;
        canvas.drawArc(mArc, START_ANGLE, sweep, false, mPaint);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(size / 4);
        canvas.drawText(String.valueOf((int) mCurrentValues), cx, cy, mPaint);
        mPaint.setTextSize(size / 12);
        canvas.drawText("max " + (int) mMaxValues, cx, cy + size / 6, mPaint);
    }
}
