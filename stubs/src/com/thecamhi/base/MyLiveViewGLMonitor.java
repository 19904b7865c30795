// Stand-in for the CamHi demo app's video view com.thecamhi.base.MyLiveViewGLMonitor (a GL view fed by the HiChip
// SDK's decoder, not served by any registry). This one is a plain View that draws the last frame MyCamera gave it,
// scaled into the view, or into the zoom rectangle set by setMatrix (left and bottom measured from the view's
// bottom-left corner, as in GL). While the state is 1 (zoomed), a one-finger drag moves the picture.
package com.thecamhi.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.thecamhi.bean.MyCamera;

public class MyLiveViewGLMonitor extends View {
    public int left;
    public int bottom;
    public int width;
    public int height;
    public int screen_width;
    public int screen_height;

    private MyCamera mCamera;
    private volatile Bitmap mFrame;
    private int mTouchMove;
    private int mState;
    private float mLastX;
    private float mLastY;

    public MyLiveViewGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCamera(MyCamera camera) {
        mCamera = camera;
    }

    /** Called by MyCamera, from any thread, with each new picture (null clears the view). */
    public void setFrame(Bitmap frame) {
        mFrame = frame;
        postInvalidate();
    }

    public void setTouchMove(int touchMove) {
        mTouchMove = touchMove;
    }

    public int getTouchMove() {
        return mTouchMove;
    }

    /** 1: the picture is larger than the view and can be dragged; 0: it stays put. */
    public void setState(int state) {
        mState = state;
    }

    public void setMatrix(int left, int bottom, int width, int height) {
        this.left = left;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap frame = mFrame;
        if (frame == null) {
            return;
        }
        Rect dst;
        if (width > 0 && height > 0) {
            dst = new Rect(left, getHeight() - bottom - height, left + width, getHeight() - bottom);
        } else {
            dst = new Rect(0, 0, getWidth(), getHeight());
        }
        canvas.drawBitmap(frame, null, dst, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() != 1) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && mState == 1 && mTouchMove == 1) {
            int newLeft = left + (int) (event.getRawX() - mLastX);
            int newBottom = bottom - (int) (event.getRawY() - mLastY);
            // The picture keeps covering the view.
            left = Math.max(screen_width - width, Math.min(0, newLeft));
            bottom = Math.max(screen_height - height, Math.min(0, newBottom));
            invalidate();
        }
        mLastX = event.getRawX();
        mLastY = event.getRawY();
        return true;
    }
}
