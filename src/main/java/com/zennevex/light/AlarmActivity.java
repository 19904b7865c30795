/*
 * Shows one light device's timer entries in a list and lets the user add, edit, delete or enable
 * them, sending the whole list to the device when leaving if anything changed. onCreate loads the
 * device by Uid and asks LightApi for its parameters. The answer is posted to mHandler, which
 * installs the returned alarms, or an empty list, and refreshes the adapter and the empty-list
 * tips. Taps open AlarmEditActivity with request code 0, and mCurEntryIndex (-1 for a new entry)
 * tells onActivityResult whether to append, overwrite or remove. Every change sets mIsModify,
 * which onBackPressed checks before calling SetParam.
 */
package com.zennevex.light;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.zennevex.utils.ToastUtils;
import com.daltenix.Light.LightApi;
import com.daltenix.Light.LightDevice;

import java.util.ArrayList;

public class AlarmActivity extends Activity implements View.OnClickListener
{
    TextView mTvSwName ;
    String mUid ;
    ListView mListView ;
    ListViewAdapter mListViewAdapter ;
    LightDevice mLightDevice ;
    View mTips ;
    //正在编辑的索引位置
    int mCurEntryIndex = -1 ;
    /**
     * Set by any delete, any edit result other than a cancel, or an enable toggle. It gates the
     * upload in onBackPressed.
     */
    boolean mIsModify = false ;
    /**
     * Bound to the thread that builds the activity, so LightApi callbacks forwarded here touch the
     * list and views on the main thread. Only message code 0 is acted on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0://获取参数结果
                    // arg1 carries the LightApi Result, and 0 is taken as success. Any other value
                    // is only logged and leaves the list as it was.
                    if(msg.arg1 == 0)
                    {
                        LightApi.MsgGetParamRsp CallRet = (LightApi.MsgGetParamRsp)msg.obj ;
                        if(CallRet.Alarms != null)
                        {
                            mLightDevice.Alarms = CallRet.Alarms ;
                            mListViewAdapter.notifyDataSetChanged() ;
                        }
                        else
                        {
                            // A null alarm set is replaced by an empty list so the adapter, the
                            // 16-entry limit and the back upload can call size() on it.
                            mLightDevice.Alarms = new LightApi.ALARMS() ;
                            mLightDevice.Alarms.AlarmEntryList = new ArrayList<LightApi.ALARM_ENTRY>() ;
                            mListViewAdapter.notifyDataSetChanged() ;
                        }
                        if(mLightDevice.Alarms.AlarmEntryList.size() == 0) mTips.setVisibility(View.VISIBLE) ;
                        else mTips.setVisibility(View.GONE);
                    }
                    else
                    {
                        Log.d("TAG","GetParam Result=" + msg.arg1);
                    }
                    break ;
            }
            // Returning false lets the Handler's own handleMessage run as well, which here is the
            // default one.
            return false;
        }
    }) ;

    /**
     * 构建启动本页面的Intent
     */
    public static Intent BuildIntent(Context context, String Uid )
    {
        // GetIntent reads the Uid back under this same key.
        Intent intent = new Intent(context,AlarmActivity.class) ;
        intent.putExtra("Uid",Uid) ;
        return intent ;
    }
    private void GetIntent()
    {
        mUid = getIntent().getStringExtra("Uid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);
        // mUid must be read before the device is loaded and before any listener uses it.
        GetIntent() ;
        ViewInit() ;

        mLightDevice = LightDevice.LoadDevice(mUid) ;
        LightApi.MsgGetParamCmd GetParam = new LightApi.MsgGetParamCmd() ;
        // Alarms, current action and mode are all requested, but only Alarms is read from the
        // response.
        GetParam.Alarm = true ;
        GetParam.CurrentAction = true ;
        GetParam.Mode = true ;
        LightApi.getInstance().GetParam(mUid,GetParam, new LightApi.GetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result, LightApi.MsgGetParamRsp CallRet) {
                Message msg = new Message() ;
                msg.what = 0 ;
                msg.arg1 = Result ;
                msg.obj = CallRet ;
                // The callback only packages the result, and mHandler does the work on the main
                // thread.
                mHandler.sendMessage(msg) ;
            }
        });

