/*
 * Shows, edits and saves the timer entries of one numbered switch on one tank device. onCreate
 * asks the device for that switch's timer table through GetParamHttp, and the reply is posted to
 * mHandler, which fills mSwAlarmEntryList and the list view. Adding or editing an entry goes
 * through AlarmEditActivity, which hands the entry back as bytes in onActivityResult. Long-press
 * deletes, and the row toggle switches CfgEnable; every change sets the dirty flag mIsModify.
 * saveTimesData sends the whole list back in one SetParamHttp call, and its reply also returns
 * through mHandler.
 */
package com.zennevex.ifishtank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserInfo;
import com.daltenix.IFishTank.IFishTankApi;
import com.daltenix.IFishTank.IFishTankDevice;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends Activity implements View.OnClickListener{
    /**
     * Device id and switch number, read from the launch intent by GetIntent before any request is
     * built.
     */
    String mUid;
    int mSwNo;

    View mTips;
    TextView mTvSwName;

    ListViewAdapter mListViewAdapter;
    ListView mListView;
    /**
     * Position of the entry opened in AlarmEditActivity, or -1 when the editor was opened to add a
     * new entry; onActivityResult uses it to choose between appending and overwriting.
     */
    int mCurrentSwAlarmEntryIndex = -1;
    /**
     * Dirty flag for unsaved timer changes. It is static, so every instance shares it, and
     * onCreate resets it to false for each new screen.
     */
    private static boolean mIsModify = false;
    private int ts = 0;

    /**
     * Working copy of the switch's timer entries; the adapter reads it directly, so every change
     * must be followed by notifyDataSetChanged.
     */
    List<IFishTankApi.Sw_Alarm_Entry> mSwAlarmEntryList = new ArrayList<>();

    /**
     * Packs the extras that GetIntent reads back under the same keys "Uid" and "SwNo".
     */
    public static Intent BuildIntent(Context activity, String Uid,int SwNo){
        Intent intent = new Intent(activity, AlarmActivity.class);
        intent.putExtra("Uid", Uid);
        intent.putExtra("SwNo", SwNo);
        return intent;
    }
    private void GetIntent(){
        mUid = getIntent().getStringExtra("Uid");
        // If no switch number was passed, -1 is used; the switch in onCreate then matches no case,
        // so no alarm flag is set in the request.
        mSwNo = getIntent().getIntExtra("SwNo",-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        GetIntent();
        ViewInit();

        // Cleared here because the flag is static and could still hold a value left by an earlier
        // instance.
        mIsModify = false;
        ts = 0;

        IFishTankApi.MsgGetParamCmd Cmd = new IFishTankApi.MsgGetParamCmd();



        // Requests only the alarm table of this switch: switch 0 sets SwAlarm0, switch 7 sets
        // SwAlarm7, and any other number leaves every flag false.
        switch (mSwNo) {
            case 0:
                Cmd.SwAlarm0 = true;
                break;
            case 1:
                Cmd.SwAlarm1 = true;
                break;
            case 2:
                Cmd.SwAlarm2 = true;
                break;
            case 3:
                Cmd.SwAlarm3 = true;
                break;
            case 4:
                Cmd.SwAlarm4 = true;
                break;
            case 5:
                Cmd.SwAlarm5 = true;
                break;
            case 6:
                Cmd.SwAlarm6 = true;
                break;
            case 7:
                Cmd.SwAlarm7 = true;
                break;
        }

        // The reply is not handled here; it is wrapped in a what=0 Message so that the list and
        // views are changed inside mHandler.
        IFishTankApi.getInstance().GetParamHttp(mUid, Cmd, new IFishTankApi.GetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result, IFishTankApi.MsgGetParamRsp MsgParam) {
                Message message = new Message();
                message.what = 0;
                message.arg1 = Result;
                message.obj = MsgParam;
                mHandler.sendMessage(message);
            }
        });
        mTvSwName.setText(IFishTankDevice.GetSwTitle(mUid, mSwNo));
        UserInfo.getInstance().GetIFishTankDev(mUid);

        // Created after the request is sent, but sendMessage only queues the reply, so mHandler
        // cannot run until onCreate has returned and the adapter exists.
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    void ViewInit(){
        findViewById(R.id.Back).setOnClickListener(this);
        findViewById(R.id.Add).setOnClickListener(this);

        mTvSwName = (TextView)findViewById(R.id.TvSwName);
        mTips = findViewById(R.id.LayoutTips);

        mListView = (ListView)findViewById(R.id.ListView);
        // Tapping a row opens the editor on a copy of that entry and remembers its position for
        // onActivityResult.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentSwAlarmEntryIndex = position;
                IFishTankApi.Sw_Alarm_Entry SwAlarmEntry = mSwAlarmEntryList.get(position);
                Intent intent = AlarmEditActivity.BuildIntent(AlarmActivity.this,mUid,mSwNo,false,SwAlarmEntry);
                startActivityForResult(intent,0);
            }
        });

        // Long-press asks for confirmation, then removes the entry from the local list only;
        // nothing reaches the device until a save.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog dialog = new AlertDialog.Builder(AlarmActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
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
                                mSwAlarmEntryList.remove(position);
                                mListViewAdapter.notifyDataSetChanged();
                                // Shows the empty-list hint once the last entry is removed.
                                if(mSwAlarmEntryList.size() == 0){
                                    mTips.setVisibility(View.VISIBLE);
                                }
                                mIsModify = true;
                            }
                        })
                        .create();
                dialog.show();
                // Returning true consumes the long-press so the item click listener does not also
                // open the editor.
                return true;
            }
        });

        findViewById(R.id.Add1).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            // The Add view works as a save button: it sends the list only when something changed,
            // and otherwise shows the success toast without contacting the device.
            case R.id.Add:
                if(mIsModify) {
                    saveTimesData(false);
                }else{
                    ToastUtils.showToast(AlarmActivity.this, "保存成功。");
                }
                break;
            case R.id.Add1:
                // The list holds at most 16 entries, so the editor for a new entry opens only
                // below that count.
                if (mSwAlarmEntryList.size() < 16) {
                    mCurrentSwAlarmEntryIndex = -1;
                    intent = AlarmEditActivity.BuildIntent(this, mUid, mSwNo, true, null);
                    startActivityForResult(intent, 0);
                }else{
                    ToastUtils.showToast(AlarmActivity.this, "抱歉,最多只能添加16组定时动作。");
                }
                break;
            // With unsaved changes the back button first offers to save; onKeyDown applies the
            // same rule to the hardware back key.
            case R.id.Back:
                if(mIsModify) {
                    DataTipsDialog();
                }else{
                    onBackPressed();
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // resultCode 1 returns the edited entry serialized under "SwAlarmEntry", and 2 means the
        // opened entry was deleted in the editor. Index -1 turns the bytes into a new entry
        // appended at the end; any other index overwrites that entry in place through fromBytes.
        if(requestCode == 0){
            if(1 == resultCode){
                byte[] bytes = data.getByteArrayExtra("SwAlarmEntry");
                if(-1 == mCurrentSwAlarmEntryIndex) {
                    IFishTankApi.Sw_Alarm_Entry SwAlarmEntry= new IFishTankApi.Sw_Alarm_Entry();
                    SwAlarmEntry.fromBytes(bytes);
                    mSwAlarmEntryList.add(SwAlarmEntry);
                }else{
                    mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex).fromBytes(bytes);
                }
            }else if(2 == resultCode){
                mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex);
            }
            // Runs for every result, including cancel, so the hint and the list always match the
            // current size.
            if(mSwAlarmEntryList.size() == 0){
                mTips.setVisibility(View.VISIBLE);
            }else
                mTips.setVisibility(View.GONE);
            mListViewAdapter.notifyDataSetChanged();
            // RESULT_CANCELED is 0, so results 1 and 2, and any other non-zero code, mark the list
            // as modified.
            if(resultCode != RESULT_CANCELED){
                mIsModify = true;
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity stays open while the save-or-discard
        // dialog is shown.
        if(keyCode == KeyEvent.KEYCODE_BACK && mIsModify){
            DataTipsDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 是否有修改定时器数据
     */
    private void DataTipsDialog(){
        // "Don't save" finishes at once and drops the local changes. "Save" calls
        // saveTimesData(true), which closes the screen only when the device reports success; on
        // failure the screen stays open with the failure toast.
        new AlertDialog.Builder(AlarmActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                .setTitle("提示")
                .setMessage("您有修改定时器数据未保存")
                .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveTimesData(true);
                    }
                })
                .create().show();
    }

    /**
     * 保存定时器数据
     */
    private void saveTimesData(final boolean isPop){
        Log.d("TAG", "保存定时器 Uid=" + mUid + " Sw=" + mSwNo);
        // Builds a set-parameter command with a single SwAlarm for this switch, whose entry array
        // refers to the list's own entry objects. The command also carries alarmList, a parallel
        // list of eight integers per entry: flag, Year, Month, Day, WeekMask, Hour, Min and Sec.
        IFishTankApi.MsgSetParamCmd MsgParam = new IFishTankApi.MsgSetParamCmd();
        MsgParam.SwAlarms = new IFishTankApi.SwAlarm[1];
        MsgParam.SwAlarms[0] = new IFishTankApi.SwAlarm();
        MsgParam.SwAlarms[0].SwNo = (byte) mSwNo;
        MsgParam.SwAlarms[0].SwAlarmEntryArray = new IFishTankApi.Sw_Alarm_Entry[mSwAlarmEntryList.size()];
        List<List<Integer>> lvlist = new ArrayList<List<Integer>>();
        MsgParam.alarmList = new ArrayList<>();
        lvlist.clear();
        for (int index = 0; index < mSwAlarmEntryList.size(); index++) {
            List<Integer> tablist = new ArrayList<Integer>();
            tablist.clear();
            MsgParam.SwAlarms[0].SwAlarmEntryArray[index] = mSwAlarmEntryList.get(index);
            // Repeat types 1 to 4 are multiplied by 16 into the upper bits of the flag value, so 1
            // becomes 16 and 4 becomes 64; type 0, and any other value, is kept as it is.
            int value = mSwAlarmEntryList.get(index).CfgRepeatType;
            if (value == 1) value = 16;
            else if (value == 2) value = 32;
            else if (value == 3) value = 48;
            else if (value == 4) value = 64;

            // Enabled adds 128 and on adds 1. For example, repeat type 1, enabled and on gives 16
            // + 129 = 145, while type 0, disabled and off gives 0.
            if (mSwAlarmEntryList.get(index).CfgEnable) {
                if (mSwAlarmEntryList.get(index).CfgOnOff) {
                    value += 129;
                    tablist.add(value);
                } else {
                    value += 128;
                    tablist.add(value);
                }
            } else {
                if (mSwAlarmEntryList.get(index).CfgOnOff) {
                    value += 1;
                    tablist.add(value);
                } else {
                    tablist.add(value);
                }
            }

            // The date and time fields follow the flag value in a fixed order, each widened to
            // int.
            tablist.add((int) mSwAlarmEntryList.get(index).Year);
            tablist.add((int) mSwAlarmEntryList.get(index).Month);
            tablist.add((int) mSwAlarmEntryList.get(index).Day);
            tablist.add((int) mSwAlarmEntryList.get(index).WeekMask);
            tablist.add((int) mSwAlarmEntryList.get(index).Hour);
            tablist.add((int) mSwAlarmEntryList.get(index).Min);
            tablist.add((int) mSwAlarmEntryList.get(index).Sec);
            lvlist.add(tablist);
        }
        MsgParam.alarmList.addAll(lvlist);
        // When saving on the way out (isPop) and the result is 0, the activity finishes straight
        // away and posts no message, so no toast is shown. Every other outcome is sent to mHandler
        // as what=1.
        IFishTankApi.getInstance().SetParamHttp(mUid, MsgParam, new IFishTankApi.SetParamRsp() {

            @Override
            public void OnResult(String Uid, int Result) {
                if (Result == 0 && isPop){
                    finish();
                    return;
                }
                Message message = new Message();
                message.what = 1;
                message.arg1 = Result;
                mHandler.sendMessage(message);
            }
        });
    }



    /**
     * Created with no explicit Looper, so it is bound to the thread that constructs the activity,
     * and both HTTP callbacks reach the views only through it. what=0 carries the load reply and
     * what=1 the save result, with arg1 holding the result code (0 means success).
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            IFishTankApi.MsgGetParamRsp MsgParam;
            switch (msg.what){
                case 0:
                    if(msg.arg1 == 0) {
                        MsgParam = (IFishTankApi.MsgGetParamRsp) msg.obj;

                        // The list is replaced only when the reply holds alarm data. Only arrays
                        // whose SwNo equals this switch are copied, and null slots are skipped.
                        if (MsgParam.SwAlarms != null) {
                            mSwAlarmEntryList.clear();

                            for (int i = 0; i < MsgParam.SwAlarms.length; i++) {
                                if (MsgParam.SwAlarms[i] != null && mSwNo == MsgParam.SwAlarms[i].SwNo) {
                                    for (int j = 0; j < MsgParam.SwAlarms[i].SwAlarmEntryArray.length; j++)
                                        mSwAlarmEntryList.add(MsgParam.SwAlarms[i].SwAlarmEntryArray[j]);
                                }
                            }
                            mListViewAdapter.notifyDataSetChanged();
                        }
                        // Runs after every successful load, even when SwAlarms is null, so the
                        // hint matches whatever the list now holds.
                        if(mSwAlarmEntryList.size() == 0){
                            mTips.setVisibility(View.VISIBLE);
                        }else
                            mTips.setVisibility(View.GONE);
                    }else{
                        // Loading failed, so the screen is closed rather than showing an empty
                        // list that could be saved over the device's timers.
                        Log.d("TAG","FtGetParam Result="+msg.arg1);
                        ToastUtils.showToast(AlarmActivity.this,"加载失败!");
                        finish();
                    }
                    break;

                case 1: //设置定时器回调
                    // Only a successful save clears the dirty flag, so after a failure the back
                    // button still asks to save.
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(AlarmActivity.this, "保存成功!");
                        mIsModify = false;
                    }else{
                        ToastUtils.showToast(AlarmActivity.this, "保存失败!");
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * Binds each row straight to mSwAlarmEntryList, using the position as the item id.
     */
    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;

        public ListViewAdapter() {
        }
        @Override
        public int getCount() {
            return mSwAlarmEntryList.size();
        }
        @Override
        public Object getItem(int position) {
            return mSwAlarmEntryList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound on every call, and the row is tagged with its current
            // entry.
            final IFishTankApi.Sw_Alarm_Entry SwAlarmEntry = mSwAlarmEntryList.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lvi_alarm_ifish, null);
            }

            convertView.setTag(SwAlarmEntry);
            final ImageView ImgAlarm = (ImageView)convertView.findViewById(R.id.ImgAlarm);
            TextView tvTime = (TextView)convertView.findViewById(R.id.TvTime);
            TextView tvOnOff = (TextView)convertView.findViewById(R.id.TvOnOff);
            TextView tvWeek = (TextView)convertView.findViewById(R.id.TvWeek);

            ToggleButton tbEnable = (ToggleButton)convertView.findViewById(R.id.TbEnable);
            // The toggle keeps a reference to its row so the listener can dim or undim the whole
            // row.
            tbEnable.setTag(convertView);
            // The listener captures this call's entry, and because it is set again on every bind,
            // a recycled row always edits the entry it currently shows.
            tbEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked further down fires this listener while the row is being bound.
                    // Acting only on a press keeps that from changing CfgEnable or marking the
                    // list as modified.
                    if(!buttonView.isPressed()) return;
                    View v = (View)buttonView.getTag();
                    if(isChecked){
                        v.setAlpha(1.0f);
                        ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
                        SwAlarmEntry.CfgEnable = true;
                    }else{
                        v.setAlpha(0.6f);
                        ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
                        SwAlarmEntry.CfgEnable = false;
                    }
                    mIsModify = true;
                }
            });
            // Shows the time as zero-padded hours and minutes, for example 7 and 5 become "07:05";
            // seconds are not shown.
            tvTime.setText(String.format("%02d:%02d", SwAlarmEntry.Hour, SwAlarmEntry.Min));
            switch (SwAlarmEntry.CfgRepeatType){
                case 0:
                    tvWeek.setText("只执行一次");
                    break;
                case 1:{
                    String text = " ";
                    // For weekly repeats each WeekMask bit adds a day name, starting with 0x01 for
                    // Sunday and ending with 0x40 for Saturday; for example, 0x41 lists Sunday and
                    // Saturday.
                    if((SwAlarmEntry.WeekMask&0x01) != 0)
                        text = text + "周日 ";
                    if((SwAlarmEntry.WeekMask&0x02) != 0)
                        text = text + "周一 ";
                    if((SwAlarmEntry.WeekMask&0x04) != 0)
                        text = text + "周二 ";
                    if((SwAlarmEntry.WeekMask&0x08) != 0)
                        text = text + "周三 ";
                    if((SwAlarmEntry.WeekMask&0x10) != 0)
                        text = text + "周四 ";
                    if((SwAlarmEntry.WeekMask&0x20) != 0)
                        text = text + "周五 ";
                    if((SwAlarmEntry.WeekMask&0x40) !=0)
                        text = text + "周六 ";

                    tvWeek.setText(text);
                }   break;
                case 2:
                    tvWeek.setText("每天:");
                    break;
                case 3:
                    tvWeek.setText("每月:");
                    break;
                case 4:
                    tvWeek.setText("每年:");
                    break;
            }
            if(SwAlarmEntry.CfgOnOff){
                tvOnOff.setText("开启");
            }else{
                tvOnOff.setText("关闭");
            }
            // Disabled entries are drawn at 0.6 alpha with the second clock icon, which matches
            // what the toggle listener sets when the user switches them.
            if(SwAlarmEntry.CfgEnable){
                tbEnable.setChecked(true);
                convertView.setAlpha(1.0f);
                ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
            }else {
                tbEnable.setChecked(false);
                convertView.setAlpha(0.6f);
                ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
            }
            return convertView;
        }
    }
}
