// Stand-in for com.pickerscrollview.views.PickerScrollView (the local PickerScrollView module; not served by any registry).
package com.pickerscrollview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pickerscrollview.bean.Pickers;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of items with the selected one in the middle, larger, and its neighbours above and below,
 * smaller and fainter. Dragging scrolls the list; on release the item in the middle, or the tapped item, is
 * selected and reported through the onSelectListener.
 */
public class PickerScrollView extends View {
    private static final int VISIBLE_ROWS = 5;

    public interface onSelectListener {
        void onSelect(Pickers pickers);
    }

    private List<Pickers> mData = new ArrayList<Pickers>();
    private int mSelected = 0;
    private float mOffset = 0f;
    private float mDownY, mLastY;
    private onSelectListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<Pickers> data) {
        mData = data != null ? data : new ArrayList<Pickers>();
        mSelected = Math.max(0, Math.min(mSelected, mData.size() - 1));
        mOffset = 0f;
        describe();
        invalidate();
    }

    /** Puts the item at that index in the middle, without telling the listener. */
    public void setSelected(int selected) {
        if (selected >= 0 && selected < mData.size()) {
            mSelected = selected;
            mOffset = 0f;
            describe();
            invalidate();
        }
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    private float rowHeight() {
        return Math.max(1f, getHeight() / (float) VISIBLE_ROWS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty())
            return false;
        float row = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Dragging down brings the items above into the middle.
                while (mOffset > row / 2 && mSelected > 0) {
                    mSelected--;
                    mOffset -= row;
                }
                while (mOffset < -row / 2 && mSelected < mData.size() - 1) {
                    mSelected++;
                    mOffset += row;
                }
                mOffset = Math.max(-row / 2, Math.min(row / 2, mOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - mDownY) < mTouchSlop) {
                    int tapped = mSelected + Math.round((event.getY() - getHeight() / 2f) / row);
                    mSelected = Math.max(0, Math.min(mData.size() - 1, tapped));
                }
                mOffset = 0f;
                describe();
                invalidate();
                if (mListener != null)
                    mListener.onSelect(mData.get(mSelected));
                return true;
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0f;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The five rows in view, top to bottom ("-" where none), the selected one in brackets, as the content description. */
    private void describe() {
        StringBuilder b = new StringBuilder();
        for (int i = mSelected - VISIBLE_ROWS / 2; i <= mSelected + VISIBLE_ROWS / 2; i++) {
            String row = i < 0 || i >= mData.size() ? "-" : mData.get(i).getShowConetnt();
            b.append(b.length() > 0 ? " " : "").append(i == mSelected ? "[" + row + "]" : row);
        }
        setContentDescription(b.toString());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = rowHeight();
        float middle = getHeight() / 2f + mOffset;
        for (int i = 0; i < mData.size(); i++) {
            float y = middle + (i - mSelected) * row;
            // Size and opacity fall off with the distance from the middle.
            float nearness = Math.max(0f, 1f - Math.abs(y - getHeight() / 2f) / (getHeight() / 2f));
            if (nearness <= 0f)
                continue;
            mPaint.setTextSize(row * (0.35f + 0.25f * nearness));
            mPaint.setColor(i == mSelected ? Color.WHITE : Color.LTGRAY);
            mPaint.setAlpha((int) (255 * (0.3f + 0.7f * nearness)));
            canvas.drawText(mData.get(i).getShowConetnt(), getWidth() / 2f, y - (mPaint.ascent() + mPaint.descent()) / 2f, mPaint);
        }
    }
}
