/*
 * Gives direct RGBW control of one light and keeps its stored parameters refreshed. onCreate
 * fetches the device record by the intent's "Uid" and logs in with its user and password. A
 * successful login reply (mHandler what 2) starts mRunnable, which reads parameters and sends what
 * 1; that calls RefreshView and reschedules the read every mIntervalTime until finishing.
 * Colour-image touches, step buttons and seek-bar drags set the fractions mR, mG, mB and mW,
 * switch to manual mode and send them with MoveToRgbw. Replies that touch the UI pass through
 * mHandler to run on the main thread.
 */
package com.zennevex.light;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.Light.LightApi;
import com.daltenix.Light.LightDevice;

public class LightAdvanceActivity extends Activity implements View.OnClickListener , SeekBar.OnSeekBarChangeListener {
    LoadingDialog mLoadingDialog;
    DeviceProto.LightDev mLightDev;
    /**
     * Set true by any colour input. MoveToRgbw sends true as mode 0 and false as mode 1.
     */
    boolean mManuMode = false;
    /**
     * Bitmap behind the colour image, taken from its drawable on the first touch and reused after
     * that.
     */
    Bitmap mBitmap = null;
    /**
     * Login attempts so far; Login stops once the count exceeds 5.
     */
    int mRetryCnt = 0;
    SeekBar mSeekBarR, mSeekBarG, mSeekBarB, mSeekBarW;
    TextView mTitle;
    Button mBtnManuMode, mBtnRMinu, mBtnGMinu, mBtnBMinu, mBtnWMinu;
    Button mBtnRPlus, mBtnGPlus, mBtnBPlus, mBtnWPlus;
    View mColorRangeLayout;
    ImageView mColorPicker, mColorRange;

    /**
     * Polling period in milliseconds: 10 s between parameter reads.
     */
    private long mIntervalTime = 10 * 1000;
    public static Intent BuildIntent(Context context, String DeviceID) {
        Intent intent = new Intent(context, LightAdvanceActivity.class);
        intent.putExtra("Uid", DeviceID);
        return intent;
    }
    void GetIntentData() {
        mUid = getIntent().getStringExtra("Uid");
    }

