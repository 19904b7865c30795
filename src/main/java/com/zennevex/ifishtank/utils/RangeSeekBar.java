/*
 * Draws a horizontal two-thumb slider and converts between three scales: fractions 0..1
 * (mNormMin/mNormMax), screen x inside a padding of half the height, and values in the range given
 * by setRangeValues. Setters, getters and touch all go through these fractions, and each keeps min
 * <= max by clamping one thumb against the other. setRangeValues must come before
 * setSelectedMinValue or setSelectedMaxValue, because those read the range. Drawing and touch do
 * nothing until a range is set. A touch-down takes the nearer thumb, which follows the finger
 * until up or cancel.
 */
package com.zennevex.ifishtank.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that selects a range between the values given to setRangeValues.
 * The selected values come back as the same Number type as the range (Float for a Float range).
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Which thumb, if any, the current gesture moves.
	 */
	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private T mAbsoluteMin;
	private T mAbsoluteMax;
	// Selected ends as fractions of the range, 0..1.
	private double mNormMin = 0d;
	private double mNormMax = 1d;
	private int mPressedThumb = THUMB_NONE;

	public RangeSeekBar(Context context) {
		super(context);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fractions are kept, so the selected values scale with the range: 0.5 reads 5 on 0..10 and 20
	 * after setRangeValues(0, 40).
	 */
	public void setRangeValues(T min, T max) {
		mAbsoluteMin = min;
		mAbsoluteMax = max;
		invalidate();
	}

	public void setSelectedMinValue(T value) {
		// Cannot pass the max thumb. With min 0 and max at 0.2, asking for 0.5 pins min at 0.2, so
		// to move a range upward set the max first.
		mNormMin = Math.min(valueToNormalized(value), mNormMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mNormMax = Math.max(valueToNormalized(value), mNormMin);
		invalidate();
	}

	public T getSelectedMinValue() {
		return normalizedToValue(mNormMin);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(mNormMax);
	}

	/**
	 * For range 20..30, value 25 gives 0.5, and 35 is clamped to 1. An empty span gives 0.
	 */
	private double valueToNormalized(T value) {
		double min = mAbsoluteMin.doubleValue();
		double span = mAbsoluteMax.doubleValue() - min;
		if (span == 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (value.doubleValue() - min) / span));
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double norm) {
		double min = mAbsoluteMin.doubleValue();
		double v = min + norm * (mAbsoluteMax.doubleValue() - min);
		if (mAbsoluteMin instanceof Float) {
			// Rounded to one decimal, as temperatures and pH are shown.
			return (T) Float.valueOf(Math.round(v * 10) / 10f);
		} else if (mAbsoluteMin instanceof Double) {
			return (T) Double.valueOf(v);
		} else if (mAbsoluteMin instanceof Short) {
			return (T) Short.valueOf((short) Math.round(v));
		} else if (mAbsoluteMin instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		}
		return (T) Integer.valueOf((int) Math.round(v));
	}

	/**
	 * Half the height, leaving room for a thumb of radius height/4 at either end.
	 */
	private float padding() {
		return getHeight() / 2f;
	}

	/**
	 * With width 200 and height 40 the track runs 20..180, and 0.5 maps to 100.
	 */
	private float normalizedToScreen(double norm) {
		return (float) (padding() + norm * (getWidth() - 2 * padding()));
	}

	private double screenToNormalized(float x) {
		float width = getWidth() - 2 * padding();
		// Before layout the track has no width, and any touch reads as 0.
		if (width <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - padding()) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 40 dp of height, which resolveSize fits to the parent's limit.
		int height = (int) (40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mAbsoluteMin == null || mAbsoluteMax == null) {
			return;
		}
		float cy = getHeight() / 2f;
		float radius = getHeight() / 4f;
		mPaint.setStrokeWidth(radius / 2);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(padding(), cy, getWidth() - padding(), cy, mPaint);
		mPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		canvas.drawLine(normalizedToScreen(mNormMin), cy, normalizedToScreen(mNormMax), cy, mPaint);
		canvas.drawCircle(normalizedToScreen(mNormMin), cy, radius, mPaint);
		canvas.drawCircle(normalizedToScreen(mNormMax), cy, radius, mPaint);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(radius);
		// Each value label starts at its thumb's centre, above the thumb, with text size equal to
		// the radius.
		canvas.drawText(String.valueOf(getSelectedMinValue()), normalizedToScreen(mNormMin), cy - radius * 1.2f, mPaint);
		canvas.drawText(String.valueOf(getSelectedMaxValue()), normalizedToScreen(mNormMax), cy - radius * 1.2f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mAbsoluteMin == null) {
			return false;
		}
		double norm = screenToNormalized(event.getX());
		switch (event.getAction()) {
		// With both thumbs at 0.3, a touch at 0.1 ties on distance and takes min because it lies
		// below it. A touch at 0.5 takes max.
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; on a tie the one that can move towards the touch.
			mPressedThumb = Math.abs(norm - mNormMin) < Math.abs(norm - mNormMax)
					|| (norm < mNormMin) ? THUMB_MIN : THUMB_MAX;
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An up or cancel with no thumb pressed is consumed without change.
			if (mPressedThumb == THUMB_NONE) {
				return true;
			}
			break;
		// Any other action is consumed and ignored.
		default:
			return true;
		}
		// The thumb jumps to the finger on down as well as on move, clamped so the thumbs never
		// cross.
		if (mPressedThumb == THUMB_MIN) {
			mNormMin = Math.min(norm, mNormMax);
		} else if (mPressedThumb == THUMB_MAX) {
			mNormMax = Math.max(norm, mNormMin);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mPressedThumb = THUMB_NONE;
		}
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
