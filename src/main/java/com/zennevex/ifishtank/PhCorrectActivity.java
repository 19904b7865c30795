/*
 * Runs a two-step calibration driven by mIsStep2, while getPhRunable fetches the pH every second
 * and reposts itself through mHandler. Network callbacks never touch views. They post messages to
 * mHandler: what 0 carries a reading into mPhRealValue, and what 1 carries the calibration result.
 * The Next button snapshots mPhRealValue for each standard, then stops polling while the
 * calibration request runs. Polling restarts only if calibration fails.
 */
package com.zennevex.ifishtank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.IFishTank.IFishTankApi;

/**
 * Two-point pH probe calibration against the standards typed in (pH 7, then pH 4, when left
 * empty). The live reading is polled every second, and both standard/reading pairs go to the
 * device in one SetParamHttp call.
 */
public class PhCorrectActivity extends Activity {
	private String mUid;
	private Button mBtnNext;
	private EditText mEtStandVal;
    private TextView tvPHValue;
    private TextView tvTip;
	private TextView mTvTips;
	private float mPhStandardValue1 = 7;
	private float mPhStandardValue2 = 4;
    private LoadingDialog loadingDialog;
	/**
	 * False while the first standard is taken; set true once the first pair is accepted, and never
	 * reset.
	 */
	private boolean mIsStep2;
    /**
     * Latest polled reading, written only by handler case 0; it stays at 0 until a reading with a
     * Ph value arrives.
     */
    private float mPhRealValue;
	private float mPhRealValue1;
	private float mPhRealValue2;
    public static Intent BuildIntent(Context context, String uid){
		Intent intent = new Intent(context, PhCorrectActivity.class);
		intent.putExtra("Uid", uid);
		return intent;
	}
	
