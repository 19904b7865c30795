/*
 * Shows and controls one networked light, picked by the uid passed in the launching Intent.
 * onCreate loads the device record, builds the views, shows a loading dialog and starts an
 * asynchronous login. Each LightApi reply is posted to mHandler as a message code. A successful
 * login leads to a status request, and that reply stores the device and re-renders it through
 * RefreshView. Brightness, on/off, mode, colour presets and the alarm list are sent with SetParam,
 * and a successful reply stores mLightDevice locally. Brightness drags are not sent directly: they
 * raise mSendCmd, and a one-second TimerTask that lives between onResume and onPause sends the
 * command.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Light.LightApi;
import com.daltenix.Light.LightDevice;
import com.daltenix.Utils.OnLineTip;
import com.pickerscrollview.bean.Pickers;
import com.pickerscrollview.views.PickerScrollView;
import com.shinelw.library.ColorArcProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All device state the screen edits lives in mLightDevice, which RefreshView reloads from local
 * storage. Listeners read it, so RefreshView must run before any user input reaches them.
 */
public class LightActivity extends Activity {
    TextView                    mTvTitle;
    TextView                    mTvUid;

    ImageView                   mIvSetting;
    Button                      mBtnPureWhite;  // 纯白
    Button                      mBtnPureBlue;   // 纯蓝
    Button                      mBtnBlueWhite;  // 蓝白

    View                        mLayoutBlueWhite;
    View                        mLayoutColorTemp;
    View                        mLayoutRgb;

    Button                      mBtn4000K;
    Button                      mBtn6000K;

    /**
     * Reports percent values; the release handler divides by 100 to get mLevel.
     */
    ColorArcProgressBar         mSeekBarLevel;  // 主滑动条
    PickerScrollView            mPickerScrollView;
    List<Pickers>               mListPickers;
    ImageView                   mLampOn;        // 点亮灯图片
    ImageView                   mLampOff;       // 关闭灯图片

    TextView                    mTvName;        // 设备名称
    TextView                    mTvCurLevel;    // 当前亮度
    ImageView                   mIvOnOff;       // 开关
    ImageView                   mIvMode;        // 模式
    TextView                    mTvMode;        // 模式名称

    /**
     * Created in onResume and cancelled in onPause, so the send loop only runs while the screen is
     * in front.
     */
    Timer                       mTimer;
    TimerTask1S                 mTimerTask1S;

    /**
     * Replaced by each RefreshView; callbacks that store mLightDevice store whichever object is
     * current when they fire.
     */
    LightDevice                 mLightDevice;
    private String              mUid;

    Button                      mBtnAddAlarm;

    /**
     * Picker ids and labels, rebuilt on every RgbView call; position i holds id i, so an id can
     * double as a picker index.
     */
    String[] id;
    private String[] name;

    SwipeRefreshLayout          mSwipeRefreshLayout;
    ListView                    mListView;

    /**
     * Channel fractions from 0 to 1, set by SetCfgLight and scaled to 0–255 when MoveToRgbw builds
     * an action.
     */
    float                       mR   = 1f;
    float                       mG   = 1f;
    float                       mB   = 1f;
    float                       mW   = 1f;
    /**
     * Brightness fraction from 0 to 1; it also drives the lamp crossfade, with on-image alpha
     * mLevel and off-image alpha 1 - mLevel.
     */
    float                       mLevel = 0;
    /**
     * Value sent as Action.OnOffToggle on the next MoveToRgbw: 1 turns the light on, 0 turns it
     * off.
     */
    byte                        mOnOffToggle = 0;
    /**
     * Counts Login calls; Login bails out once this passes 5, so at most five login requests go
     * out.
     */
    int                         mRetryCnt    = 0;

    /**
     * -1 means the alarm editor was opened to add an entry; otherwise it is the list index being
     * edited. onActivityResult reads it.
     */
    int                         mCurEntryIndex = -1;
    /**
     * Set on the UI thread when the arc is released and cleared by TimerTask1S, which then sends
     * the command.
     */
    boolean                     mSendCmd       = false;
    boolean                     mIsLogined     = false;

    ListViewAdapter mListViewAdapter;
    LoadingDialog mLoadingDialog;
    DeviceProto.LightDev mLightDev;

    private long mIntervalTime = 1000 * 60 * 10;
    /**
     * Written by the online-tip callback and read only in handler case 111, which sets the uid
     * label.
     */
    private boolean     IsOnline        = false; //true为设备在线，false为离线状态


