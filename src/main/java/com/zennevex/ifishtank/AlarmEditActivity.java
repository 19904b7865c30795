/*
 * Edits one alarm entry and returns it to the caller through the activity result. A caller builds
 * the launch intent with BuildIntent, which serializes the entry to bytes. GetIntent restores it
 * into mSwAlarmEntry, and every listener then changes that shared entry in place. SetView redraws
 * the time, repeat days and on/off state from the entry; it runs on resume and after each edit.
 * Save returns result code 1 with the re-serialized entry, delete returns code 2 with no data, and
 * Back finishes without setting a result.
 */
package com.zennevex.ifishtank;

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

import com.zennevex.ifishtank.weight.SelectWeekDialog;
import com.daltenix.IFishTank.IFishTankApi;

public class AlarmEditActivity extends Activity {
    String mUid;
    int mSwNo;
    boolean mIsAdd;
    IFishTankApi.Sw_Alarm_Entry mSwAlarmEntry = new IFishTankApi.Sw_Alarm_Entry();

    /**
     * The entry travels in its toBytes form. When swAlarmEntry is null no extra is added, and the
     * activity keeps the default-constructed entry it was created with.
     */
    public static Intent BuildIntent(Context context, String uid, int swNo, boolean add, IFishTankApi.Sw_Alarm_Entry swAlarmEntry){
        Intent intent = new Intent(context, AlarmEditActivity.class);
        intent.putExtra("Uid",uid);
        intent.putExtra("SwNo", swNo);
        intent.putExtra("IsAdd", add);
        if(swAlarmEntry != null){
            intent.putExtra("SwAlarmEntry",swAlarmEntry.toBytes());
        }
        return intent;
    }
    /**
     * Missing extras fall back to SwNo -1 and IsAdd false. fromBytes fills the existing
     * mSwAlarmEntry rather than replacing it, so the field is never null.
     */
    private void GetIntent(){
        mUid = getIntent().getStringExtra("Uid");
        mSwNo = getIntent().getIntExtra("SwNo",-1);
        mIsAdd = getIntent().getBooleanExtra("IsAdd",false);
        byte[] data = getIntent().getByteArrayExtra("SwAlarmEntry");
        if(data != null){
            mSwAlarmEntry.fromBytes(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit_ifish);
        // GetIntent must run before ViewInit, because ViewInit reads mIsAdd to decide whether the
        // delete button is shown.
        GetIntent();
        ViewInit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are filled here rather than in onCreate, so the screen is redrawn from the
        // entry each time the activity returns to the foreground.
        SetView();
    }

    void SetView() {

        // Setting the picker fires the time-changed listener, which writes Hour and Min back and
        // also resets Sec to 0. Setting the hour writes the picker's old minute, so the entry's
        // minute is read first.
        int min = mSwAlarmEntry.Min;
        mTimerPicker.setCurrentHour((int) mSwAlarmEntry.Hour);
        mTimerPicker.setCurrentMinute(min);

        String str = "";
        // A repeat type other than 0 or 1 leaves the repeat label as it was.
        switch (mSwAlarmEntry.CfgRepeatType) {
            case 0: //EXECUTE_ONCE ;// 只执行一次
                str = " 只执行一次";
                mTvRepeat.setText(str);
                break;

            case 1: //EVERY_WEEK_SELECT; //每星期某天执行
                // Bit 0 of WeekMask is Sunday through bit 6, which is Saturday, matching the
                // dialog's mask index; for example, WeekMask 0x22 lists Monday then Friday.
                str = " ";
                if((mSwAlarmEntry.WeekMask & 0x01) != 0){
                    str += "周日 ";
                }
                if((mSwAlarmEntry.WeekMask & 0x02) != 0){
                    str += "周一 ";
                }
                if((mSwAlarmEntry.WeekMask & 0x04) != 0){
                    str += "周二 ";
                }
                if((mSwAlarmEntry.WeekMask & 0x08) != 0){
                    str += "周三 ";
                }
                if((mSwAlarmEntry.WeekMask & 0x10) != 0){
                    str += "周四 ";
                }
                if((mSwAlarmEntry.WeekMask & 0x20) != 0){
                    str += "周五 ";
                }
                if((mSwAlarmEntry.WeekMask & 0x40) != 0){
                    str += "周六 ";
                }
                mTvRepeat.setText(str);
                break;
        }


        // setChecked fires the toggle's listener, which calls SetView again, only when the checked
        // state actually changes. The nested call then sets the same state, so the recursion stops
        // there.
        if(mSwAlarmEntry.CfgOnOff){
            mTvAction.setText("打开");
            mTbOnOff.setChecked(true);
        }else{
            mTvAction.setText("关闭");
            mTbOnOff.setChecked(false);
        }
    }

    TextView mTvRepeat, mTvAction;
    ToggleButton mTbOnOff;
    View mLayoutConfig;
    Button mBtnDel;
    TimePicker mTimerPicker;
    /**
     * Holds the last result code set: 1 for save, 2 for delete, and 0 while neither has happened.
     */
    int mResultCode = 0;

    void ViewInit(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is read again here so the saved time matches what is shown even if no
                // change event arrived. Saving always marks the entry enabled.
                mSwAlarmEntry.Hour = (byte) mTimerPicker.getCurrentHour().intValue();
                mSwAlarmEntry.Min = (byte) mTimerPicker.getCurrentMinute().intValue();
                mSwAlarmEntry.CfgEnable = true;

                Intent intent = new Intent();
                intent.putExtra("SwAlarmEntry",mSwAlarmEntry.toBytes());
                mResultCode = 1; //更新或者添加
                setResult(mResultCode,intent);
                finish();
            }
        });

        mTimerPicker = (TimePicker) findViewById(R.id.Time);
        // 24-hour mode keeps getCurrentHour in the range 0 to 23, which fits the byte cast on
        // save.
        mTimerPicker.setIs24HourView(true);
        if(Build.VERSION.SDK_INT >= 23){
            // These placeholder values are set before the time-changed listener is attached, so
            // they never reach the entry; SetView replaces them on resume.
            mTimerPicker.setHour(2);
            mTimerPicker.setMinute(2);
        }

        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mSwAlarmEntry.Hour = (byte) hourOfDay;
                mSwAlarmEntry.Min = (byte) minute;
                // Seconds cannot be edited on this screen, so any time change resets them to 0.
                mSwAlarmEntry.Sec  = 0;

            }
        });

        mLayoutConfig = findViewById(R.id.LayoutConfig);
        mLayoutConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands WeekMask into one flag per day, with index i taken from bit i, to seed
                // the dialog's checkboxes.
                boolean mask[] = new boolean[7];

                for(int i = 0;i < 7;i++){
                    mask[i] = ((mSwAlarmEntry.WeekMask & (1 << i)) != 0);
                }

                //配置页面
                SelectWeekDialog dialog = new SelectWeekDialog(AlarmEditActivity.this, mask, new SelectWeekDialog.OnWeekSelectListener() {
                    @Override
                    public void onCheck(SelectWeekDialog dialog, boolean[] mask) {
                        // Rebuilds the mask from scratch; for example, flags at index 0 and 6 give
                        // 0x01 | 0x40 = 0x41. The highest bit used is 1 << 6 = 64, which fits in a
                        // byte.
                        mSwAlarmEntry.WeekMask = 0;
                        for(int i = 0;i < mask.length;i++){
                            if(mask[i] == true){
                                mSwAlarmEntry.WeekMask |= (byte) (1<<i);
                            }
                        }

                        // Clearing every day turns the entry into a one-shot alarm of type 0,
                        // while any selected day makes it weekly, type 1.
                        if(mSwAlarmEntry.WeekMask == 0){
                            mSwAlarmEntry.CfgRepeatType = 0; //单次
                        }else{
                            mSwAlarmEntry.CfgRepeatType = 1; //每星期
                        }

                        SetView();

                        // cancel dismisses the dialog, which runs the dismiss listener below and
                        // restores the window.
                        dialog.cancel();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;//0.0-1.0
                        getWindow().setAttributes(lp);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                dialog.show();
                // The activity window is dimmed to alpha 0.3 once the dialog is shown. The dismiss
                // listener sets alpha back to 1 and clears the dim flag, whichever way the dialog
                // closes.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.3f;//0.0-1.0
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        mTvRepeat = (TextView) findViewById(R.id.TvRepeat);
        mTvAction = (TextView) findViewById(R.id.TvAction);
        mTbOnOff = (ToggleButton) findViewById(R.id.TbOnOff);
        mTbOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // SetView is called so the action label follows the toggle.
                mSwAlarmEntry.CfgOnOff = isChecked;
                SetView();
            }
        });
        mBtnDel = (Button) findViewById(R.id.BtnDel);
        // A new entry has nothing to delete, so the button is hidden in add mode.
        if(mIsAdd){
            mBtnDel.setVisibility(View.GONE);
        }else{
            mBtnDel.setText("删除本定时器");
        }
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(AlarmEditActivity.this)
                        .setTitle("提示")
                        .setMessage("您真的要删除该定时器吗?")
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion returns result code 2 without an intent, so the
                                        // caller gets only the code and no entry bytes.
                                        mResultCode = 2; //删除
                                        setResult(mResultCode);
                                        finish();
                                    }
                                }).create().show();
            }
        });
    }
}
