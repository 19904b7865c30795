/*
 * Edits one wave pump timer entry and returns it to the calling activity. BuildIntent serializes
 * the entry to bytes under the same extra keys that GetIntent reads back. onCreate wires the views
 * in ViewInit, and onResume then paints them from the entry in SetView. The time picker, week
 * dialog, on/off toggle and mode dialog all write into the shared mSwAlarmEntry. Save hands the
 * entry back with result code 5 and the mode as a string, and a confirmed delete returns result
 * code 2 with no data.
 */
package com.zennevex.wavepump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zennevex.ifishtank.R;
import com.zennevex.ifishtank.weight.SelectWeekDialog;
import com.daltenix.WavePump.WavePumpApi;

public class AlarmEditActivity extends Activity {

	TimePicker mTimerPicker;
	
	String mUid;
	boolean mIsAdd;
	
	/**
	 * Starts as a default entry, and GetIntent overwrites it from the passed bytes. Every handler
	 * below changes this one object, and Save returns it.
	 */
	WavePumpApi.ALARM_ENTRY mSwAlarmEntry = new WavePumpApi.ALARM_ENTRY();
	int mSwNo;
	
	View mLayoutConfig;    // 重复设置布局
	TextView mTvRepeat;     // 重复
	
	TextView mTvAction;     // 动作
	
	ToggleButton mTbOnOff;    // 打开开关
	
	Button mBtnDel;    // 删除定时按钮
	
	/**
	 * Set only just before setResult: 5 for save, 2 for delete. Leaving by Back calls no
	 * setResult, so the caller gets the platform's default canceled result.
	 */
	int mResultCode = 0;
	
	/**
	 * The keys here must match those GetIntent reads. A null entry leaves the extra out, and the
	 * editor then starts from a fresh ALARM_ENTRY.
	 */
	public static Intent BuildIntent(Context context, String Uid, boolean bIsAdd, WavePumpApi.ALARM_ENTRY SwAlarmEntry)
	{
		Intent it = new Intent(context, AlarmEditActivity.class);
		it.putExtra("Uid", Uid);
		it.putExtra("IsAdd", bIsAdd);
		if (SwAlarmEntry != null)
		{
			it.putExtra("SwAlarmEntry", SwAlarmEntry.toBytes());
		}
		return it;
	}
	
	private void GetIntent()
	{
		mUid = getIntent().getStringExtra("Uid");
		mIsAdd = getIntent().getBooleanExtra("IsAdd", false);
		byte [] byteAlarm = getIntent().getByteArrayExtra("SwAlarmEntry");
		if(byteAlarm!=null){
			mSwAlarmEntry.fromBytes(byteAlarm);
		}

	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit_wave);
        
