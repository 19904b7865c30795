/*
 * Edits one switch's timer as a pair of alarm entries: an "on" entry and an "off" entry that share
 * one weekday repeat setting. The launching intent supplies the device uid, switch number,
 * add/edit flag, an optional serialized entry, optional preset times and an "intList" of existing
 * spans. onCreate reads these, wires the views, and onResume redraws from mSwAlarmEntry through
 * SetView. Save checks that the on time is before the off time and does not overlap any existing
 * span, then returns both entries as bytes with result code 1. Delete returns result code 2 with
 * no data.
 */
package com.zennevex.outlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zennevex.ifishtank.R;
import com.zennevex.ifishtank.weight.SelectWeekDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Outlet.OutletApi;

import java.util.ArrayList;
import java.util.List;

public class AlarmEditActivity extends Activity {

	OutletApi.Sw_Alarm_Entry mSwAlarmEntry = new OutletApi.Sw_Alarm_Entry();
	OutletApi.Sw_Alarm_Entry mSwAlarmEntry2 = new OutletApi.Sw_Alarm_Entry();

	String mUid;
	int mSwNo;
	boolean mIsAdd;
	private TimePicker mTimerPicker;
	private TimePicker mTimerPicker2;
	View mLayoutConfig;
	TextView mTvRepeat;
	TextView mTvAction;
	ToggleButton mTbOnOff;
	Button mBtnDel;

	/**
	 * The entry travels as its toBytes() form and is left out when null, so the editor then starts
	 * from a default-constructed entry; pass -1 for the hour and minute arguments to skip
	 * presetting the pickers.
	 */
	public static Intent BuildIntent(Context context, String uid, int sw_no, boolean is_add, OutletApi.Sw_Alarm_Entry sw_alarm_entry, int hour1,int hour2,int min1 ,int min2) {
		Intent intent = new Intent(context, AlarmEditActivity.class);
		intent.putExtra("Uid", uid);
		intent.putExtra("SwNo", sw_no);
		intent.putExtra("IsAdd", is_add);
		intent.putExtra("hour1", hour1);
		intent.putExtra("min1", min1);
		intent.putExtra("hour2", hour2);
		intent.putExtra("min2", min2);
		if (sw_alarm_entry != null)
			intent.putExtra("SwAlarmEntry", sw_alarm_entry.toBytes());
		return intent;
	}

	/**
	 * Missing extras fall back to -1 for the switch number and the four time values; hour1 == -1
	 * later means "no preset".
	 */
	private void GetIntent() {
		mUid = getIntent().getStringExtra("Uid");
		mSwNo = getIntent().getIntExtra("SwNo", -1);
		mIsAdd = getIntent().getBooleanExtra("IsAdd", false);
		byte[] entry_bytes = getIntent().getByteArrayExtra("SwAlarmEntry");
		if (entry_bytes != null)
			mSwAlarmEntry.fromBytes(entry_bytes);
		hour1 = getIntent().getIntExtra("hour1",-1);
		hour2 = getIntent().getIntExtra("hour2",-1);
		min1 = getIntent().getIntExtra("min1",-1);
		min2 = getIntent().getIntExtra("min2",-1);
	}

