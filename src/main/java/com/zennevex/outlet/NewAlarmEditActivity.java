/*
 * Edits one outlet switch alarm entry (time, repeat days and on/off action) and hands it back to
 * the calling activity as a result. BuildIntent packs the uid, switch number, add flag and the
 * entry's bytes, and GetIntent unpacks them in onCreate before ViewInit wires the widgets. Every
 * listener writes straight into mSwAlarmEntry, and SetView redraws the screen from that entry in
 * onResume and after each change. Save returns result code 1 with the entry's bytes, the delete
 * confirmation returns 2 with no data, and Back finishes without setting any result.
 */
package com.zennevex.outlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.daltenix.Outlet.OutletApi;

public class NewAlarmEditActivity extends Activity
{
    /**
     * The entry is serialized with toBytes and left out when null, so the edit screen then keeps
     * its default-constructed entry.
     */
    public static Intent BuildIntent(Context ctx, String uid, int swNo, boolean isAdd,  OutletApi.Sw_Alarm_Entry swAlarmEntry)
    {
        Intent dataIntent = new Intent(ctx,NewAlarmEditActivity.class);
        dataIntent.putExtra("Uid",uid);
        dataIntent.putExtra("SwNo",swNo);
        dataIntent.putExtra("IsAdd",isAdd);
        if(swAlarmEntry!=null)
            dataIntent.putExtra("SwAlarmEntry",swAlarmEntry.toBytes());
        return dataIntent;
    }
    /**
     * SwNo falls back to -1 and IsAdd to false when the extras are missing; fromBytes overwrites
     * the existing mSwAlarmEntry instead of replacing it.
     */
    private void GetIntent()
    {
        mUid = getIntent().getStringExtra("Uid");
        mSwNo = getIntent().getIntExtra("SwNo",-1);
        mIsAdd = getIntent().getBooleanExtra("IsAdd",false);
        byte[] swDatas = getIntent().getByteArrayExtra("SwAlarmEntry");
        if(swDatas!=null)
            mSwAlarmEntry.fromBytes(swDatas);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit_ifish);
        // GetIntent has to run before ViewInit, because ViewInit reads mIsAdd to decide whether
        // the delete button is shown.
        GetIntent();