        GetIntent();
        ViewInit();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after ViewInit has found the views and defaulted Mode, so the
        // labels follow the current entry.
        SetView();
    }

    void SetView()  {

	    // Setting the hour fires onTimeChanged with the picker's old minute, so the entry's minute is read first.
	    int min = mSwAlarmEntry.Min;
	    mTimerPicker.setCurrentHour((int) mSwAlarmEntry.Hour );
	    mTimerPicker.setCurrentMinute(min);
    	String strRepeat;

    	// Repeat types other than 0 and 1 leave the repeat label unchanged.
    	switch (mSwAlarmEntry.CfgRepeatType)
    	{
		case 0:    // 只执行一次
    		strRepeat = " 只执行一次";
    		mTvRepeat.setText(strRepeat);
			break;
		case 1:    // 每周选择日
    		// Each set bit of WeekMask adds one day, from bit 0 for Sunday to bit 6 for Saturday;
    		// for example, a mask of 0x05 gives " 周日 周二 ".
    		strRepeat = " ";
    		if ((mSwAlarmEntry.WeekMask&1)!=0)
    		{
    	    	strRepeat += "周日 ";
    		}
    		if ((mSwAlarmEntry.WeekMask&2)!=0)
    		{
    	    	strRepeat += "周一 ";
    		}
    		if ((mSwAlarmEntry.WeekMask&4)!=0)
    		{
    	    	strRepeat += "周二 ";
    		}
    		if ((mSwAlarmEntry.WeekMask&8)!=0)
    		{
    	    	strRepeat += "周三 ";
    		}
    		if ((mSwAlarmEntry.WeekMask&0x10)!=0)
    		{
    	    	strRepeat += "周四 ";
    		}
    		if ((mSwAlarmEntry.WeekMask&0x20)!=0)
    		{
    	    	strRepeat += "周五 ";
    		}
    		if ((mSwAlarmEntry.WeekMask&0x40)!=0)
    		{
    	    	strRepeat += "周六 ";
    		}
    		mTvRepeat.setText(strRepeat);
			break;
		}
    	// Modes outside 1 to 4 leave the action label as it was.
    	switch (mSwAlarmEntry.Mode)
    	{
		case 1:
			mTvAction.setText("恒流模式");
			break;
		case 2:
			mTvAction.setText("潮汐模式");
			break;
		case 3:
			mTvAction.setText("间歇模式");
			break;
			case 4:
				mTvAction.setText("乱流模式");
				break;
		}

    	
    	
    }
    
	void ViewInit() {
	    findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	    findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The 24-hour picker yields 0 to 23 and 0 to 59, which fit in the byte fields.
				mSwAlarmEntry.Hour = (byte) mTimerPicker.getCurrentHour().intValue();
				mSwAlarmEntry.Min = (byte) mTimerPicker.getCurrentMinute().intValue();
				// Saving always enables the timer and switches it on, whatever the toggle showed.
				mSwAlarmEntry.CfgEnable = true;
				mSwAlarmEntry.CfgOnOff = true;
				Intent it = new Intent();
				it.putExtra("SwAlarmEntry", mSwAlarmEntry.toBytes());
				// The mode also goes out as a decimal string, e.g. Mode 3 becomes "3".
				it.putExtra("wave_alarm_mode", ""+mSwAlarmEntry.Mode);
				mResultCode = 5;
				setResult(mResultCode, it);
				finish();
			}
		});
	    
	    mTimerPicker = (TimePicker)findViewById(R.id.Time);
	    mTimerPicker.setIs24HourView(true);
	    // setHour and setMinute exist only from API 23. The listener is attached afterwards, so
	    // these values never reach the entry, and SetView replaces them on resume.
	    if (Build.VERSION.SDK_INT >= 23 ) { 
	    	mTimerPicker.setHour(2);
	    	mTimerPicker.setMinute(2);
	    }
	    mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Every picker change, including those SetView causes, rewrites hour and minute
				// and zeroes the seconds.
				mSwAlarmEntry.Hour = (byte)hourOfDay;
				mSwAlarmEntry.Min = (byte)minute;
				mSwAlarmEntry.Sec = 0;
			}
		});
		findViewById(R.id.LayoutAction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMode();
			}
		});
		mLayoutConfig = findViewById(R.id.LayoutConfig);
		mLayoutConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Index i of the dialog's array mirrors bit i of WeekMask, so index 0 is Sunday.
				boolean [] Select= new boolean [7];
				for(int i=0;i<7;i++)
				{
					Select[i] = (mSwAlarmEntry.WeekMask&(1<<i))!=0;
				}
				SelectWeekDialog swd = new SelectWeekDialog(AlarmEditActivity.this, Select, new SelectWeekDialog.OnWeekSelectListener() {
					@Override
					public void onCheck(SelectWeekDialog dialog, boolean[] Select) {
						mSwAlarmEntry.WeekMask = 0;
			    		for (int bi=0; bi<Select.length; bi++)
			    		{
			    			if (Select[bi])
			    			{
			    				mSwAlarmEntry.WeekMask |= (1<<bi);
			    			}
			    		}
			    		// An empty selection makes the timer run once, and any chosen day makes it
			    		// weekly.
			    		if (mSwAlarmEntry.WeekMask == 0)
			    		{
			    			mSwAlarmEntry.CfgRepeatType = 0;   // 一次
			    		}
			    		else
			    		{
			    			mSwAlarmEntry.CfgRepeatType = 1;
			    		}
						SetView();
						dialog.cancel();
					}
				});
				 // 下面一段是阴影效果
				swd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						 WindowManager.LayoutParams lp = getWindow().getAttributes();
						 lp.alpha = 1f;
						 getWindow().setAttributes(lp);
						 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					}
				});
				swd.show();
				 // The activity window drops to 30% alpha while the dialog shows, and the dismiss
				 // listener above restores full alpha and clears the dim flag.
				 WindowManager.LayoutParams lp = getWindow().getAttributes();
				 lp.alpha = 0.3f;
				 getWindow().setAttributes(lp);
				 getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		});
		mTvRepeat = (TextView) findViewById(R.id.TvRepeat);
		mTvAction = (TextView) findViewById(R.id.TvAction);
		mTbOnOff = (ToggleButton) findViewById(R.id.TbOnOff);
		mTbOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{   
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSwAlarmEntry.CfgOnOff = isChecked;
				SetView();
			}
		});
		mBtnDel = (Button) findViewById(R.id.BtnDel);
		// A timer being added has nothing to delete, so the button is hidden.
		if (mIsAdd)
		{
			mBtnDel.setVisibility(View.GONE);
		}
		else
		{
			mBtnDel.setText("删除本定时器");
		}
		mBtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new android.app.AlertDialog.Builder(AlarmEditActivity.this).setTitle("提示").setMessage("您真的要删除该定时器吗?")
					.setNegativeButton("取消", new DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mResultCode = 2;  // 删除
							// Only the code is returned, and no Intent data goes with it.
							setResult(mResultCode);
		    				finish();
		    			}
					}).create().show();
			}
		});
		// This runs before the first onResume, so an entry with no mode shows and saves as mode 1.
		if (mSwAlarmEntry.Mode == 0) {
			mSwAlarmEntry.Mode = 1;
		}
	}

	private AlertDialog Dlg;
	/**
	 * Builds a fresh dialog on each call and keeps it in Dlg so the button handlers can close it.
	 * The buttons do not map to modes in order: the second button picks mode 3 and the third picks
	 * mode 2, matching the labels SetView shows for those numbers.
	 */
	private void setMode() {
		AlertDialog.Builder builder =new AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert );

		View v = LayoutInflater.from(this).inflate(R.layout.wave_alarm_dialog,null);
		Button btn1 = (Button) v.findViewById(R.id.btn_mode1);
		Button btn2 = (Button) v.findViewById(R.id.btn_mode2);
		Button btn3 = (Button) v.findViewById(R.id.btn_mode3);
		Button btn4 = (Button) v.findViewById(R.id.btn_mode4);
		builder .setView(v);
		Dlg = builder.create();
		Dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTvAction.setText("恒流模式");
				mSwAlarmEntry.Mode = 1;
				Dlg.cancel();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTvAction.setText("间歇模式");
				mSwAlarmEntry.Mode = 3;
				Dlg.cancel();
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTvAction.setText("潮汐模式");
				mSwAlarmEntry.Mode = 2;
				Dlg.cancel();
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTvAction.setText("乱流模式");
				mSwAlarmEntry.Mode = 4;
				Dlg.cancel();
			}
		});
		Dlg.show();
	}


}