    /**
     * Stores the uid under the "Uid" extra, the key GetIntentData reads back.
     */
    public static Intent BuildIntent(Context context, String uid)
    {
        Intent it = new Intent(context, LightActivity.class);
        it.putExtra("Uid", uid);
        return it;
    }

    /**
     * mUid stays null if the launching Intent lacks the extra.
     */
    void GetIntentData()
    {
        Intent it = getIntent();
        mUid = it.getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // 不弹出软件盘
        GetIntentData();
        // Fetched before ViewInit and Login because Login reads the credentials from it and
        // RefreshView reads its subtype.
        mLightDev = UserInfo.getInstance().GetLightDev(mUid);
        ViewInit();
        mLoadingDialog = new LoadingDialog(LightActivity.this, "请稍候...");
        mLoadingDialog.show();
        // Login only starts the request. RefreshView then draws the locally stored state at once,
        // and the view is redrawn when the device answers.
        Login();
        RefreshView();
    }

    @Override
    protected void onDestroy() {
        mIsLogined = false;
        // Stops the login timer that LightApi keeps, if one exists, so it does not keep running
        // after the screen is gone.
        Timer timer = LightApi.getInstance().LoginTimer();
        if (timer != null){
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTimer = new Timer();
        mTimerTask1S = new LightActivity.TimerTask1S();
        // First run is immediate, then once per second; this task only acts when mSendCmd is set.
        mTimer.schedule(mTimerTask1S, 0, 1000);
        DevIsOnlineApi.getInstance().checkIsOnline("Light",mUid);
        // The result may come back off the UI thread, so it only records the flag and posts code
        // 111 for the handler to update the label.
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult(boolean b) {
                IsOnline = b;
                mHandler.sendEmptyMessage(111);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the tip listener so online results no longer post to this screen while it is
        // paused.
        DevIsOnlineApi.getInstance().setOnLineTip(null);
        if (mTimer != null)
        {
            if (mTimerTask1S != null)
            {
                // A pending mSendCmd survives the pause and is sent by the new task that onResume
                // schedules.
                mTimerTask1S.cancel();
                mTimerTask1S = null;
            }
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Binds views and listeners; it must run before RefreshView, which writes to these fields.
     */
    void ViewInit() {
        // The owner's tap on the light panel opens the advanced colour screen.
        if (AuthorizeInfo.admin == 0){
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(LightAdvanceActivity.BuildIntent(LightActivity.this, mUid));
                }
            });
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // The spinner is stopped in handler case 1, which this request always posts
                // whatever its result.
                RequestLightStatus();
            }
        });

        mTvTitle = (TextView) findViewById(R.id.TvTitle);
        mTvUid   = (TextView) findViewById(R.id.TvUid);