        // The adapter is set after GetParam is called. The response arrives as a queued message,
        // so it runs only after onCreate returns and the adapter exists.
        mListViewAdapter = new ListViewAdapter() ;
        mListView.setAdapter(mListViewAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already started finishing the activity. The upload still goes
        // out afterwards from the in-memory list.
        if(mIsModify)
        {
            //修改了，需要重新下载闹钟数据
            LightApi.MsgSetParamCmd SetParamCmd = new LightApi.MsgSetParamCmd() ;
            SetParamCmd.Alarms = new LightApi.ALARMS() ;
            // Copies each entry reference into the command in list order, so the device gets the
            // list exactly as it is shown.
            for(int x = 0 ; x < mLightDevice.Alarms.AlarmEntryList.size() ;  x++)
            {
                LightApi.ALARM_ENTRY entry_bak = new LightApi.ALARM_ENTRY() ;
                LightApi.ALARM_ENTRY entry = mLightDevice.Alarms.AlarmEntryList.get(x) ;
                SetParamCmd.Alarms.AlarmEntryList.add(entry) ;
            }
            LightApi.getInstance().SetParam(mUid, SetParamCmd, new LightApi.SetParamRsp() {
                @Override
                public void OnResult(String Uid, int Result)
                {
                    Message msg = new Message() ;
                    msg.what = 1 ;
                    msg.arg1 = Result ;
                    mHandler.sendMessage(msg) ;
                }
            });
        }
    }

