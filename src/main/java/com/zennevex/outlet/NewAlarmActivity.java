/*
 * Loads one switch's alarm entries from an outlet device, lists them, lets the user add, edit,
 * delete and enable or disable them locally, then writes the whole list back. onCreate sends a
 * GetParam request whose result comes back through mHandler as message 0, which fills
 * mSwAlarmEntryList with the valid entries and refreshes ListViewAdapter. Add and edit open an
 * editor with request code 0, and onActivityResult applies its result at
 * mCurrentSwAlarmEntryIndex. Every local change sets mIsModify, which makes Back ask before
 * leaving. saveTimesData_o sends the list with SetParam and reports back through message 1 or
 * finishes the activity.
 */
package com.zennevex.outlet;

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

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserInfo;
import com.daltenix.IFishTank.IFishTankDevice;
import com.daltenix.Outlet.OutletApi;
import com.daltenix.Outlet.OutletDevice;

import java.util.ArrayList;
import java.util.List;

public class NewAlarmActivity extends Activity implements View.OnClickListener {
    /**
     * Switch index from the intent; 0 to 3 select a GetParam flag, and the default -1 selects
     * none.
     */
    int mSwNo;
    String mUid;
    View mTips;
    TextView mTvSwName;
    /**
     * -1 means the pending editor result is a new entry; otherwise it is the list position of the
     * entry being edited, which onActivityResult reads.
     */
    int mCurrentSwAlarmEntryIndex = -1;
    /**
     * Working copy of the entries: the adapter reads it directly and saveTimesData_o sends its
     * contents as the full alarm set.
     */
    List<OutletApi.Sw_Alarm_Entry> mSwAlarmEntryList = new ArrayList<>();
    /**
     * Being static, this unsaved-changes flag is shared by all instances of the activity; onCreate
     * resets it to false.
     */
    private static boolean mIsModify = false;
    ListView mListView;
    ListViewAdapter mListViewAdapter;
    private LoadingDialog mLoadingDialog;

    /**
     * The extra keys "Uid" and "SwNo" must match the ones GetIntent reads.
     */
    public static Intent BuildIntent(Context context, String uid, int swNo) {
        Intent intent = new Intent(context, NewAlarmActivity.class);
        intent.putExtra("Uid", uid);
        intent.putExtra("SwNo", swNo);
        return intent;
    }

    private void GetIntent() {
        mUid = getIntent().getStringExtra("Uid");
        mSwNo = getIntent().getIntExtra("SwNo", -1);
    }