        mIvSetting = (ImageView) findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(LightInfoActivity.BuildIntent(LightActivity.this,mUid,"Light"));
            }
        });

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mLayoutBlueWhite = findViewById(R.id.LayoutBlueWhite);
        mLayoutColorTemp = findViewById(R.id.LayoutColorTemp);
        mLayoutRgb       = findViewById(R.id.LayoutRgb);

        mTvCurLevel = (TextView) findViewById(R.id.TvCurLevel);
        mTvName = (TextView)findViewById(R.id.TvName);
        mSeekBarLevel = (ColorArcProgressBar) findViewById(R.id.SeekBarCurLevel);
        mSeekBarLevel.setOnSeekArcChangeListener(new ColorArcProgressBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(ColorArcProgressBar progressBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(ColorArcProgressBar progressBar) {
                // Pull-to-refresh is turned off while the arc is dragged, so a vertical drag is
                // not taken as a refresh gesture.
                mSwipeRefreshLayout.setEnabled(false);
            }

            @Override
            public void onStopTrackingTouch(ColorArcProgressBar progressBar) {
                mSwipeRefreshLayout.setEnabled(true);
                // For example, a reading of 57 gives 0.57.
                float level = (float)(progressBar.getCurrentValues() / 100.0);
                // Changes smaller than one percentage point are dropped, so a tap without movement
                // sends nothing.
                if (Math.abs(mLevel - level) < 0.01) return;
                // Any accepted brightness change turns the light on and forces manual mode
                // locally; both go out with the next MoveToRgbw.
                mOnOffToggle = 1;
                mLightDevice.Mode = 0; // 进入手动模式
                mLevel = level;
                mTvCurLevel.setText((int)progressBar.getCurrentValues() + "%");
                // At 0.57 the on-image shows at 0.57 alpha and the off-image at 0.43.
                mLampOn.setAlpha(mLevel);
                mLampOff.setAlpha(1-mLevel);
                // 由定时任务发送命令
                mSendCmd = true;
            }
        });

        mSeekBarLevel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent views from taking the touch, so an arc drag is not stolen by
                // the swipe layout.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mBtn4000K = (Button) findViewById(R.id.Btn4000K);
        mBtn4000K.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 4000K and 6000K send the same channel fractions (0.9, 1, 1, 0.8) and differ only
                // in the preset id, 0 or 1.
                mLightDevice.CfgLightId = 0;
                SetCfgLight(mLightDevice.CfgLightId, 0.9f, 1.0f, 1.0f, 0.8f);
                ColorTempView();
            }
        });

        mBtn6000K = (Button) findViewById(R.id.Btn6000K);
        mBtn6000K.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLightDevice.CfgLightId = 1;
                SetCfgLight(mLightDevice.CfgLightId, 0.9f, 1.0f, 1.0f, 0.8f);
                ColorTempView();
            }
        });

        mBtnPureWhite = (Button) findViewById(R.id.BtnPureWhite);
        mBtnPureWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids 0, 1 and 2 select pure white, pure blue and blue-white; the channel
                // fractions sent are the same for all three.
                mLightDevice.CfgLightId = 0;
                SetCfgLight(mLightDevice.CfgLightId, 0.9f, 1.0f, 1.0f, 0.8f);
                BlueWhiteView();
            }
        });

        mBtnPureBlue = (Button) findViewById(R.id.BtnPureBlue);
        mBtnPureBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLightDevice.CfgLightId = 1;
                SetCfgLight(mLightDevice.CfgLightId, 0.9f, 1.0f, 1.0f, .8f);
                BlueWhiteView();
            }
        });

        mBtnBlueWhite = (Button) findViewById(R.id.BtnBlueWhite);
        mBtnBlueWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLightDevice.CfgLightId = 2;
                SetCfgLight(mLightDevice.CfgLightId, 0.9f, 1.0f, 1.0f, .8f);
                BlueWhiteView();
            }
        });

        mIvOnOff = (ImageView) findViewById(R.id.IvOnOff);
        mIvOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is based on the stored state in mLightDevice.Action, not on
                // mOnOffToggle. The icon changes at once, and a successful reply redraws the
                // screen from storage. Any value other than 0 or 1 does nothing.
                if (mLightDevice.Action.OnOffToggle == 0){
                    mOnOffToggle = 1;
                    mIvOnOff.setImageResource(R.drawable.dingshi_turnon);
                    MoveToRgbw();
                }else if (1 == mLightDevice.Action.OnOffToggle){
                    mOnOffToggle = 0;
                    mIvOnOff.setImageResource(R.drawable.dingshi_turnoff);
                    MoveToRgbw();
                }
            }
        });

        mIvMode = (ImageView) findViewById(R.id.IvMode);
        mIvMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // Any mode other than 0 becomes 0, so the mode flips between manual (0) and tidal
               // (1).
               if (mLightDevice.Mode == 0){
                    mLightDevice.Mode = 1;
                }
                else{
                    mLightDevice.Mode = 0;
                }
                if (mLightDevice.Mode == 0){
                    mTvMode.setText("手动模式");
                    mIvMode.setImageResource(R.drawable.dingshi_turnoff);
                }
                else if (1 == mLightDevice.Mode){
                    mTvMode.setText("潮汐模式");
                    mIvMode.setImageResource(R.drawable.dingshi_turnon);
                }
                // Only Mode is sent, and no handler message is posted, so the screen is not
                // redrawn after the reply.
                LightApi.MsgSetParamCmd Cmd = new LightApi.MsgSetParamCmd();
                Cmd.Mode = mLightDevice.Mode;
                LightApi.getInstance().SetParam(mUid, Cmd, new LightApi.SetParamRsp(){
                    @Override
                    public void OnResult(String uid, int result)
                    {
                        if (0 == result){
                            LightDevice.StoreDevice(uid, mLightDevice);
                        }
                    }
                });
            }
        });

        mTvMode = (TextView) findViewById(R.id.TvMode);

        mBtnAddAlarm = (Button) findViewById(R.id.BtnAddAlarm);
        mBtnAddAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sixteen entries is the cap. mCurEntryIndex set to -1 tells onActivityResult to
                // append, and request code 0 routes the result there.
                if (mLightDevice.Alarms.AlarmEntryList.size() < 16) {
                    mCurEntryIndex = -1;
                    Intent it = AlarmEditActivity.BuildIntent(LightActivity.this, mUid, true, null);
                    startActivityForResult(it, 0);
                }else{
                    ToastUtils.showToast(LightActivity.this, "抱歉,最多只能添加16组定时动作。");
                }
            }
        });

        mListView = (ListView)findViewById(R.id.ListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The adapter adds one trailing "add" row, so an index equal to the list size is
                // that row and is ignored here.
                if (index >= mLightDevice.Alarms.AlarmEntryList.size()) return;
                mCurEntryIndex = index;
                LightApi.ALARM_ENTRY entry = mLightDevice.Alarms.AlarmEntryList.get(index);
                Intent it = AlarmEditActivity.BuildIntent(LightActivity.this, mUid, false, entry);
                startActivityForResult(it, 0);
            }
        });


        // 设置长点击事件
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning false for the add row leaves the long press unconsumed.
                if (position >= mLightDevice.Alarms.AlarmEntryList.size()) return false;
                new AlertDialog.Builder(LightActivity.this,R.style.Theme_AppCompat_DayNight_Dialog_Alert)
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
                                // The entry is removed locally first, the list is re-measured, and
                                // then SaveAlarm sends the whole updated alarm list.
                                mLightDevice.Alarms.AlarmEntryList.remove(position);
                                mListViewAdapter.notifyDataSetChanged();
                                setListViewHeightBasedOnChildren(mListView);
                                SaveAlarm();
                            }
                        })
                        .create()
                        .show();
                return true;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row is showing and its top sits
                // exactly at the list's top edge; an empty child list keeps it off.
                boolean enabled = false;
                if(mListView != null && mListView.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mListView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible

                    boolean topOfFirstItemVisible = mListView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enabled = firstItemVisible && topOfFirstItemVisible;
                }

                mSwipeRefreshLayout.setEnabled(enabled);
            }
        });

        mPickerScrollView = (PickerScrollView) findViewById(R.id.PickerScrollView);
        mPickerScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same touch handling as the arc, so scrolling the picker does not trigger a
                // refresh.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        mPickerScrollView.setOnSelectListener(new PickerScrollView.onSelectListener() {
            @Override
            public void onSelect(Pickers pickers) {
                // Ids "0" to "6" map to fixed channel fractions; for example "4" (blue-green)
                // sends R 0, G 1, B 1, W 0. An unknown id changes nothing but is still logged.
                if(pickers.getShowId().equals("0")){//纯红
                    mLightDevice.CfgLightId = 0;
                    SetCfgLight((byte)0, 1.0f, 0.0f, 0.0f, 0.0f);
                }else if(pickers.getShowId().equals("1")){//纯绿
                    mLightDevice.CfgLightId = 1;
                    SetCfgLight((byte)1, 0.0f, 1.0f, 0.0f, 0.0f);
                }else if(pickers.getShowId().equals("2")){//纯蓝
                    mLightDevice.CfgLightId = 2;
                    SetCfgLight((byte)2, 0.0f, 0.0f, 1.0f, 0.0f);
                }else if (pickers.getShowId().equals("3")){//红绿
                    mLightDevice.CfgLightId = 3;
                    SetCfgLight((byte)3, 1.0f, 1.0f, 0.0f, 0.0f);
                }else if (pickers.getShowId().equals("4")){//蓝绿
                    mLightDevice.CfgLightId = 4;
                    SetCfgLight((byte)4, 0.0f, 1.0f, 1.0f, 0.0f);
                }else if (pickers.getShowId().equals("5")){//红蓝
                    mLightDevice.CfgLightId = 5;
                    SetCfgLight((byte)5, 1.0f, 0.0f, 1.0f, 0.0f);
                }else if (pickers.getShowId().equals("6")){//白光
                    mLightDevice.CfgLightId = 6;
                    SetCfgLight((byte)6, 1.0f, 1.0f, 1.0f, 1.0f);
                }

                Log.d("TAG", pickers.getShowId() + " " + pickers.getShowConetnt());
            }
        });

        mLampOn = (ImageView)findViewById(R.id.IvLampOn);
        mLampOff = (ImageView)findViewById(R.id.IvLampOff);
        // mLevel is still 0 here, so the off image shows fully until RefreshView loads the stored
        // level.
        mLampOn.setAlpha(mLevel);
        mLampOff.setAlpha(1-mLevel);
    }

    /**
     * The counter rises before the check, so calls after the fifth return without sending. The
     * credentials come from mLightDev, and the result is posted as code 2 with the result code in
     * arg1.
     */
    void Login()
    {
        mRetryCnt ++;
        if (mRetryCnt > 5) return;
        LightApi.MsgLoginCmd Cmd = new LightApi.MsgLoginCmd();
        Cmd.User = mLightDev.getUser();
        Cmd.Pwd  = mLightDev.getPwd();
        LightApi.getInstance().Login(mUid, Cmd, new LightApi.LoginRsp() {
            @Override
            public void OnResult(String uid, int result)
            {
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Marks the button matching CfgLightId 0, 1 or 2; any other id leaves the current selection as
     * it is.
     */
    void BlueWhiteView()
    {
        switch(mLightDevice.CfgLightId)
        {
            case 0: // PureWhite 纯白
                mBtnPureWhite.setSelected(true);
                mBtnPureBlue.setSelected(false);
                mBtnBlueWhite.setSelected(false);
                break;
            case 1: // PureBlue 纯蓝
                mBtnPureWhite.setSelected(false);
                mBtnPureBlue.setSelected(true);
                mBtnBlueWhite.setSelected(false);
                break;
            case 2: // BlueWhite 蓝白
                mBtnPureWhite.setSelected(false);
                mBtnPureBlue.setSelected(false);
                mBtnBlueWhite.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Same for the colour-temperature pair; only ids 0 and 1 change the selection.
     */
    void ColorTempView()
    {
        switch(mLightDevice.CfgLightId)
        {
            case 0: // 4000K
                mBtn4000K.setSelected(true);
                mBtn6000K.setSelected(false);
                break;
            case 1: // 6000K
                mBtn4000K.setSelected(false);
                mBtn6000K.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The list is rebuilt on each refresh. setSelected takes CfgLightId as a position, which works
     * because each id equals its index.
     */
    void RgbView(){
        mListPickers = new ArrayList<>();
        id = new String[]{"0", "1", "2", "3","4","5","6"};
        name = new String[]{"纯红", "纯绿", "纯蓝", "红绿","蓝绿","红蓝","白"};
        for (int i = 0; i < name.length; i++) {
            Pickers picker = new Pickers(name[i], id[i]);
            mListPickers.add(picker);
        }
        mPickerScrollView.setData(mListPickers);
        mPickerScrollView.setSelected(mLightDevice.CfgLightId);
    }

    /**
     * Reloads mLightDevice from local storage, so the screen shows what was last stored, not what
     * is in flight. A new adapter is attached on each call.
     */
    void RefreshView()
    {
        mLightDevice = LightDevice.LoadDevice(mUid);
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mTvTitle.setText(mLightDevice.Dev.getName());
        mTvName.setText(mLightDevice.Dev.getName());
        // The & 0xFF reads the signed byte as 0–255. For example, byte -128 becomes 128, then
        // 128/255 ≈ 0.502, shown as (int)(50.2 + 0.5) = "50%".
        double dLevel = mLightDevice.Action.LightLevel.Level & 0xFF;
        mLevel = (float)(dLevel / (double)255);
        mTvCurLevel.setText(""+(int)(mLevel * 100f + 0.5) + "%");
        mLampOn.setAlpha(mLevel);
        mLampOff.setAlpha(1-mLevel);
        mSeekBarLevel.setCurrentValues(mLevel * 100f);

        // Subtype 3 shows the RGB picker, 4 the colour-temperature buttons and 5 the blue-white
        // buttons; other subtypes keep the layout's default visibility.
        switch(mLightDev.getSubType())
        {
            case 3: // RGB Light
                mLayoutBlueWhite.setVisibility(View.GONE);
                mLayoutColorTemp.setVisibility(View.GONE);
                mLayoutRgb.setVisibility(View.VISIBLE);
                RgbView();
                break;

            case 4: // 色温灯
                mLayoutBlueWhite.setVisibility(View.GONE);
                mLayoutColorTemp.setVisibility(View.VISIBLE);
                mLayoutRgb.setVisibility(View.GONE);
                ColorTempView();
                break;
            case 5: // 蓝白灯
                mLayoutBlueWhite.setVisibility(View.VISIBLE);
                mLayoutColorTemp.setVisibility(View.GONE);
                mLayoutRgb.setVisibility(View.GONE);
                BlueWhiteView();
                break;

            default:
                break;
        }

        // Values other than 0 or 1 leave the icon unchanged.
        switch(mLightDevice.Action.OnOffToggle)
        {
            case 0: // 关灯
                mIvOnOff.setImageResource(R.drawable.dingshi_turnoff);
                break;
            case 1: // 开灯
                mIvOnOff.setImageResource(R.drawable.dingshi_turnon);
                break;
        }

        if (mLightDevice.Mode == 0){
            mTvMode.setText("手动模式");
            mIvMode.setImageResource(R.drawable.dingshi_turnoff);
        }
        else if (1 == mLightDevice.Mode){
            mTvMode.setText("潮汐模式");
            mIvMode.setImageResource(R.drawable.dingshi_turnon);
        }

        // Re-measured after the adapter is replaced, so the list is sized to show every row,
        // including the trailing add row.
        setListViewHeightBasedOnChildren(mListView);
    }

    //动态设置ListView的高度
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListViewAdapter listAdapter = (ListViewAdapter) listView.getAdapter();
        // The cast expects this class's adapter; an adapter of another type fails here rather than
        // returning.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // Each row is inflated and measured with unspecified size constraints (measure(0, 0)), so
        // a row gets its natural height.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        //listView.dividerHeight获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus dividers between them. For example, 3 rows of 120 px with 2 px dividers gives
        // 360 + 2 × 2 = 364. The add row keeps the count at least 1.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0); // 清除外边距
        listView.setLayoutParams(params);
    }


    /**
     * Asks for mode, alarms, current action, preset id and tidal settings in one request.
     */
    void RequestLightStatus()
    {
        LightApi.MsgGetParamCmd Cmd = new LightApi.MsgGetParamCmd();
        Cmd.Mode = true;
        Cmd.Alarm = true;
        Cmd.CurrentAction = true;
        Cmd.CfgLightId = true;
        Cmd.CfgTidal = true;
        LightApi.getInstance().GetParam(mUid, Cmd, new LightApi.GetParamRsp() {
            @Override
            public void OnResult(String uid, int result, LightApi.MsgGetParamRsp rsp)
            {
                // A successful reply is stored before the message is posted, so RefreshView in
                // case 1 reads the new data. On failure it redraws the old stored data.
                if (0 == result){
                    LightDevice.StoreDevice(uid, rsp);
                }
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = result;
                msg.obj  = rsp;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Keeps the fractions for later MoveToRgbw calls and sends the preset scaled to 16 bits. For
     * example, 0.9 × 65535 ≈ 58981.5 truncates to 58981, which a short holds as -6555 with the
     * same bits. A value of 1.0 gives 65535, stored as -1.
     */
    void SetCfgLight(byte CfgLightId, float R, float G, float B, float W)
    {
        mR = R;
        mG = G;
        mB = B;
        mW = W;
        LightApi.MsgSetParamCmd Cmd = new LightApi.MsgSetParamCmd();
        Cmd.CfgLightId = CfgLightId;
        Cmd.CfgLight = new LightApi.CFG_LIGHT();
        Cmd.CfgLight.R = (short)(R * (float)65535);
        Cmd.CfgLight.G = (short)(G * (float)65535);
        Cmd.CfgLight.B = (short)(B * (float)65535);
        Cmd.CfgLight.W = (short)(W * (float)65535);
        LightApi.getInstance().SetParam(mUid, Cmd, new LightApi.SetParamRsp(){
            @Override
            public void OnResult(String uid, int result)
            {
                // Only CfgLightId was changed on mLightDevice, so that is what gets stored.
                if (0 == result){
                    LightDevice.StoreDevice(uid, mLightDevice);
                }
            }
        });
    }

    // Level == 0 - 255
    void MoveToRgbw()
    {
        // Each fraction × 255 is cast to a byte. For example, 0.57 gives 145 (byte -111) and 1.0
        // gives 255 (byte -1); the receiver reads them as unsigned 0–255.
        LightApi.MsgSetParamCmd Cmd = new LightApi.MsgSetParamCmd();
        Cmd.Mode = mLightDevice.Mode;
        Cmd.Action = new LightApi.ACTION();
        Cmd.Action.OnOffToggle = mOnOffToggle;
        Cmd.Action.LightLevel.Level = (byte)(mLevel * 255);
        Cmd.Action.LightLevel.RLevel = (byte)(mR * 255);
        Cmd.Action.LightLevel.GLevel = (byte)(mG * 255);
        Cmd.Action.LightLevel.BLevel = (byte)(mB * 255);
        Cmd.Action.LightLevel.WLevel = (byte)(mW * 255);
        // This is called both from the UI thread and from the timer thread, via TimerTask1S.
        LightApi.getInstance().SetParam(mUid, Cmd, new LightApi.SetParamRsp(){
            @Override
            public void OnResult(String uid, int result)
            {
                if (0 == result){
                    // On success the sent action becomes the stored state, and code 1 redraws the
                    // screen from it.
                    mLightDevice.Action = Cmd.Action;
                    LightDevice.StoreDevice(uid, mLightDevice);
                    Message msg = new Message();
                    msg.what = 1 ;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Builds and sends the same mode-and-action command as MoveToRgbw, with the same success
     * handling.
     */
    void MoveToLevel()
    {
        LightApi.MsgSetParamCmd Cmd = new LightApi.MsgSetParamCmd();
        Cmd.Mode = mLightDevice.Mode;
        Cmd.Action = new LightApi.ACTION();
        Cmd.Action.OnOffToggle = mOnOffToggle;

        Cmd.Action.LightLevel.Level = (byte)(mLevel * 255);
        Cmd.Action.LightLevel.RLevel = (byte)(mR * 255);
        Cmd.Action.LightLevel.GLevel = (byte)(mG * 255);
        Cmd.Action.LightLevel.BLevel = (byte)(mB * 255);
        Cmd.Action.LightLevel.WLevel = (byte)(mW * 255);
        LightApi.getInstance().SetParam(mUid, Cmd, new LightApi.SetParamRsp(){
            @Override
            public void OnResult(String uid, int result)
            {
                if (0 == result){
                    mLightDevice.Action = Cmd.Action;
                    LightDevice.StoreDevice(uid, mLightDevice);
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from both add paths and from editing an existing row.
        if (0 == requestCode)
        {
            // Result 1 carries the edited entry as bytes under "AlarmEntry". It is appended when
            // mCurEntryIndex is -1 and decoded over the existing entry otherwise.
            if (1 == resultCode)
            {
                byte[] bytes = data.getByteArrayExtra("AlarmEntry");
                if (-1 == mCurEntryIndex){
                    LightApi.ALARM_ENTRY entry = new LightApi.ALARM_ENTRY();
                    entry.fromBytes(bytes, 0);
                    mLightDevice.Alarms.AlarmEntryList.add(entry);
                }else{
                    mLightDevice.Alarms.AlarmEntryList.get(mCurEntryIndex).fromBytes(bytes, 0);
                }
            }
            else if (2 == resultCode)
            {
                mLightDevice.Alarms.AlarmEntryList.remove(mCurEntryIndex);
            }
            // Every result for request 0, including other result codes, re-measures the list and
            // resends the alarm list.
            mListViewAdapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren(mListView);
            SaveAlarm();
        }
    }

    /**
     * Sends only the alarm list. The result is posted as code 0, and a non-zero code shows the
     * failure toast.
     */
    void SaveAlarm()
    {
        LightApi.MsgSetParamCmd Cmd = new LightApi.MsgSetParamCmd();
        Cmd.Alarms = mLightDevice.Alarms;
        LightApi.getInstance().SetParam(mUid, Cmd, new LightApi.SetParamRsp(){

            @Override
            public void OnResult(String uid, int result)
            {
                if (0 == result){
                    LightDevice.StoreDevice(uid, mLightDevice);
                }
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Created with no Looper, so it handles messages on the thread that builds the activity; posts
     * from LightApi callbacks and the timer land there. Codes: 0 is a save result, 1 redraws, 2 is
     * a login result, 3 is an alarm reply, and 111 is the online state.
     */
    Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    mLoadingDialog.close();
                    if (0 == msg.arg1){

                    }
                    else{
                        ToastUtils.showToast(LightActivity.this,"操作失败");
                    }
                    break;
                case 1:
                    mLoadingDialog.close();
                    mSwipeRefreshLayout.setRefreshing(false);
                    RefreshView();
                    break;
                case 2:
                    // On a login failure it retries. When the counter reaches 5 it shows the
                    // toast, and the following Login call returns without sending because the
                    // counter passes 5.
                    if (0 == msg.arg1)
                    {
                        mLoadingDialog.close();
                        RequestLightStatus(); // 获取亮灯状态
                    }
                    else
                    {
                        if (mRetryCnt >= 5){
                            mLoadingDialog.close();
                            ToastUtils.showToast(LightActivity.this,"无法连接到设备，请确认你的网络工作正常。");
                        }
                        Login();
                    }
                    break;

                case 3:
                    // A reply without alarms installs an empty list, so the adapter's size-based
                    // methods still work.
                    if (0 == msg.arg1){
                        LightApi.MsgGetParamRsp rsp = (LightApi.MsgGetParamRsp)msg.obj;
                        if (rsp.Alarms != null){
                            mLightDevice.Alarms = rsp.Alarms;
                            mListViewAdapter.notifyDataSetChanged();
                        }else{
                            mLightDevice.Alarms = new LightApi.ALARMS();
                            mLightDevice.Alarms.AlarmEntryList = new ArrayList<>();
                        }
                        mLightDevice.Alarms.AlarmEntryList.size();
                    }
                    break;
                case 111:
                    //是否在线判断
                    if (IsOnline){
                        mTvUid.setText(""+mLightDevice.Dev.getUid());
                    }else {
                        mTvUid.setText(mLightDevice.Dev.getUid()+"(离线)");
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Runs on the Timer's background thread. Checking and clearing the flag means several arc
     * releases within one second produce one send using the latest mLevel.
     */
    class TimerTask1S extends TimerTask {
        @Override
        public void run() {
            if (mSendCmd){
                mSendCmd = false;
                MoveToRgbw();
            }
        }
    }

    /**
     * Shows one row per alarm plus one trailing row holding the add button.
     */
    class ListViewAdapter extends BaseAdapter
    {
        LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ListViewAdapter(){
        }

        @Override
        public int getCount(){
            // The extra 1 is the add row, so the count is never below one.
            return mLightDevice.Alarms.AlarmEntryList.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            if (i < mLightDevice.Alarms.AlarmEntryList.size()) {
                return mLightDevice.Alarms.AlarmEntryList.get(i);
            }
            // The add row has no entry, so it returns null.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // The add row is inflated fresh on each call and applies the same 16-entry cap as the
            // header button.
            if (i == mLightDevice.Alarms.AlarmEntryList.size()){
                view = mInflater.inflate(R.layout.lvi_add,null);
                view.findViewById(R.id.BtnAdd).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLightDevice.Alarms.AlarmEntryList.size() < 16) {
                            mCurEntryIndex = -1;
                            Intent it = AlarmEditActivity.BuildIntent(LightActivity.this, mUid, true, null);
                            startActivityForResult(it, 0);
                        }
                        else{
                            ToastUtils.showToast(LightActivity.this, "抱歉,最多只能添加16组定时动作。");
                        }
                    }
                });
                return view;
            }

            // Rows are always inflated anew, with no reuse of the passed-in view.
            final LightApi.ALARM_ENTRY alarmEntry = mLightDevice.Alarms.AlarmEntryList.get(i);
            view = mInflater.inflate(R.layout.lvi_alarm, null);
            view.setTag(alarmEntry);

            final ImageView imgAlarm = (ImageView)view.findViewById(R.id.ImgAlarm);
            TextView tvTime = (TextView)view.findViewById(R.id.TvTime);
            TextView tvOnOff = (TextView)view.findViewById(R.id.TvOnOff);
            TextView tvWeek = (TextView)view.findViewById(R.id.TvWeek);
            final ToggleButton toggle = (ToggleButton)view.findViewById(R.id.TbEnable);
            // The row is stored on the toggle so the listener can fade the whole row.
            toggle.setTag(view);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    View parent = (View)buttonView.getTag();
                    if (isChecked){
                        alarmEntry.CfgEnable = true;
                        parent.setAlpha(1.0f);
                        imgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
                    }
                    else{
                        alarmEntry.CfgEnable = false;
                        parent.setAlpha(0.6f);
                        imgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
                    }

                    // The listener is attached before setChecked runs below, so drawing a row also
                    // fires it. This check sends SaveAlarm only when the user pressed the toggle.
                    if (!buttonView.isPressed()) return; // If userClick it

                    SaveAlarm();
                }
            });

            // For example, Hour 7 and Min 5 show as "07:05".
            tvTime.setText(String.format("%02d:%02d", alarmEntry.Hour, alarmEntry.Min));
            tvWeek.setText(alarmEntry.GetRepeatString());
            if (1 == alarmEntry.OnOffToggle){
                tvOnOff.setText("开启");
            }
            else if (0 == alarmEntry.OnOffToggle){
                tvOnOff.setText("关闭");
            }

            // This setChecked fires the listener above, which sets the same flag and visuals but
            // does not save.
            if (alarmEntry.CfgEnable){
                toggle.setChecked(true);
                view.setAlpha(1.0f);
                imgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
            }
            else{
                toggle.setChecked(false);
                view.setAlpha(0.6f);
                imgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
            }

            return view;
        }
    }

}