	/**
	 * Set to 1 on save and 2 on delete; leaving through Back never calls setResult.
	 */
	int mResultCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_edit);
		// The launching intent must carry an "intList" extra, because addAll throws
		// NullPointerException on a null list.
		this.tlist.clear();
		this.tlist.addAll(getIntent().getIntegerArrayListExtra("intList"));
		// GetIntent must run before ViewInit, which reads mIsAdd and hour1/min1/hour2/min2.
		GetIntent();
		ViewInit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetView();
	}

	void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//传递参数

				if(mTimerPicker.getCurrentHour()<mTimerPicker2.getCurrentHour()){
					setParamResult();
				}else if(mTimerPicker.getCurrentHour()==mTimerPicker2.getCurrentHour()){
					if(mTimerPicker.getCurrentMinute()<mTimerPicker2.getCurrentMinute()){
						setParamResult();
					}else {
						ToastUtils.showToast(AlarmEditActivity.this, "定时器的开启时间不能大于或等于关闭时间");
					}
				}else {
					ToastUtils.showToast(AlarmEditActivity.this, "定时器的开启时间不能大于或等于关闭时间");
				}
			}
		});

		mTimerPicker = (TimePicker) findViewById(R.id.Time);
		mTimerPicker.setIs24HourView(true);
		mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mSwAlarmEntry.Hour = (byte) hourOfDay;
				mSwAlarmEntry.Min =(byte) minute;
				mSwAlarmEntry.Sec = (byte)0;
				mSwAlarmEntry.CfgOnOff = true;
			}
		});

		mTimerPicker2 = (TimePicker) findViewById(R.id.Time2);
		mTimerPicker2.setIs24HourView(true);
		mTimerPicker2.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mSwAlarmEntry2.Hour = (byte) hourOfDay;
				mSwAlarmEntry2.Min =(byte) minute;
				mSwAlarmEntry2.Sec = (byte)0;
				mSwAlarmEntry2.CfgOnOff = false;
			}
		});
		// setHour and setMinute exist only from API 23, so older devices skip the preset. The
		// listeners are already registered, so these calls also write the preset times into both
		// entries.
		if(hour1!=-1 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			mTimerPicker.setHour(hour1);
			mTimerPicker.setMinute(min1);
			mTimerPicker2.setHour(hour2);
			mTimerPicker2.setMinute(min2);
		}


		mLayoutConfig = findViewById(R.id.LayoutConfig);
		mLayoutConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bit i of WeekMask maps to day i, with bit 0 shown as Sunday and bit 6 as
				// Saturday in SetView.
				boolean[] selected = new boolean[7];
				for (int i = 0; i < 7; i++) {
					selected[i] = ((mSwAlarmEntry.WeekMask & (1 << i)) != 0);
				}
				SelectWeekDialog dialog = new SelectWeekDialog(AlarmEditActivity.this, selected, new SelectWeekDialog.OnWeekSelectListener() {
					@Override
					public void onCheck(SelectWeekDialog dialog, boolean[] selected) {
						// Rebuilds the mask from the dialog's choices; picking days 1 and 3 gives
						// 0b1010 = 10 and repeat type 1, while picking none gives 0, which means
						// run once.
						mSwAlarmEntry.WeekMask = 0;
						for (int i = 0; i < selected.length; i++)
							if (selected[i])
								mSwAlarmEntry.WeekMask = (byte) (mSwAlarmEntry.WeekMask | (1 << i));
						if (mSwAlarmEntry.WeekMask == 0)
							mSwAlarmEntry.CfgRepeatType = 0;
						else
							mSwAlarmEntry.CfgRepeatType = 1;

						SetView();
						// cancel() also dismisses the dialog, which runs the dismiss listener
						// below and undims the window.
						dialog.cancel();
					}
				});

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					}
				});

				dialog.show();

				// Dims this window to 30% while the week dialog is showing; the dismiss listener
				// restores full opacity.
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 0.3f;
				getWindow().setAttributes(params);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		});

		mTvRepeat = (TextView) findViewById(R.id.TvRepeat);
		mTvAction = (TextView) findViewById(R.id.TvAction);
		mTbOnOff = (ToggleButton) findViewById(R.id.TbOnOff);
		// SetView calls setChecked, which only fires this listener when the state changes, so the
		// SetView call here does not recurse endlessly.
		mTbOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSwAlarmEntry.CfgOnOff = isChecked;
				SetView();
			}
		});
		mBtnDel = (Button) findViewById(R.id.BtnDel);
		// A new timer has nothing to delete, so the delete button is hidden.
		if (mIsAdd) {
			mBtnDel.setVisibility(View.GONE);
		} else {
			mBtnDel.setText("删除本定时器");
		}
		mBtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(AlarmEditActivity.this)
						.setTitle("提示")
						.setMessage("您真的要删除该定时器吗?")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Code 2 tells the caller to delete; no data intent is attached.
								mResultCode = 2;
								setResult(mResultCode);
								finish();
							}
						}).create();
				dialog.show();
			}
		});
	}

	/**
	 * Both entries are rebuilt from the pickers here, so any values written by the time-changed
	 * listeners are overwritten. Entry 1 switches on and entry 2 switches off, both with the
	 * repeat chosen through LayoutConfig.
	 */
	private void setParamResult() {
		mSwAlarmEntry.Hour = (byte) mTimerPicker.getCurrentHour().intValue();
		mSwAlarmEntry.Min = (byte) mTimerPicker.getCurrentMinute().intValue();
		mSwAlarmEntry.CfgEnable =true;
		mSwAlarmEntry.CfgOnOff = true;

		mSwAlarmEntry2.Hour = (byte) mTimerPicker2.getCurrentHour().intValue();
		mSwAlarmEntry2.Min = (byte) mTimerPicker2.getCurrentMinute().intValue();
		mSwAlarmEntry2.CfgEnable =true;
		mSwAlarmEntry2.CfgRepeatType = mSwAlarmEntry.CfgRepeatType;
		mSwAlarmEntry2.WeekMask = mSwAlarmEntry.WeekMask;
		mSwAlarmEntry2.CfgOnOff = false;
		// Times are encoded as hour*100+minute, for example 08:30 → 830 and 17:05 → 1705, and are
		// compared directly with the values in tlist.
		if (!isExistedInTime(mTimerPicker.getCurrentHour()*100+mTimerPicker.getCurrentMinute(),mTimerPicker2.getCurrentHour()*100+mTimerPicker2.getCurrentMinute())){

			Intent result = new Intent();
			// The caller reads the on entry under "SwAlarmEntry" and the off entry under
			// "SwAlarmEntry2".
			result.putExtra("SwAlarmEntry", mSwAlarmEntry.toBytes());
			result.putExtra("SwAlarmEntry2", mSwAlarmEntry2.toBytes());
			mResultCode = 1;
			setResult(mResultCode, result);
			finish();
		}else {
			ToastUtils.showToast(AlarmEditActivity.this,"定时器开关时间有冲突");
		}
	}

	/**
	 * -1 marks a value absent from the intent.
	 */
	int hour1 = -1,hour2 = -1,min1 = -1,min2 = -1;
	private List<Integer> tlist = new ArrayList<>();//两个点，一个头，一个尾的时间。
	/**
	 * Reads tlist as (start, end) pairs and reports a conflict unless [b1, b2] lies wholly after
	 * or wholly before every pair. With tlist [800,1200,1400,1800], 1230–1330 clears both pairs
	 * and returns false, while 1100–1300 hits the first pair and returns true. A shared endpoint,
	 * such as b1 equal to 1200, counts as overlap. An odd trailing value is ignored, and an empty
	 * list returns false.
	 */
	private boolean isExistedInTime(int b1, int b2) {
		int count = 0;
		for (int i = 0; i < this.tlist.size()/2; i++) {
			if (b1 > this.tlist.get(i * 2 + 1)) {
				//当定时器a大于时间段的上限
				count++;
			} else if (b2 < this.tlist.get(i * 2)) {
				//当定时器b小于时间段的下限
				count++;
			} else {
				break;
			}

		}
		// Each pair adds to count only when the span is clear of it, and the loop stops at the
		// first overlap, so count equals the pair count only when nothing overlaps.
		return (count == (this.tlist.size()/2)) ? false : true;

	}


	void SetView() {
		// Runs on every resume, so the first picker is reset to mSwAlarmEntry's time, not to
		// hour1/min1. Setting the hour fires onTimeChanged with the picker's old minute, so the
		// entry's minute is read first.
		int min = mSwAlarmEntry.Min;
		mTimerPicker.setCurrentHour((int)mSwAlarmEntry.Hour);
		mTimerPicker.setCurrentMinute(min);

		// Repeat type 2 has no case and leaves the text unchanged.
		switch (mSwAlarmEntry.CfgRepeatType) {
			case 0:
				mTvRepeat.setText(" 只执行一次");
				break;
			case 1:
				// Builds day labels in bit order, from Sunday to Saturday, each followed by a
				// space.
				String str = " ";
				if ((mSwAlarmEntry.WeekMask & (1)) != 0)
					str += "周日 ";
				if ((mSwAlarmEntry.WeekMask & (1 << 1)) != 0)
					str += "周一 ";
				if ((mSwAlarmEntry.WeekMask & (1 << 2)) != 0)
					str += "周二 ";
				if ((mSwAlarmEntry.WeekMask & (1 << 3)) != 0)
					str += "周三 ";
				if ((mSwAlarmEntry.WeekMask & (1 << 4)) != 0)
					str += "周四 ";
				if ((mSwAlarmEntry.WeekMask & (1 << 5)) != 0)
					str += "周五 ";
				if ((mSwAlarmEntry.WeekMask & (1 << 6)) != 0)
					str += "周六 ";
				mTvRepeat.setText(str);
				break;
		}
		// Keeps the label and the toggle in step with CfgOnOff; a toggle change from here
		// re-enters SetView only once.
		if (mSwAlarmEntry.CfgOnOff) {
			mTvAction.setText("打开");
			mTbOnOff.setChecked(true);
		} else {
			mTvAction.setText("关闭");
			mTbOnOff.setChecked(false);
		}
	}
}
