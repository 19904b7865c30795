/*
 * Charts an aquarium's temperature and pH history for a time range, initially the last 24 hours.
 * GetRecord sends the current range to IFishTankApi and posts the reply with the range start to
 * mHandler. The handler turns each record into chart points whose x is milliseconds after that
 * start, and SetData draws them, with the axis formatter adding the start back. The date popup
 * edits one end at a time, chosen by mIsSelFrom. It then validates that the start is before the
 * end, commits both timestamps and queries again.
 */
package com.zennevex.ifishtank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.TimeUtils;
import com.zennevex.utils.ToastUtils;
import com.daltenix.IFishTank.IFishTankApi;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History of the aquarium: the temperature (left axis) and pH (right axis) records between two
 * times picked in the date popup, by default the last 24 hours.
 */
public class IFishTankLineChartActivity extends Activity {
    /**
     * Used both to send the range to the server and to parse each record's "time".
     */
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    String mUid;
    LineChart mLineChart;
    TextView mTvDateFrom;
    TextView mTvDateTo;
    /**
     * Range ends in epoch milliseconds, changed only together after the popup check, so a user-set
     * range always has from < to.
     */
    long mTimestampFrom;
    long mTimestampTo;
    // 日期选择弹窗
    PopupWindow mPopupWindow;
    TextView mTvSelDateTitle;
    DatePicker mDatePicker;
    TimePicker mTimePicker;
    /**
     * Set by ShowDateSel and read by the OK button to know which end the pickers edit.
     */
    boolean mIsSelFrom;
    LoadingDialog mLoadingDialog;

    public static Intent BuildIntent(Context context, String uid) {
        Intent intent = new Intent(context, IFishTankLineChartActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_linechart);
        mUid = getIntent().getStringExtra("Uid");
        ViewInit();
        InitPopupWindow();
        mLoadingDialog = new LoadingDialog(this, "正在装载数据，请稍候...");

        // 默认查询最近24小时的数据
        mTimestampTo = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms before now.
        mTimestampFrom = mTimestampTo - 24 * 60 * 60 * 1000L;
        GetRecord();
    }

