/*
 * Shows one device as a tile with an icon, name, UID and share status, and can pulse its
 * background to signal an alarm. The layout is inflated into the view itself, so mRootView is this
 * view and each background call colours the whole tile. A ValueAnimator built at construction
 * fades the background from translucent dark to translucent red and restarts forever.
 * StartAnimator and StopAnimator attach and detach the colour listener and keep IsWarring in step.
 */
package com.zennevex.ifishtank;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GviMyDevView extends LinearLayout {

    public View mRootView;
    public ImageView mIvIcon;
    public TextView mTvName;
    public TextView mTvUid, mTvStatus;

    public ValueAnimator mValueAnimator; //背景变幻
    /**
     * True between StartAnimator and StopAnimator, telling callers the alarm colour cycle is
     * running.
     */
    public boolean IsWarring = false;
    ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            mRootView.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
    };

    /**
     * The shorter constructors pass a null AttributeSet and style 0 to this one, so ViewInit runs
     * on every construction path.
     */
    public GviMyDevView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewInit(context);
    }

    public GviMyDevView(Context context) {
        this(context,null,0);
    }

    public GviMyDevView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    private void ViewInit(Context context){
        mRootView = LayoutInflater.from(context).inflate(R.layout.gvi_mydev,this);
        mIvIcon = (ImageView)mRootView.findViewById(R.id.IvIcon);
        mTvName = (TextView)mRootView.findViewById(R.id.TvName);
        mTvUid = (TextView)mRootView.findViewById(R.id.TvUid);
        mTvStatus = (TextView)mRootView.findViewById(R.id.TvShareStatus);

        { //背景颜色变幻初始化
            Integer idleColor = 0X55000000;
            Integer alarmColor = 0XAAFF0000;
            // ArgbEvaluator blends every channel, alpha included, so the tile goes from alpha 0x55
            // black to alpha 0xAA red.
            mValueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),idleColor,alarmColor);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
    }

    public void SetParam(String name, String uid, float temp, float oxygen){
        mTvName.setText(name);
        mTvUid.setText(uid);
        mRootView.setBackgroundColor(0X55000000); //表示不报警
    }

    public void SetParam(String name, String uid, float temp, float oxygen,int shareStatus){

        mTvName.setText(name);
        mTvUid.setText(uid);
        // shareStatus 0 means the device is authorised; any other value shows it as unauthorised.
        if(shareStatus == 0){ //0表示设备已授权
            mTvStatus.setText("设备已授权");
        }else{
            mTvStatus.setText("设备未授权");
        }
        mRootView.setBackgroundColor(0X55000000); //表示不报警
    }

    public synchronized void StartAnimator(){

        mValueAnimator.addUpdateListener(mAnimatorUpdateListener);
        mValueAnimator.start();
        IsWarring = true;
    }

    public synchronized void StopAnimator(){

        // cancel stops the cycle before the listener is removed. The background is then reset to
        // the idle colour, because otherwise the last animated colour would remain.
        mValueAnimator.cancel();
        mValueAnimator.removeUpdateListener(mAnimatorUpdateListener);
        IsWarring = false;
        mRootView.setBackgroundColor(0X55000000);
    }
}