    private String mUid;
    /**
     * Channel levels as fractions from 0.0 to 1.0. They start at 0, so until W is set every level
     * MoveToRgbw sends is 0.
     */
    float mR, mG, mB, mW;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_advance);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        GetIntentData();
        // Login reads the user and password from this record, so the record must be looked up
        // before Login runs.
        mLightDev = UserInfo.getInstance().GetLightDev(mUid);
        Login();
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a finishing activity drops its pending poll; a screen that is merely stopped keeps
        // polling every interval.
        if (isFinishing()) mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Labels the button from the field mManuMode; each caller passes that same field, so the
     * argument and the field agree.
     */
    void UpdateMode(boolean ManuMode) {
        if (mManuMode) {
            mBtnManuMode.setText("手动模式");
        } else {
            mBtnManuMode.setText("自动模式");
        }
    }

    void ViewInit() {
        mTitle = findViewById(R.id.Title);

        mBtnManuMode = findViewById(R.id.BtnManuMode);
        mBtnManuMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the mode and sends the current levels at once, so the light switches mode
                // without any colour change.
                mManuMode = !mManuMode;
                UpdateMode(mManuMode);
                MoveToRgbw();
            }
        });

        findViewById(R.id.BtnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves only the W bar, which keeps itself within 0 to 100. mW and the light take
                // the new value when a step button later runs LoadParam.
                mSeekBarW.setProgress(mSeekBarW.getProgress() - 1);
            }
        });

        findViewById(R.id.BtnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekBarW.setProgress(mSeekBarW.getProgress() + 1);
            }
        });

        mColorRangeLayout = findViewById(R.id.ColorRangeLayout);
        mColorPicker = findViewById(R.id.ColorPicker);

        mColorRange = findViewById(R.id.ColorRange);
        mColorRange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int pixel = 0;
                final int action = motionEvent.getAction();
                final int evX = (int) motionEvent.getX();
                final int evY = (int) motionEvent.getY();
                // Cached on the first touch; the ImageView's drawable must be a BitmapDrawable for
                // this cast.
                if (mBitmap == null){
                    mBitmap = ((BitmapDrawable) mColorRange.getDrawable()).getBitmap();
                }
                // Touches outside the image are dropped in view coordinates. Lifting the finger
                // outside the image therefore sends no colour, because the ACTION_UP branch below
                // is never reached.
                if (evX < 0 || evY < 0 || evX >= mColorRange.getWidth() || evY >= mColorRange.getHeight()) {
                    // 坐标不在图片范围内，不做处理
                    return false;
                }
                switch (action) {


                    case MotionEvent.ACTION_DOWN:

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:

                        // Centres the picker marker on the touch point by laying it out half its
                        // size to each side.
                        mColorPicker.layout(evX - mColorPicker.getWidth() / 2, evY - mColorPicker.getHeight() / 2, evX + mColorPicker.getWidth() / 2, evY + mColorPicker.getHeight() / 2);

                        // 将触摸坐标按比例映射到位图坐标后取色
                        pixel = mBitmap.getPixel(evX*mBitmap.getWidth()/mColorRange.getWidth(), evY*mBitmap.getHeight()/mColorRange.getHeight());

                        // Shows the picked colour behind the W bar with alpha forced to full. For
                        // the pixel read, a 600-wide view over a 300-wide bitmap maps evX 450 to
                        // 225; since evX is below the view width, the result stays inside the
                        // bitmap.
                        mSeekBarW.setBackgroundColor(0xff000000 | (Color.red(pixel) << 16) | (Color.green(pixel) << 8) | (Color.blue(pixel) << 0)  );

                        break;

                }
                // Only the lift sends a command, so a drag moves the marker and preview without
                // sending each step to the light. Each channel becomes a fraction, e.g. red 128
                // gives 128/255 ≈ 0.502, while W keeps its value.
                if (MotionEvent.ACTION_UP == motionEvent.getAction()){

                    double[] rgb = new double[] { Color.red(pixel) * 1 * 1.0, Color.green(pixel) * 1* 1.0, Color.blue(pixel)* 1* 1.0 };
                    mR = (float) (Color.red(pixel) / 255.0);
                    mG = (float) (Color.green(pixel) / 255.0);
                    mB = (float) (Color.blue(pixel) / 255.0);
                    mManuMode = true;
                    UpdateMode(mManuMode);
                    Log.d("TAG","R="+Color.red(pixel)+" G="+Color.green(pixel)+" B="+Color.blue(pixel));
                    MoveToRgbw();
                }
                // Consuming ACTION_DOWN keeps the following MOVE and UP events coming to this
                // listener.
                return true;
            }
        });

        mBtnRMinu = findViewById(R.id.BtnRMinu);
        mBtnGMinu = findViewById(R.id.BtnGMinu);
        mBtnBMinu = findViewById(R.id.BtnBMinu);
        mBtnWMinu = findViewById(R.id.BtnWMinu);

        mBtnRPlus = findViewById(R.id.BtnRPlus);
        mBtnGPlus = findViewById(R.id.BtnGPlus);
        mBtnBPlus = findViewById(R.id.BtnBPlus);
        mBtnWPlus = findViewById(R.id.BtnWPlus);

        mBtnRMinu.setOnClickListener(this);
        mBtnGMinu.setOnClickListener(this);
        mBtnBMinu.setOnClickListener(this);
        mBtnWMinu.setOnClickListener(this);
        mBtnRPlus.setOnClickListener(this);
        mBtnGPlus.setOnClickListener(this);
        mBtnBPlus.setOnClickListener(this);
        mBtnWPlus.setOnClickListener(this);

        mSeekBarR = findViewById(R.id.SeekBarR);
        mSeekBarG = findViewById(R.id.SeekBarG);
        mSeekBarB = findViewById(R.id.SeekBarB);
        mSeekBarW = findViewById(R.id.SeekBarW);
        // Bars run from 0 to 100, and LoadParam and onStopTrackingTouch divide by 100 to get the
        // fractions.
        mSeekBarR.setMax(100);
        mSeekBarG.setMax(100);
        mSeekBarB.setMax(100);
        mSeekBarW.setMax(100);
        mSeekBarR.setOnSeekBarChangeListener(this);
        mSeekBarG.setOnSeekBarChangeListener(this);
        mSeekBarB.setOnSeekBarChangeListener(this);
        mSeekBarW.setOnSeekBarChangeListener(this);

    }

    /**
     * Returns a new ARGB_8888 greyscale copy of the same size by drawing through a zero-saturation
     * colour filter; the input bitmap is not changed.
     */
    public static final Bitmap SetGrey(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(faceIconGreyBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setRotate(0, 45);
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
                colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return faceIconGreyBitmap;
    }
    void Login() {
        // Post-increment compares the old count, so calls with counts 0 to 5 go ahead. That makes
        // six attempts in all: the first from onCreate and five retries after failed replies.
        if (mRetryCnt++ > 5) {

            return;
        }
        LightApi.MsgLoginCmd cmd = new LightApi.MsgLoginCmd();
        cmd.User = (mLightDev.getUser());
        cmd.Pwd = (mLightDev.getPwd());
        // The reply may come on another thread, so its error code goes to mHandler as what 2, with
        // the code in arg1.
        LightApi.getInstance().Login(mUid, cmd, new LightApi.LoginRsp() {
            @Override
            public void OnResult(String uid, int ErrCde) {
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = ErrCde;
                mHandler.sendMessage(msg);
            }
        });
    }

    void RefreshView() {
        // Calls LightDevice.LoadDevice for this uid; no view of this screen is updated here.
        LightDevice.LoadDevice(mUid);
    }

    /**
     * Mode 0 is manual and 1 automatic (tidal), as on the light screen. Each colour level is scaled
     * by mW, so W acts as overall brightness, sent as the level of the lit light. For example,
     * mR=0.5 and mW=1 give 127. The byte cast keeps the low 8 bits, so 255 is sent as 0xFF.
     */
    void MoveToRgbw() {
        LightApi.MsgSetParamCmd params = new LightApi.MsgSetParamCmd();
        if (mManuMode) {
            params.Mode = (byte) 0;
        } else {
            params.Mode = (byte) 1;
        }

        params.Action = new LightApi.ACTION();
        params.Action.OnOffToggle = 1;
        params.Action.LightLevel.Level = (byte)(mW * 255);

        params.Action.LightLevel.RLevel = (byte)(mR * mW * 255);
        params.Action.LightLevel.GLevel = (byte)(mG * mW * 255);
        params.Action.LightLevel.BLevel = (byte)(mB * mW * 255);
        params.Action.LightLevel.WLevel = (byte)(mW * 255);
        LightApi.getInstance().SetParam(mUid, params, new LightApi.SetParamRsp() {
            @Override
            public void OnResult(String uid, int ErrCde) {
                if (ErrCde != 0) {
                    // Failure toasts are posted to mHandler so they show on the main thread; a
                    // success shows nothing.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(LightAdvanceActivity.this, "操作失败");
                        }
                    });
                }
            }
        });


    }

    /**
     * Reads all four bars, e.g. progress 37 gives 0.37, so a colour taken from the colour image is
     * replaced by the bar positions.
     */
    void LoadParam() {
        mR = (float) (mSeekBarR.getProgress() / 100.0);
        mG = (float) (mSeekBarG.getProgress() / 100.0);
        mB = (float) (mSeekBarB.getProgress() / 100.0);
        mW = (float) (mSeekBarW.getProgress() / 100.0);
        mManuMode = true;
        UpdateMode(mManuMode);
    }

    /**
     * setProgress keeps the bar within 0 to 100, so a step past an end leaves the bar there but
     * still resends the same levels.
     */
    void BtnProcess(SeekBar sb, boolean plus) {
        if (plus) {
            sb.setProgress(sb.getProgress() + 1);
        } else {
            sb.setProgress(sb.getProgress() - 1);
        }
        LoadParam();
        MoveToRgbw();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnBMinu:
                BtnProcess(mSeekBarB, false);
                break;
            case R.id.BtnBPlus:
                BtnProcess(mSeekBarB, true);
                break;
            case R.id.BtnGMinu:
                BtnProcess(mSeekBarG, false);
                break;
            case R.id.BtnGPlus:
                BtnProcess(mSeekBarG, true);
                break;
            case R.id.BtnRMinu:
                BtnProcess(mSeekBarR, false);
                break;
            case R.id.BtnRPlus:
                BtnProcess(mSeekBarR, true);
                break;
            case R.id.BtnWMinu:
                BtnProcess(mSeekBarW, false);
                break;
            case R.id.BtnWPlus:
                BtnProcess(mSeekBarW, true);
                break;
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Sends once when a drag ends rather than on every progress change; only the dragged channel
     * is updated, and the others keep their last values.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {

            case R.id.SeekBarB:
                mB = (float) (seekBar.getProgress() / 100.0);
                break;
            case R.id.SeekBarG:
                mG = (float) (seekBar.getProgress() / 100.0);
                break;
            case R.id.SeekBarR:
                mR = (float) (seekBar.getProgress() / 100.0);
                break;
            case R.id.SeekBarW:
                mW = (float) (seekBar.getProgress() / 100.0);
                break;
            default:
                break;
        }
        mManuMode = true;
        UpdateMode(mManuMode);
        MoveToRgbw();

    }
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A what of 1 is a finished poll, 2 a login reply and 0 a result for the loading
            // dialog; arg1 holds the error code where used.
            switch (msg.what) {
                case 1:
                    RefreshView();
                    // The isFinishing check stops a reply that arrives after onStop from
                    // scheduling another poll.
                    if (!isFinishing()) mHandler.postDelayed(mRunnable, mIntervalTime);
                    break;
                case 2:
                    if (msg.arg1 == 0) {
                        // A delay of 0 runs the first poll as soon as the queue reaches it, and
                        // case 1 then keeps polling going.
                        mHandler.postDelayed(mRunnable, 0);
                    } else {
                        ToastUtils.showToast(LightAdvanceActivity.this, "无法连接到设备，请确认你的网络工作正常。");
                        // Each failure retries at once. Login stops after its attempt limit, and
                        // then no poll is ever started.
                        Login();
                    }
                    break;
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(LightAdvanceActivity.this, "操作成功");
                    } else {
                        ToastUtils.showToast(LightAdvanceActivity.this, "操作失败");
                    }
                    break;

            }
            return false;
        }
    });
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            LightApi.MsgGetParamCmd cmd = new LightApi.MsgGetParamCmd();
            // Asks for mode, alarm and current action in one request.
            cmd.Mode = true;
            cmd.Alarm = true;
            cmd.CurrentAction = true;
            LightApi.getInstance().GetParam(mUid, cmd, new LightApi.GetParamRsp() {
                @Override
                public void OnResult(String uid, int ErrCde, LightApi.MsgGetParamRsp Params) {

                    if (ErrCde == 0) {
                        // Only a good reply is stored, but what 1 is sent either way, so a failed
                        // read still schedules the next poll.
                        LightDevice.StoreDevice(uid, Params);
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = ErrCde;
                    msg.obj = Params;
                    mHandler.sendMessage(msg);
                }
            });
        }
    };

}