    @Override
    protected void onDestroy() {
        // Drops replies already queued so none is handled on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        mLoadingDialog.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the date popup first and leaves the activity only when no popup is open.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            return;
        }
        super.onBackPressed();
    }

    // 查询历史数据
    void GetRecord() {
        // The labels show minutes, while the request below sends seconds.
        mTvDateFrom.setText(TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm"));
        mTvDateTo.setText(TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm"));
        mLoadingDialog.show();
        // Snapshot of the start, so the reply's x offsets are measured from the start this request
        // used, even if the range changes before it arrives.
        final long from = mTimestampFrom;
        IFishTankApi.getInstance().GetRecord(mUid,
                TimeUtils.TimestampToDateStr(mTimestampFrom, TIME_FORMAT),
                TimeUtils.TimestampToDateStr(mTimestampTo, TIME_FORMAT),
                new IFishTankApi.GetRecordRsp() {
                    @Override
                    public void OnResult(int Ret, JSONObject js) {
                        // arg1 is Ret and obj is the JSON reply, with the start carried in the
                        // message's data bundle under "From".
                        Message msg = mHandler.obtainMessage(0, Ret, 0, js);
                        msg.getData().putLong("From", from);
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * what=0: GetRecord result, Ret in arg1, the reply in obj, the start of the asked range
     * (x = 0 of the chart) in the "From" data.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 0) {
                return false;
            }
            mLoadingDialog.close();
            // A failed call and a null reply both show the same connection message.
            if (msg.arg1 != 0 || msg.obj == null) {
                ToastUtils.showToast(IFishTankLineChartActivity.this, "抱歉，无法连到后台服务器，请检查网络连接!");
                return false;
            }
            long from = msg.getData().getLong("From");
            ArrayList<Entry> temps = new ArrayList<>();
            ArrayList<Entry> phs = new ArrayList<>();
            JSONArray dataArray = ((JSONObject) msg.obj).optJSONArray("Data");
            // A missing "Data" array skips the loop and ends in the no-data message below.
            for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
                JSONObject record = dataArray.optJSONObject(i);
                // x 为相对起始时间的毫秒数，float 才能保持精度
                float x = TimeUtils.DateStrToTimestamp(record.optString("time"), TIME_FORMAT) - from;
                // optDouble gives NaN for a missing or non-numeric value, so a record can add a
                // point to one series only. A record stamped one hour after from gives x =
                // 3,600,000. Across 24 hours x reaches 86,400,000, where a float steps in 8 ms
                // increments.
                double temp = record.optDouble("temp");
                if (!Double.isNaN(temp)) {
                    temps.add(new Entry(x, (float) temp));
                }
                double ph = record.optDouble("ph");
                if (!Double.isNaN(ph)) {
                    phs.add(new Entry(x, (float) ph));
                }
            }
            // Returning here leaves the chart showing whatever it had before.
            if (temps.isEmpty() && phs.isEmpty()) {
                ToastUtils.showToast(IFishTankLineChartActivity.this, "此时间段内没有数据记录");
                return false;
            }
            SetData(temps, phs, from);
            return false;
        }
    });

    void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mLineChart = (LineChart) findViewById(R.id.LineChartTemp);
        Description desc = new Description();
        desc.setText("温度/PH数据");
        mLineChart.setDescription(desc);
        mLineChart.setNoDataText("正在装载数据...");
        mTvDateFrom = (TextView) findViewById(R.id.TvDateFrom);
        mTvDateTo = (TextView) findViewById(R.id.TvDateTo);
        findViewById(R.id.LayoutDateFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDateSel(true);
            }
        });
        findViewById(R.id.LayoutDateTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDateSel(false);
            }
        });
        findViewById(R.id.BtnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetRecord();
            }
        });
    }

    /**
     * Lines only: point circles and value labels are turned off.
     */
    LineDataSet NewDataSet(ArrayList<Entry> values, String label, int color, YAxis.AxisDependency axis) {
        LineDataSet set = new LineDataSet(values, label);
        set.setAxisDependency(axis);
        set.setColor(color);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Adds only the non-empty series and enables only the axes that have data, with temperature on
     * the left and pH on the right. Each call installs a formatter bound to this query's from. For
     * example, x = 3,600,000 is labelled one hour after the start in "MM-dd HH:mm".
     */
    void SetData(ArrayList<Entry> temps, ArrayList<Entry> phs, final long from) {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        if (!temps.isEmpty()) {
            dataSets.add(NewDataSet(temps, "温度(℃)", Color.RED, YAxis.AxisDependency.LEFT));
        }
        if (!phs.isEmpty()) {
            dataSets.add(NewDataSet(phs, "PH", Color.GREEN, YAxis.AxisDependency.RIGHT));
        }
        mLineChart.getAxisLeft().setEnabled(!temps.isEmpty());
        mLineChart.getAxisRight().setEnabled(!phs.isEmpty());
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(4);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return TimeUtils.TimestampToDateStr(from + (long) value, "MM-dd HH:mm");
            }
        });
        mLineChart.setData(new LineData(dataSets));
        // Draws the lines in left to right over 1000 ms.
        mLineChart.animateX(1000);
    }

    /**
     * Preloads the pickers with the end being edited and titles the popup to match, then shows it
     * at the bottom of R.id.Main.
     */
    void ShowDateSel(boolean isFrom) {
        mIsSelFrom = isFrom;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isFrom ? mTimestampFrom : mTimestampTo);
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        mTvSelDateTitle.setText(isFrom ? "开始时间" : "结束时间");
        mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    void InitPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.date_sel, null, false);
        // Full width, with height following its content.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(R.style.AnimationBottomFade);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A background is set so that outside touches can dismiss the popup.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mTvSelDateTitle = (TextView) contentView.findViewById(R.id.TvTitle);
        mDatePicker = (DatePicker) contentView.findViewById(R.id.DatePicker);
        mTimePicker = (TimePicker) contentView.findViewById(R.id.TimePicker);
        mTimePicker.setIs24HourView(true);
        contentView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before validation, so after a rejected time the user reopens the
                // popup.
                mPopupWindow.dismiss();
                Calendar calendar = Calendar.getInstance();
                // Seconds are zeroed, so picked times have minute resolution.
                calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                        mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
                // Only the edited end is replaced. For example, an end at 08:00 with the start at
                // 09:00 fails the check, keeps the old range and sends no query. Equal times are
                // rejected too.
                long from = mIsSelFrom ? calendar.getTimeInMillis() : mTimestampFrom;
                long to = mIsSelFrom ? mTimestampTo : calendar.getTimeInMillis();
                if (from >= to) {
                    ToastUtils.showToast(IFishTankLineChartActivity.this, "结束时间必须大于开始时间");
                    return;
                }
                mTimestampFrom = from;
                mTimestampTo = to;
                GetRecord();
            }
        });
    }
}