	private void GetIntent() {
		Intent it = getIntent();
		mUid = it.getStringExtra("Uid");
	}
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending poll. Nulling the field also stops the failure branch of case 1 from
        // reposting it after the screen is gone.
        mHandler.removeCallbacks(getPhRunable);
        getPhRunable = null;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ph_correct);
		GetIntent();
        ViewInit();
        // First poll after one second; each run then schedules the next.
        mHandler.postDelayed(getPhRunable, 1000);
    }

	
	@SuppressLint("SetTextI18n")
	private void ViewInit() {
        loadingDialog = new LoadingDialog(this, "正在校准...");
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        tvPHValue = findViewById(R.id.tv_Ph);
		mTvTips = findViewById(R.id.TvTips);
		mEtStandVal = findViewById(R.id.EtStandVal);
		mEtStandVal.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
                // A lone "." is turned into "0." with the cursor after it. setText triggers this
                // watcher again for the new text.
                if(s.toString().contains(".")) {
                    String strValue = s.toString().trim().substring(0);
                    if(strValue.equals(".")) {
                        mEtStandVal.setText("0"+s);
                        mEtStandVal.setSelection(2);
                    }
                }
                // A leading zero not followed by a dot is cut back to "0", so "05" becomes "0".
                // The return skips the clamp for this pass.
                if(s.toString().startsWith("0")&&s.toString().trim().length()>1){
                    if(!s.toString().substring(1, 2).equals(".")){
                        mEtStandVal.setText(s.subSequence(0, 1));
                        mEtStandVal.setSelection(1);
                        return;
                    }
                }
				// Values above 14 are clamped, so "15" becomes "14.0". "0." parses as 0 and
				// passes.
				if (!TextUtils.isEmpty(mEtStandVal.getText().toString()) && Double.parseDouble(mEtStandVal.getText().toString()) > 14){
					mEtStandVal.setText("14.0");
					mEtStandVal.setSelection(mEtStandVal.length());
				}
			}
		});
		mBtnNext = findViewById(R.id.BtnNext);
        tvTip = findViewById(R.id.tips);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // The standard is the typed value (7, then 4, when left empty). A live reading
                // more than 2 from the standard is refused; for example, 9.5 against 7 is off by
                // 2.5.
                if (!mIsStep2){
                    if (!TextUtils.isEmpty(mEtStandVal.getText())) mPhStandardValue1 = Float.parseFloat(mEtStandVal.getText().toString());
                    // With standard 7, a reading of 9.5 is off by 2.5 and refused, while 8.9 is
                    // off by 1.9 and accepted.
                    if (Math.abs(mPhRealValue - mPhStandardValue1) > 2) {
						ToastUtils.showToast(PhCorrectActivity.this,"您的探头读数误差过大，请确保探头没有损坏并且读数是稳定的!");
						return;
                    }
                    mIsStep2 = true;
                    mTvTips.setText(R.string.ph_correct_step2);
					mBtnNext.setText("完成");
                    mPhRealValue1 = mPhRealValue;
                    // The field is cleared and then prefilled with "4.0", so the second step
                    // parses 4.0 unless the user edits it.
                    mEtStandVal.getText().clear();
                    tvTip.setText("第一组数据："+"标准值："+mPhStandardValue1+"，实测值："+mPhRealValue1+"");
                    mEtStandVal.setText("4.0");

                } else {
                    if (!TextUtils.isEmpty(mEtStandVal.getText())) mPhStandardValue2 = Float.parseFloat(mEtStandVal.getText().toString());
                    if (Math.abs(mPhRealValue - mPhStandardValue2) > 2) {
						ToastUtils.showToast(PhCorrectActivity.this,"您的探头读数误差过大，请确保探头没有损坏并且读数是稳定的!");
						return;
					}
					// Only the second standard is range-checked here. The first is limited only by
					// the watcher's clamp at 14.
					if (!checkPhValue(mPhStandardValue2)){
						return;
					}
                    mPhRealValue2 = mPhRealValue;
                    loadingDialog.show();
                    // Polling stops so the reading cannot change while the request is in flight;
                    // case 1 restarts it on failure.
                    mHandler.removeCallbacks(getPhRunable);
                    // The order is standard 1, reading 1, standard 2, reading 2. For example,
                    // standards 7 and 4 read as 7.2 and 4.1 give {7, 7.2, 4, 4.1}.
                    Float[] phCal = new Float[]{
							mPhStandardValue1, mPhRealValue1, mPhStandardValue2, mPhRealValue2
                    };
					Log.d("--phcal", "sv1="+mPhStandardValue1+";;sv2="+ mPhStandardValue2+"；；；rv1=" + mPhRealValue1 +";;rv2="+mPhRealValue2);
                    IFishTankApi.MsgSetParamCmd paramCmd = new IFishTankApi.MsgSetParamCmd();
                    paramCmd.PhCal = phCal;
                    IFishTankApi.getInstance().SetParamHttp(mUid, paramCmd, new IFishTankApi.SetParamRsp() {
                        @Override
                        public void OnResult(String arg0, int arg1) {
                            // arg1 carries the error number, where 0 means success. Going through
                            // mHandler moves the toast and finish onto the main thread.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.arg1 = arg1;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
			}
		});
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message arg0) {
            // 0 is a poll result from getPhRunable, and 1 is the calibration result from the Next
            // button.
            switch (arg0.what) {
                case 0:
                    IFishTankApi.MsgGetParamRsp rsp = (IFishTankApi.MsgGetParamRsp) arg0.obj;
                    // On success a null Ph keeps the previous reading. On failure the display
                    // shows "- -" and polling stops.
                    if (arg0.arg1 == 0) {
                        if(rsp.Ph != null){
                            mPhRealValue = rsp.Ph;
                            tvPHValue.setText(rsp.Ph+"");
                        }
                    } else {
						ToastUtils.showToast(PhCorrectActivity.this,"获取失败");
                        tvPHValue.setText("- -");
                        mHandler.removeCallbacks(getPhRunable);
                    }
                    break;
                case 1:
                    if (arg0.arg1 == 0) {
                        ToastUtils.showToast(PhCorrectActivity.this,"校准成功");
                        finish();
                    } else {
                        // The runnable is null after onDestroy, and posting it would then fail.
                        if (getPhRunable != null) {
                            mHandler.postDelayed(getPhRunable, 1000);
                        }
						ToastUtils.showToast(PhCorrectActivity.this,"校准失败");
                    }
                    loadingDialog.close();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage.
            return false;
        }
    });

    // Polls the current pH reading once a second
    private Runnable getPhRunable = new Runnable() {
        @Override
        public void run() {
            IFishTankApi.MsgGetParamCmd cmd = new IFishTankApi.MsgGetParamCmd();
            cmd.Ph = true;
            IFishTankApi.getInstance().GetParamHttp(mUid, cmd, new IFishTankApi.GetParamRsp() {
                @Override
                public void OnResult(String arg0, int arg1, IFishTankApi.MsgGetParamRsp arg2) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = arg1;
                    msg.obj = arg2;
                    mHandler.sendMessage(msg);
                }
            });
            // The next poll is scheduled without waiting for this response, so requests keep going
            // every second until removeCallbacks.
            mHandler.postDelayed(getPhRunable, 1000);
        }
    };

    /**
     * Accepts 0 through 14 inclusive; outside that range it shows a toast and returns false.
     */
    private boolean checkPhValue(float value){
		if (value < 0 || value > 14){
			ToastUtils.showToast(this,"您输入的标准值不合法，合法范围0～14");
			return false;
		}
		return true;
	}
}