    void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Back goes through onBackPressed so that leaving by this button also triggers the
                // upload.
                onBackPressed();
            }
        });
        findViewById(R.id.Add).setOnClickListener(this) ;

        mTvSwName = (TextView)findViewById(R.id.TvSwName) ;
        mTips = findViewById(R.id.LayoutTips) ;
        mListView = (ListView)findViewById(R.id.ListView) ;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembered so onActivityResult knows which entry the editor's result belongs to.
                mCurEntryIndex = position ;
                LightApi.ALARM_ENTRY AlarmEntry = mLightDevice.Alarms.AlarmEntryList.get(position) ;
                // The entry travels as bytes, so the editor changes only its own copy. The list
                // entry changes only when onActivityResult applies the result.
                Intent intent = AlarmEditActivity.BuildIntent(AlarmActivity.this,mUid,false,AlarmEntry) ;
                startActivityForResult(intent,0) ;
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                AlertDialog dlg =  new AlertDialog.Builder(AlarmActivity.this  , R.style.Theme_AppCompat_DayNight_Dialog_Alert ).setTitle("提示").setMessage("您真的要删除该定时器吗?")
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        return ;
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // position is the row that was long-pressed, captured as
                                        // final when the dialog was built.
                                        mLightDevice.Alarms.AlarmEntryList.remove(position) ;
                                        mListViewAdapter.notifyDataSetChanged();
                                        // Tips are shown when the last entry is deleted.
                                        if(mLightDevice.Alarms.AlarmEntryList.size() == 0) mTips.setVisibility(View.VISIBLE) ;
                                        mIsModify = true ;
                                    }}).create();
                dlg.show() ;
                // Returning true consumes the long press so the item click listener does not also
                // open the editor.
                return true;
            }
        });
        findViewById(R.id.Add1).setOnClickListener(this) ;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.Add : case R.id.Add1:
                // Caps the list at 16 entries. With 16 present, the toast is shown and the editor
                // is not opened.
                if(mLightDevice.Alarms.AlarmEntryList.size() < 16)
                {
                    // -1 tells onActivityResult to append the saved entry rather than overwrite
                    // one.
                    mCurEntryIndex = -1 ;
                    Intent intent = AlarmEditActivity.BuildIntent(AlarmActivity.this,mUid,true,null) ;
                    startActivityForResult(intent,0) ;
                }
                else
                {
                    ToastUtils.showToast(this,"抱歉,最多只能添加16组定时动作。");
                }
                break;
        }
    }
    /**
     * Reads mLightDevice.Alarms.AlarmEntryList live on every call, so each change to that list
     * must be followed by notifyDataSetChanged.
     */
    class ListViewAdapter extends BaseAdapter
    {
        LayoutInflater mInflater ;
        public  ListViewAdapter( )
        {
            mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        }
        @Override
        public int getCount()
        {
            return mLightDevice.Alarms.AlarmEntryList.size();
        }
        @Override
        public Object getItem(int position) {
            return mLightDevice.Alarms.AlarmEntryList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids shift when an entry is removed.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LightApi.ALARM_ENTRY  AlarmEntry = mLightDevice.Alarms.AlarmEntryList.get(position);
            // Recycled rows are reused, so every field below is set again on each call.
            if (convertView == null) {
                /* 此处mInflater是LayoutInflater的一个实例，布局加载器 */
                convertView = mInflater.inflate(R.layout.lvi_alarm, null);
            }
            convertView.setTag(AlarmEntry);
            final ImageView ImgAlarm = (ImageView)convertView.findViewById(R.id.ImgAlarm) ;
            TextView TvTime  = (TextView)convertView.findViewById(R.id.TvTime) ;
            TextView TvOnOff = (TextView)convertView.findViewById(R.id.TvOnOff) ;
            TextView TvWeek  = (TextView)convertView.findViewById(R.id.TvWeek) ;

            final ToggleButton TbEnable = (ToggleButton)convertView.findViewById(R.id.TbEnable) ;
            // The toggle carries its row view so the listener can dim the whole row, not just the
            // button.
            TbEnable.setTag(convertView);
            // The listener is attached before setChecked below, so binding a row with a changed
            // state also runs it. It writes the same CfgEnable back and sets the alpha and icon to
            // match. A tap changes the in-memory entry and marks the list modified.
            TbEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    View MyView = (View)compoundButton.getTag() ;
                    if(b)
                    {
                        AlarmEntry.CfgEnable = true ;
                        MyView.setAlpha(1f);
                        ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
                    }
                    else
                    {
                        AlarmEntry.CfgEnable = false ;
                        MyView.setAlpha(0.6f);
                        ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
                    }
                    // isPressed is true only during a touch, so the setChecked calls made while
                    // binding do not mark the list modified.
                    if(compoundButton.isPressed()== false) return ;
                    mIsModify = true ;

                }
            });
            // Two-digit fields, for example Hour 7 and Min 5 give "07:05".
            TvTime.setText(String.format("%02d:%02d", AlarmEntry.Hour, AlarmEntry.Min));
            TvWeek.setText(AlarmEntry.GetRepeatString());
            // OnOffToggle 1 is shown as on and 0 as off.
            if(1 == AlarmEntry.OnOffToggle) TvOnOff.setText("开启") ;
            else if(AlarmEntry.OnOffToggle == 0) TvOnOff.setText("关闭");
            // Disabled entries are drawn at 0.6 alpha with the second clock icon, matching the
            // toggle listener.
            if(AlarmEntry.CfgEnable)
            {
                TbEnable.setChecked(true);
                convertView.setAlpha(1.0f);
                ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
            }
            else
            {
                TbEnable.setChecked(false);
                convertView.setAlpha(0.6f);
                ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
            }
            return convertView;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is used for both adding and editing. mCurEntryIndex tells them apart.
        if(requestCode == 0)
        {
            // Result 1 is a save and carries the entry as bytes under "AlarmEntry".
            if(1 == resultCode)
            {
                byte[] Data = data.getByteArrayExtra("AlarmEntry") ;
                if(-1 == mCurEntryIndex)
                {
                    LightApi.ALARM_ENTRY entry = new LightApi.ALARM_ENTRY() ;
                    // A new entry is filled from the bytes at offset 0 and appended at the end.
                    entry.fromBytes(Data,0);
                    mLightDevice.Alarms.AlarmEntryList.add(entry) ;
                }
                else
                {
                    LightApi.ALARM_ENTRY entry = mLightDevice.Alarms.AlarmEntryList.get(mCurEntryIndex) ;
                    // For an edit, the existing list entry is overwritten in place, so its
                    // position does not change.
                    entry.fromBytes(Data,0);
                }
            }
            else if(2 == resultCode)
            {
                // Result 2 is a delete chosen inside the editor, which carries no data.
                mLightDevice.Alarms.AlarmEntryList.remove(mCurEntryIndex) ;
            }
            mListViewAdapter.notifyDataSetChanged();
            mListViewAdapter.notifyDataSetChanged();
            // Leaving the editor with back gives RESULT_CANCELED and leaves the list unmodified.
            if(resultCode != RESULT_CANCELED) mIsModify = true ;
        }
    }
}