    private int ts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // GetIntent must run before ViewInit, because ViewInit uses mUid and mSwNo to set the
        // switch title.
        GetIntent();
        ViewInit();
        // The loading dialog stays up until handler message 0 closes it, on success or failure.
        mLoadingDialog = new LoadingDialog(this, "加载中,请稍候..");
        mLoadingDialog.show();
        mIsModify = false;
        ts = 0;
        OutletApi.MsgGetParamCmd cmd = new OutletApi.MsgGetParamCmd();
        // Only the flag for this switch is set; any other mSwNo leaves every alarm flag false.
        switch (mSwNo) {
            case 0:
                cmd.SwAlarm0 = true;
                break;
            case 1:
                cmd.SwAlarm1 = true;
                break;
            case 2:
                cmd.SwAlarm2 = true;
                break;
            case 3:
                cmd.SwAlarm3 = true;
                break;
        }
        // The result is repackaged as message 0 (arg1 = result code, obj = response). sendMessage
        // queues it, so even an immediate callback is handled after onCreate has attached the
        // adapter.
        OutletApi.getInstance().GetParam(mUid, cmd,
                new OutletApi.GetParamRsp() {
                    @Override
                    public void OnResult(String uid, int result, OutletApi.MsgGetParamRsp obj) {
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = result;
                        message.obj = obj;
                        mHandler.sendMessage(message);
                    }
                }
        );
        UserInfo.getInstance().GetIFishTankDev(mUid);

        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

    }

    /**
     * Message 0 carries the load result and message 1 the save result; in both, arg1 == 0 means
     * success.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        OutletApi.MsgGetParamRsp rsp = (OutletApi.MsgGetParamRsp) msg.obj;
                        // A response without alarm data leaves the list as it was (empty at
                        // start), so the tips view is then shown.
                        if (rsp.swAlaram != null) {
                            mSwAlarmEntryList.clear();
                            for(int i=0; i<rsp.swAlaram.SwAlarmEntryArray.length; i++) {
                                // Only entries whose IsValid() is true are kept, so list positions
                                // can differ from device array positions: valid, invalid, valid
                                // gives a list of 2.
                                if(rsp.swAlaram.SwAlarmEntryArray[i].IsValid()) {
                                    mSwAlarmEntryList.add(rsp.swAlaram.SwAlarmEntryArray[i]);
                                }
                            }
                            mListViewAdapter.notifyDataSetChanged();
                        }
                        if (mSwAlarmEntryList.size() == 0) {
                            mTips.setVisibility(View.VISIBLE);
                        } else {
                            mTips.setVisibility(View.GONE);
                        }
                    } else {
                        Log.d("TAG", "FtGetParam Result=" + msg.arg1);
                        ToastUtils.showToast(NewAlarmActivity.this,"加载失败!");
                        // A failed load closes the activity instead of showing an empty, editable
                        // list.
                        finish();
                    }
                    break;
                case 1:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(NewAlarmActivity.this,"保存成功!");
                        // Clearing the flag after a successful save stops Back from prompting
                        // again.
                        mIsModify = false;
                    } else {
                        ToastUtils.showToast(NewAlarmActivity.this,"保存失败!");
                    }
                    break;
            }
            return false;
        }
    });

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

    void ViewInit() {

        findViewById(R.id.Back).setOnClickListener(this);
        findViewById(R.id.Add).setOnClickListener(this);

        mTvSwName = (TextView) findViewById(R.id.TvSwName);
        mTvSwName.setText(OutletDevice.GetSwTitle(mUid, mSwNo));

        mTips = findViewById(R.id.LayoutTips);
        mListView = (ListView) findViewById(R.id.ListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Remembered so onActivityResult knows which entry to overwrite or remove.
                mCurrentSwAlarmEntryIndex = index;
                OutletApi.Sw_Alarm_Entry swAlarmEntry = mSwAlarmEntryList.get(index);
                Intent intent = NewAlarmEditActivity.BuildIntent(NewAlarmActivity.this, mUid, mSwNo, false, swAlarmEntry);
                startActivityForResult(intent, 0);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long l) {
                // Deleting only changes the local list and marks it modified; nothing reaches the
                // device until a save.
                new AlertDialog.Builder(NewAlarmActivity.this,
                        R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                        .setTitle("提示").setMessage("您真的要删除该定时器吗?")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mSwAlarmEntryList.remove(index);
                                mListViewAdapter.notifyDataSetChanged();
                                // The tips view is only shown here, never hidden, because a
                                // removal cannot make the list non-empty.
                                if (mSwAlarmEntryList.size() == 0) {
                                    mTips.setVisibility(View.VISIBLE);
                                }
                                mIsModify = true;
                            }
                        }).create().show();
                return true;
            }
        });

        findViewById(R.id.Add1).setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Back:
                // With unsaved changes, Back asks whether to save; otherwise it leaves directly.
                if (mIsModify) {
                    DataTipsDialog();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.Add1:
                // At most 16 entries are allowed; the new entry is added only when the editor
                // returns result code 1.
                if (mSwAlarmEntryList.size() < 16) {
                    // -1 tells onActivityResult to append instead of overwrite.
                    mCurrentSwAlarmEntryIndex = -1;
                    Intent intent = com.zennevex.ifishtank.AlarmEditActivity.BuildIntent(this, mUid, mSwNo, true,null);
                    startActivityForResult(intent, 0);
                } else {
                    ToastUtils.showToast(this,"抱歉,最多只能添加16组定时动作。");
                }
                break;
            case R.id.Add:
                // With no changes the save button shows a toast without contacting the device;
                // with changes it saves and stays on this screen.
                if (mIsModify) {
                    saveTimesData_o(false);
                }else {
                    ToastUtils.showToast(this,"保存成功。");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 returns a serialized entry under "SwAlarmEntry", code 2 asks to delete the
        // edited entry, and any other code changes nothing.
        if (requestCode == 0) {
            if (1 == resultCode) {
                byte[] bytes = data.getByteArrayExtra("SwAlarmEntry");
                if (-1 == mCurrentSwAlarmEntryIndex) {
                    OutletApi.Sw_Alarm_Entry swAlarmEntry = new OutletApi.Sw_Alarm_Entry();
                    swAlarmEntry.fromBytes(bytes);
                    mSwAlarmEntryList.add(swAlarmEntry);
                } else {
                    OutletApi.Sw_Alarm_Entry swAlarmEntry = mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex);
                    // fromBytes overwrites the existing object in place, so its list position is
                    // kept.
                    swAlarmEntry.fromBytes(bytes);
                }
            } else if (2 == resultCode) {
                // Deletion uses the index remembered from the item click.
                mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex);
            } else {
                return;
            }
            // The tips view is shown for an empty list and hidden otherwise, since an add can make
            // the list non-empty again.
            if (mSwAlarmEntryList.size() == 0) {
                mTips.setVisibility(View.VISIBLE);
            } else {
                mTips.setVisibility(View.GONE);
            }
            mListViewAdapter.notifyDataSetChanged();
            mIsModify = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is intercepted only while there are unsaved changes; otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsModify) {
            DataTipsDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Discarding finishes without sending anything. Saving calls saveTimesData_o(true), which
     * finishes the activity only if the device reports success.
     */
    private void DataTipsDialog() {
        new AlertDialog.Builder(NewAlarmActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                .setTitle("提示").setMessage("您有修改定时器数据未保存")
                .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveTimesData_o(true);
            }
        }).create().show();
    }

    /**
     * Builds one SwAlarm whose array length equals the list size, so the device receives exactly
     * the current entries: 3 list items give an array of 3.
     */
    private void saveTimesData_o(final boolean isExit) {
        mLoadingDialog.show();
        Log.d("TAG", "保存定时器 Uid=" + mUid + " Sw=" + mSwNo);
        OutletApi.MsgSetParamCmd cmd = new OutletApi.MsgSetParamCmd();
        cmd.swAlaram = new OutletApi.SwAlarm();
        // The switch index is narrowed to a byte for the command.
        cmd.swAlaram.SwNo = (byte) mSwNo;
        cmd.swAlaram.SwAlarmEntryArray = new OutletApi.Sw_Alarm_Entry[mSwAlarmEntryList.size()];
        for (int i = 0; i < mSwAlarmEntryList.size(); i++) {
            cmd.swAlaram.SwAlarmEntryArray[i] = mSwAlarmEntryList.get(i);
            Log.d("--swList" + i, (int) mSwAlarmEntryList.get(i).Hour + ":" + (int) mSwAlarmEntryList.get(i).Min);
        }
        OutletApi.getInstance().SetParam(mUid, cmd, new OutletApi.SetParamRsp() {
            @Override
            public void OnResult(String uid, int result) {
                // On a successful save-and-exit the activity finishes directly and no message is
                // posted. Every other outcome posts message 1, whose handler closes the loading
                // dialog and shows a toast.
                if(result ==0 && isExit){
                    NewAlarmActivity.this.finish();
                }else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = result;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    // Bubble sort by time over entry pairs: the even entry is the sort key, the following odd entry moves with it.
    private void ascendingOrder() {
        OutletApi.Sw_Alarm_Entry tmpSwAlarmEntry = new OutletApi.Sw_Alarm_Entry();
        for (int i = 0; i < mSwAlarmEntryList.size() - 1; i++) {
            boolean isSorted = false;
            // j walks pair indices from the last pair down to i+1, comparing even entries by
            // Hour*100+Min. For example, 7:30 gives 730 and 6:45 gives 645, so the 7:30 pair moves
            // after the 6:45 pair.
            for (int j = mSwAlarmEntryList.size() / 2 - 1; j > i; j--) {
                if ((mSwAlarmEntryList.get(j * 2).Hour * 100 + mSwAlarmEntryList.get(j * 2).Min) <
                        (mSwAlarmEntryList.get((j - 1) * 2).Hour * 100 + mSwAlarmEntryList.get((j - 1) * 2).Min)) {
                    tmpSwAlarmEntry = mSwAlarmEntryList.get(j * 2);
                    mSwAlarmEntryList.set(j * 2, mSwAlarmEntryList.get((j - 1) * 2));
                    mSwAlarmEntryList.set((j - 1) * 2, tmpSwAlarmEntry);
                    tmpSwAlarmEntry = mSwAlarmEntryList.get(j * 2 + 1);
                    mSwAlarmEntryList.set(j * 2 + 1, mSwAlarmEntryList.get((j - 1) * 2 + 1));
                    mSwAlarmEntryList.set((j - 1) * 2 + 1, tmpSwAlarmEntry);
                    isSorted = true;
                }
            }
            // A pass with no swap means the pairs are already in order, so sorting stops early.
            if (!isSorted) {
                break;
            }
        }
    }

    /**
     * Reads mSwAlarmEntryList live; each change to the list is followed by notifyDataSetChanged so
     * rows are rebuilt.
     */
    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ListViewAdapter() {
            mInflater =
                    (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mSwAlarmEntryList.size();
        }

        @Override
        public Object getItem(int i) {
            return mSwAlarmEntryList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // Rows are recycled, so every view state set below is set on both branches to
            // overwrite what an earlier entry left behind.
            final OutletApi.Sw_Alarm_Entry SwAlarmEntry = mSwAlarmEntryList.get(i);
            if (view == null) {
                view = mInflater.inflate(R.layout.lvi_alarm_ifish, null);
            }
            view.setTag(SwAlarmEntry);
            final ImageView ImgAlarm = (ImageView) view.findViewById(R.id.ImgAlarm);
            TextView TvTime = (TextView) view.findViewById(R.id.TvTime);
            TextView TvOnOff = (TextView) view.findViewById(R.id.TvOnOff);
            TextView TvWeek = (TextView) view.findViewById(R.id.TvWeek);
            ToggleButton TbEnable = (ToggleButton) view.findViewById(R.id.TbEnable);
            // The toggle keeps its row view as a tag so its listener can dim or restore the whole
            // row.
            TbEnable.setTag(view);
            TbEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Binding calls setChecked below, which also fires this listener; the
                    // isPressed check lets only a user tap change CfgEnable and set mIsModify.
                    if (!compoundButton.isPressed()) {
                        return;
                    }
                    View labelView = (View) compoundButton.getTag();
                    if (b) {
                        labelView.setAlpha(1.0f);
                        ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
                        // Changes the entry object in the list itself, so the next save sends the
                        // new enable state.
                        SwAlarmEntry.CfgEnable = true;
                    } else {
                        labelView.setAlpha(0.6f);
                        ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
                        SwAlarmEntry.CfgEnable = false;
                    }
                    mIsModify = true;
                }
            });
            // Hour and Min are shown zero-padded; for example, 7 and 5 give 07:05.
            TvTime.setText(String.format("%02d:%02d", SwAlarmEntry.Hour, SwAlarmEntry.Min));
            // Repeat types 0 to 4 each get their own label text; other values set no text.
            switch (SwAlarmEntry.CfgRepeatType) {
                case 0:
                    TvWeek.setText("只执行一次");
                    break;
                case 1:
                    // Bits 0x01 through 0x40 of WeekMask each append one day label in bit order.
                    // For example, a mask of 0x41 gives the first and last labels, each followed
                    // by a space.
                    String strWeek = " ";
                    if ((SwAlarmEntry.WeekMask & 0x01) != 0) {
                        strWeek += "周日 ";
                    }
                    if ((SwAlarmEntry.WeekMask & 0x02) != 0) {
                        strWeek += "周一 ";
                    }
                    if ((SwAlarmEntry.WeekMask & 0x04) != 0) {
                        strWeek += "周二 ";
                    }
                    if ((SwAlarmEntry.WeekMask & 0x08) != 0) {
                        strWeek += "周三 ";
                    }
                    if ((SwAlarmEntry.WeekMask & 0x10) != 0) {
                        strWeek += "周四 ";
                    }
                    if ((SwAlarmEntry.WeekMask & 0x20) != 0) {
                        strWeek += "周五 ";
                    }
                    if ((SwAlarmEntry.WeekMask & 0x40) != 0) {
                        strWeek += "周六 ";
                    }
                    TvWeek.setText(strWeek);
                    break;
                case 2:
                    TvWeek.setText("每天:");
                    break;
                case 3:
                    TvWeek.setText("每月:");
                    break;
                case 4:
                    TvWeek.setText("每年:");
                    break;
            }
            // CfgOnOff chooses which of the two action labels is shown for the entry.
            if (SwAlarmEntry.CfgOnOff) {
                TvOnOff.setText("开启");
            } else {
                TvOnOff.setText("关闭");
            }
            // Enabled rows are fully opaque with the first clock icon; disabled rows use 0.6 alpha
            // and the second icon, the same as in the toggle listener.
            if (SwAlarmEntry.CfgEnable) {
                TbEnable.setChecked(true);
                view.setAlpha(1.0f);
                ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
            } else {
                TbEnable.setChecked(false);
                view.setAlpha(0.6f);
                ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
            }

            return view;
        }
    }
}