        ViewInit();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // The widgets are filled here rather than in onCreate, so they show the entry's values
        // after creation and again whenever the activity resumes.
        SetView();
    }

    void SetView()
    {
        // Setting the hour fires onTimeChanged with the picker's old minute, so the entry's minute is read first.
        int min = mSwAlarmEntry.Min;
        mTimerPicker.setCurrentHour((int)mSwAlarmEntry.Hour);
        mTimerPicker.setCurrentMinute(min);
        // Type 0 shows the run-once label and type 1 lists the chosen days; any other value leaves
        // the repeat text unchanged.
        switch(mSwAlarmEntry.CfgRepeatType)
        {
            case 0:
                mTvRepeat.setText(" 只执行一次");
                break;
            case 1:
            {
                String repeat = " ";
                // Bit i of WeekMask is day i, counting from Sunday at 0x1 to Saturday at 0x40, and
                // labels are added in that order. For example, mask 0x22 lists Monday and then
                // Friday.
                if((mSwAlarmEntry.WeekMask& 0x1)!=0)
                    repeat=" "+"周日 ";
                if((mSwAlarmEntry.WeekMask& 0x2)!=0)
                    repeat+="周一 ";
                if((mSwAlarmEntry.WeekMask& 0x4)!=0)
                    repeat+="周二 ";
                if((mSwAlarmEntry.WeekMask& 0x8)!=0)
                    repeat+="周三 ";
                if((mSwAlarmEntry.WeekMask& 0x10)!=0)
                    repeat+="周四 ";
                if((mSwAlarmEntry.WeekMask& 0x20)!=0)
                    repeat+="周五 ";
                if((mSwAlarmEntry.WeekMask& 0x40)!=0)
                    repeat+="周六 ";
                mTvRepeat.setText(repeat);
            }
                break;
        }
        // If setChecked changes the state, it fires the toggle listener, which calls SetView
        // again. That second call finds the same CfgOnOff value, so the recursion stops after one
        // level.
        if(mSwAlarmEntry.CfgOnOff)
        {
            mTvAction.setText("打开");
            mTbOnOff.setChecked(true);
        }
        else
        {
            mTvAction.setText("关闭");
            mTbOnOff.setChecked(false);
        }
    }
    void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker is read again here instead of relying only on the change listener.
                // Hours 0–23 and minutes 0–59 fit in the low byte kept by the &0xff mask.
                mSwAlarmEntry.Hour = (byte)(mTimerPicker.getCurrentHour()&0xff);
                mSwAlarmEntry.Min = (byte)(mTimerPicker.getCurrentMinute()&0xff);
                // Every save marks the entry enabled, whatever its previous state was.
                mSwAlarmEntry.CfgEnable = true;
                Intent retIntent = new Intent();
                retIntent.putExtra("SwAlarmEntry",mSwAlarmEntry.toBytes());
                // Code 1 means saved; the delete path uses 2.
                mResultCode = 1;
                setResult(mResultCode,retIntent);
                finish();
            }
        });
        mTimerPicker = (TimePicker)findViewById(R.id.Time);
        mTimerPicker.setIs24HourView(true);
        // setHour and setMinute exist only from API 23 onwards. Because the time listener is
        // attached after these calls, they leave the entry untouched, and SetView in onResume
        // later replaces them with the entry's own time.
        if(Build.VERSION.SDK_INT >= 23)
        {
            mTimerPicker.setHour(2);
            mTimerPicker.setMinute(2);
        }

        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view,int hourOfDay,int minute)
            {
                    // Each picker change is copied into the entry and the seconds are reset to
                    // zero.
                    mSwAlarmEntry.Hour = (byte) hourOfDay;
                    mSwAlarmEntry.Min = (byte) minute;
                mSwAlarmEntry.Sec = 0;
            }
        });
        mLayoutConfig = findViewById(R.id.LayoutConfig);
        mLayoutConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // WeekMask is unpacked so that index i is bit i. For example, 0x41 checks indices
                // 0 and 6.
                boolean[] selectW = new boolean[7];
                for(int i = 0 ; i < 7 ; i++)
                {
                    selectW[i] = (((1<<i) & mSwAlarmEntry.WeekMask)!=0);
                }
                SelectWeekDialog weekDialog = new SelectWeekDialog(NewAlarmEditActivity.this, selectW, new SelectWeekDialog.OnWeekSelectListener() {
                    @Override
                    public void onCheck(SelectWeekDialog dialog, boolean[] checkWeek) {
                        // The mask is rebuilt from the dialog's answer. No days selected makes the
                        // alarm one-shot (type 0), and any day makes it weekly (type 1).
                        mSwAlarmEntry.WeekMask = 0;
                        for(int i = 0 ; i < checkWeek.length ; i++)
                        {
                            if(checkWeek[i])
                                mSwAlarmEntry.WeekMask |= (1<<i);
                        }
                        if(mSwAlarmEntry.WeekMask==0)
                            mSwAlarmEntry.CfgRepeatType = 0;
                        else
                            mSwAlarmEntry.CfgRepeatType = 1;
                        SetView();
                        dialog.cancel();;
                    }
                });
                // Restores full opacity and clears the dim flag set after show(). The cancel() in
                // onCheck also dismisses the dialog, so this runs on both paths.
                weekDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        WindowManager.LayoutParams lpa = getWindow().getAttributes();
                        lpa.alpha = 1.0f;
                        getWindow().setAttributes(lpa);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                weekDialog.show();
                //dim the window behind the dialog
                WindowManager.LayoutParams lpa = getWindow().getAttributes();
                // An alpha of 0.3 fades this activity's own window while the dialog is open.
                lpa.alpha = 0.3f;
                getWindow().setAttributes(lpa);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        mTvRepeat = (TextView)findViewById(R.id.TvRepeat);
        mTvAction = (TextView)findViewById(R.id.TvAction);
        mTbOnOff = (ToggleButton)findViewById(R.id.TbOnOff);
        mTbOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // The toggle updates the action and redraws, so the action label follows the
                // switch.
                mSwAlarmEntry.CfgOnOff = isChecked;
                SetView();
            }
        });
        mBtnDel = (Button)findViewById(R.id.BtnDel);
        // In add mode the delete button is hidden; otherwise it gets its label.
        if(mIsAdd)
            mBtnDel.setVisibility(View.GONE);
        else
            mBtnDel.setText("删除本定时器");
        mBtnDel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Cancel does nothing. Confirm sets result code 2 without a data intent and closes
                // the screen.
                Dialog dialog =
                        new AlertDialog.Builder(NewAlarmEditActivity.this)
                                .setTitle("提示").setMessage("您真的要删除该定时器吗?").
                                setNegativeButton("取消", new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).
                                setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                    public void  onClick(DialogInterface dialog, int whichButton)
                                    {
                                        mResultCode = 2;
                                        setResult(mResultCode);
                                        finish();
                                    }
                                }).create();
                dialog.show();
            }
        });
    }
    String mUid;
    int mSwNo;
    Button mBtnDel;
    View mLayoutConfig;
    TextView mTvRepeat,mTvAction;
    ToggleButton mTbOnOff;
    TimePicker mTimerPicker;
    boolean mIsAdd;
    /**
     * This is the single working copy that every listener edits and SetView renders; GetIntent
     * fills it in place.
     */
    OutletApi.Sw_Alarm_Entry  mSwAlarmEntry = new OutletApi.Sw_Alarm_Entry();
    /**
     * Stays 0 until Save sets 1 or delete sets 2.
     */
    int mResultCode = 0;
}
