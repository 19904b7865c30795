/*
 * Edits one timer entry as a working copy in mAlarmEntry, filled from the launching intent's bytes
 * when editing or left as a new entry when adding. Every control writes into that copy, and
 * SetView pushes it back into the controls on resume and after each change. Save stores the picker
 * time, enables the entry and returns result 1 with its bytes. Delete, after a confirmation,
 * returns 2. Back finishes without setting a result, which the caller receives as canceled.
 */
package com.zennevex.light;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.SelectWeekDialog;
import com.daltenix.Light.LightApi;

public class AlarmEditActivity extends Activity
{
    boolean mIsAdd ;//true 代表新建,false代表编辑
    String mUid ;
    TimePicker mTimerPicker ;
    ToggleButton mTbOnOff ;
    View mLayoutConfig ;
    TextView mTvRepeat ;
    TextView mTvAction ;
    Button mBtnDel ;
    /**
     * Keeps its default values when adding. When editing, GetIntent overwrites it from the intent
     * bytes.
     */
    LightApi.ALARM_ENTRY mAlarmEntry = new LightApi.ALARM_ENTRY() ;
    /**
     * 1 after save, 2 after delete. These are the codes AlarmActivity.onActivityResult checks.
     */
    int mResultCode ;
    /**
     * 构建启动本页面的Intent
     */
    public static Intent BuildIntent(Context context, String Uid, boolean IsAdd, LightApi.ALARM_ENTRY AlarmEntry)
    {
        Intent intent = new Intent(context,AlarmEditActivity.class) ;
        intent.putExtra("Uid",Uid) ;
        intent.putExtra("IsAdd",IsAdd) ;
        // An add passes a null entry, so no bytes are put and GetIntent keeps the default entry.
        if(AlarmEntry != null) intent.putExtra("AlarmEntry",AlarmEntry.toBytes()) ;
        return intent ;
    }
    private void GetIntent()
    {
        mUid = getIntent().getStringExtra("Uid");
        // A missing extra counts as editing.
        mIsAdd = getIntent().getBooleanExtra("IsAdd",false) ;
        byte[] AlarmEntryData = getIntent().getByteArrayExtra("AlarmEntry") ;
        if(AlarmEntryData != null) mAlarmEntry.fromBytes(AlarmEntryData,0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit);
        // GetIntent must run before ViewInit, which reads mIsAdd to hide or label the delete
        // button.
        GetIntent();
        ViewInit() ;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // SetView runs after ViewInit has attached the listeners, so setting the controls also
        // feeds their change listeners.
        SetView() ;
    }

    void SetView()
    {
        //设置定时器的时和分
        // Setting the hour fires onTimeChanged with the picker's old minute, so the entry's minute is read first.
        int min = mAlarmEntry.Min;
        mTimerPicker.setCurrentHour((int)mAlarmEntry.Hour);
        mTimerPicker.setCurrentMinute(min);
        //设置重复
        switch (mAlarmEntry.CfgRepeatType)
        {
            case 0:mTvRepeat.setText(" 只执行一次");break ;
            case 1:mTvRepeat.setText(mAlarmEntry.GetWeekString());break ;
        }
        if(1 == mAlarmEntry.OnOffToggle)
        {
            mTvAction.setText("打开") ;
            // setChecked fires the toggle listener only when the state changes. That listener
            // writes the same value and calls SetView again, where setChecked now matches, so the
            // calls stop there.
            mTbOnOff.setChecked(true);
        }
        else
        {
            mTvAction.setText("关闭") ;
            mTbOnOff.setChecked(false);
        }
    }

    void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish() ;
            }
        });
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Read straight from the picker and narrowed to byte. Values of 0..23 and 0..59
                // fit without loss.
                mAlarmEntry.Hour = (byte)mTimerPicker.getCurrentHour().intValue();
                mAlarmEntry.Min = (byte)mTimerPicker.getCurrentMinute().intValue();
                // Saving always enables the entry, even one that was disabled in the list.
                mAlarmEntry.CfgEnable = true ;

                Intent intent = new Intent() ;
                intent.putExtra("AlarmEntry", mAlarmEntry.toBytes()) ;
                mResultCode = 1 ;
                setResult(mResultCode,intent);
                finish() ;
            }
        });
        mTimerPicker = (TimePicker)findViewById(R.id.Time) ;
        mTimerPicker.setIs24HourView(true);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                mAlarmEntry.Hour = (byte)h ;
                mAlarmEntry.Min = (byte)m ;
                // Seconds are reset to zero on any time change.
                mAlarmEntry.Sec = 0 ;
            }
        });
        mLayoutConfig = findViewById(R.id.LayoutConfig) ;
        mLayoutConfig.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                boolean[] checked = new boolean[7];

                for (int i = 0; i < 7; i++)
                {
                    // Bit i of WeekMask maps to day i. For example, a mask of 5 (binary 101)
                    // checks days 0 and 2.
                    checked[i] = (mAlarmEntry.WeekMask & (1 << i)) != 0;
                }
                SelectWeekDialog dig = new SelectWeekDialog(AlarmEditActivity.this,checked,new SelectWeekDialog.OnWeekSelectListener() {
                    @Override
                    public void onCheck(SelectWeekDialog mySelectWeekDialog,boolean[] checked) {
                        // The mask is rebuilt from scratch. For example, days 1 and 3 checked give
                        // 2 | 8 = 10.
                        mAlarmEntry.WeekMask = 0 ;
                        for(int x = 0 ; x < checked.length ; x++)
                        {
                            if(checked[x])
                            {
                                mAlarmEntry.WeekMask = (byte)(mAlarmEntry.WeekMask | (1 << x)) ;
                            }
                        }
                        // An empty mask turns the entry into a one-time run, and any checked day
                        // makes it repeat weekly.
                        if(mAlarmEntry.WeekMask == 0) mAlarmEntry.CfgRepeatType = 0 ;//只执行1次
                        else                          mAlarmEntry.CfgRepeatType = 1 ;//按周重复

                        SetView() ;

                        // Cancelling dismisses the dialog, which runs the dismiss listener below
                        // to undo the dimming.
                        mySelectWeekDialog.cancel();
                    }
                });
                dig.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Restores full window alpha and removes the dim flag that was set when
                        // the dialog opened.
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                dig.show();
                // Dims this window to 0.3 alpha while the week dialog is showing.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.3f;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        mTvRepeat = (TextView)findViewById(R.id.TvRepeat) ;
        mTvAction = (TextView)findViewById(R.id.TvAction) ;
        mTbOnOff = (ToggleButton)findViewById(R.id.TbOnOff) ;
        mTbOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked means 1 (on), unchecked means 0 (off). SetView then updates the action
                // text to match.
                if(b) mAlarmEntry.OnOffToggle = 1 ;
                else  mAlarmEntry.OnOffToggle = 0 ;
                SetView();
            }
        });
        mBtnDel = (Button)findViewById(R.id.BtnDel) ;
        // A new entry has nothing to delete, so the button is hidden.
        if(mIsAdd) mBtnDel.setVisibility(View.GONE);
        else mBtnDel.setText("删除本定时器");
        mBtnDel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog dlg =  new AlertDialog.Builder(AlarmEditActivity.this).setTitle("提示").setMessage("您真的要删除该定时器吗?")
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return ;
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        mResultCode = 2 ;
                                        // No intent is returned. The caller removes the entry at
                                        // its own mCurEntryIndex.
                                        setResult(mResultCode);
                                        finish() ;
                                    }}).create();
                dlg.show() ;
            }
        });

    }
}
