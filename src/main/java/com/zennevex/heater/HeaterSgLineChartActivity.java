/*
 * Shows a device's temperature records as a line chart over a time window the user can change.
 * onCreate sets the window to the last 24 hours, builds the date popup once and calls GetRecord.
 * GetRecord passes the window bounds to HeaterSgApi, and the callback forwards the result to
 * mHandler. mHandler turns each record into an entry whose x is milliseconds after mTimestampFrom,
 * then hands the entries to SetData. The popup's pickers rewrite one bound, chosen by mIsSelFrom,
 * through UpdateTime. OK checks that the start comes before the end and queries again; the same
 * mTimestampFrom later serves as the base for the x-axis labels.
 */
package com.zennevex.heater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.TimeUtils;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Heater.HeaterSgApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaterSgLineChartActivity extends Activity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener{
    // 日期选择弹窗
    PopupWindow mPopupWindow;
    TimePicker mTimePicker;
    DatePicker mDatePicker;
    TextView mTvSelDateTitle;
    /**
     * Picker values cached by the change listeners, with the month kept 1-based; UpdateTime reads
     * the pickers themselves rather than these fields.
     */
    int mYear;
    int mMonth;
    int mDate;
    int mHour;
    int mMin;
    /**
     * True while the popup edits the start bound and false while it edits the end; each layout's
     * click handler sets it before opening the popup.
     */
    boolean mIsSelFrom;
    LineChart mLineChartTemp;
    View mLayoutDateFrom;
    View mLayoutDateTo;
    TextView mTvDateFrom;
    TextView mTvDateTo;
    Button mBtnRefresh;
    String mUid;
    Button mBtnRealTime;
    /**
     * Window bounds in epoch milliseconds, sent to the query; mTimestampFrom is also subtracted
     * from every record time to give its x value.
     */
    long mTimestampFrom;
    long mTimestampTo;

    /**
     * Puts the uid under the "Uid" key, which onCreate reads back.
     */
    public static Intent BuildIntent(Context packageContext, String uid) {
        Intent intent = new Intent(packageContext, HeaterSgLineChartActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    void GetIntentData() {
        mUid = getIntent().getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_linechart);

        mUid = getIntent().getStringExtra("Uid");
        // Must run before the date labels are set below, since ViewInit is what assigns
        // mTvDateFrom and mTvDateTo.
        ViewInit();

        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so a month index of 2 is stored as 3.
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDate = calendar.get(Calendar.DATE);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMin = calendar.get(Calendar.MINUTE);
        // 默认查询最近24小时的数据
        mTimestampTo = TimeUtils.DateToTimestamp(calendar.getTime());
        // 24 * 60 * 60 * 1000 = 86,400,000 still fits in an int before it is subtracted from the
        // long, so the window spans exactly one day.
        mTimestampFrom = mTimestampTo - 24 * 60 * 60 * 1000;
        mTvDateFrom.setText(TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm"));
        mTvDateTo.setText(TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm"));

        // 弹出窗口只创建一次
        InitPopupWindow();

        // Runs last, because the query needs both bounds set and the handler needs the chart
        // built.
        GetRecord();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending result message, so a reply that arrives late cannot touch views or
        // show toasts after the activity has gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null) mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open date popup and only leaves the screen when no popup is
        // showing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            return;
        }
        super.onBackPressed();
    }

    ProgressDialog mProgressDialog;
    // 查询历史数据
    void GetRecord() {
        // The arguments mark the dialog indeterminate and cancelable by back, while the next line
        // stops a touch outside it from cancelling it.
        mProgressDialog = ProgressDialog.show(this, "装载数据", "正在装载数据，请稍候...", true, true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        HeaterSgApi.getInstance().GetRecord(mUid,
                TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm:ss"),
                TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm:ss"),
                new HeaterSgApi.GetRecordRsp() {
                    @Override
                    public void OnResult(int errorcode, JSONObject jsonObject) {
                        // Only packs the code and JSON into a message; parsing and drawing happen
                        // in mHandler, which runs on the thread that created it.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = errorcode;
                        msg.obj = jsonObject;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Created as a field initializer while the activity is being built, so it is tied to that
     * thread's looper, the main thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // The dialog is closed before the error code is checked, so it goes away for
                    // every result. Codes other than 0 and -3 close it without a message.
                    if (mProgressDialog != null) mProgressDialog.cancel();
                    switch (message.arg1) {
                        case 0:
                            // A success code with no body only logs, and the chart keeps whatever
                            // it showed before.
                            if (message.obj == null) {
                                Log.d("TAG", "GetRecord obj=null");
                            } else {
                                ArrayList<Entry> values = new ArrayList<Entry>();
                                // optJSONArray returns null when "Data" is missing or is not an
                                // array, and both that case and an empty array end in the toast.
                                JSONArray dataArray = ((JSONObject)message.obj).optJSONArray("Data");
                                if (dataArray == null || dataArray.length() == 0) {
                                    ToastUtils.showToast(HeaterSgLineChartActivity.this, "此时间段内没有数据记录");
                                    // This break leaves only the inner switch, so SetData is
                                    // skipped and the outer break still runs.
                                    break;
                                }
                                for (int i = 0; i < dataArray.length(); i++) {
                                    // optString gives an empty string when "time" is missing, and
                                    // optDouble gives NaN when "temp" is missing.
                                    String temp = dataArray.optJSONObject(i).optString("time");
                                    long timestamp = TimeUtils.DateStrToTimestamp(temp, "yyyy-MM-dd HH:mm:ss");
                                    double tmp = dataArray.optJSONObject(i).optDouble("temp");
                                    // A record 90 minutes after the start gets x = 5,400,000.
                                    // Entry stores x as a float, so offsets near 86,400,000 are
                                    // rounded to multiples of 8 ms.
                                    values.add(new Entry(timestamp-mTimestampFrom, (float)tmp));
                                }
                                SetData(mLineChartTemp, values, "温度数据");
                            }
                            break;
                        case -3:
                            ToastUtils.showToast(HeaterSgLineChartActivity.this, "抱歉，无法连到后台服务器，请检查网络连接!");
                            break;
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // in a plain Handler.
            return false;
        }
    });

    /**
     * Builds 100 synthetic points 10 seconds apart and charts them. For example, i = 3 gives x =
     * 30,000, and a random draw of 50 gives y = 28 + 200 / 100 = 30.0.
     */
    void TestData() {
        ArrayList<Entry> values = new ArrayList<Entry>();
        Random random = new Random();
        // 假设采样间隔为10秒，随机生成一组数据
        for (int i = 0; i < 100; i++) {
            long xVal = i*1000 *10;
            // nextInt(100) is 0 to 99, so y runs from 28.0 to 31.96 in steps of 0.04.
            float yVal = (float)(28 + (random.nextInt(100) * 4) /100.0);
            Log.d("TAG", "xVal="+xVal);
            values.add(new Entry(xVal, yVal));
        }

        ArrayList<Entry> values2 = new ArrayList<Entry>();
        long timeFrom = 0;
        // The window length in seconds, 86,400 for the default day, so stepping by 60 gives 1,440
        // points.
        long timeTo = (mTimestampTo - mTimestampFrom) / 1000;
        float yVal = 0;
        long timeScale = 60;    // 1分钟为间隔
        for (long i = timeFrom; i < timeTo ; i += timeScale){
            yVal = (50 + random.nextInt(10));
            values2.add(new Entry(i, yVal));
        }
        SetData(mLineChartTemp, values, "温度数据");
    }

    /**
     * Finds the views and wires the chart, back, date-range and refresh listeners. It keeps no
     * data of its own.
     */
    void ViewInit() {
        mLineChartTemp = (LineChart)findViewById(R.id.LineChartTemp);
        Description desc = new Description();
        desc.setText("温度数据");
        desc.setTextColor(Color.RED);
        desc.setTextSize(14);
        mLineChartTemp.setDescription(desc);

        mLineChartTemp.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Pans the chart over 500 ms so the tapped point is centred, using the axis of the
                // data set the highlight belongs to.
                mLineChartTemp.centerViewToAnimated(e.getX(), e.getY(),
                        mLineChartTemp.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(), 500);
            }

            @Override
            public void onNothingSelected() {

            }
        });
        // Shown until the first SetData call supplies entries, and kept if every query comes back
        // empty.
        mLineChartTemp.setNoDataText("正在装载数据...");

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mLayoutDateFrom = findViewById(R.id.LayoutDateFrom);
        mLayoutDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the pickers are loaded, so any change callback they raise writes to
                // the start bound.
                mIsSelFrom = true;
                Date date = TimeUtils.TimestampToDate(mTimestampFrom);
                // Date.getYear counts from 1900, and getMonth is already 0-based, as
                // DatePicker.init expects. init also registers this activity as the date-change
                // listener on every opening.
                mDatePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), HeaterSgLineChartActivity.this);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());
                mTvSelDateTitle.setText("开始时间");
                mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        mLayoutDateTo = findViewById(R.id.LayoutDateTo);
        mLayoutDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsSelFrom = false;
                Date date = TimeUtils.TimestampToDate(mTimestampTo);
                mDatePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), HeaterSgLineChartActivity.this);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());
                mTvSelDateTitle.setText("结束时间");
                mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // These labels are first written in onCreate right after ViewInit returns, and later by
        // UpdateTime.
        mTvDateFrom = (TextView)findViewById(R.id.TvDateFrom);
        mTvDateTo = (TextView)findViewById(R.id.TvDateTo);
        mBtnRefresh = (Button)findViewById(R.id.BtnRefresh);
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queries again with the current bounds, without the start-before-end check that
                // the popup's OK button makes.
                GetRecord();
            }
        });
    }
    /**
     * Puts entries on the chart and sets up its look. A null or empty list returns at once and
     * leaves the chart unchanged.
     */
    void SetData(LineChart chart, ArrayList<Entry> values, String label) {
        if (values == null || values.size() <= 0) {
            return ;
        }

        // 得到最大值和最小值
        float maxVal = -10000;
        float minVal = 100000;
        for (Entry value : values) {
            if (maxVal < value.getY()) {
                maxVal = value.getY();
            }
            if (minVal > value.getY()) {
                minVal = value.getY();
            }
        }
        // The axis is padded by the spread on each side, plus 1 more below. With readings from 26
        // to 30 the spread is 4, so the axis runs from 21 to 35. Equal readings give a spread of 0
        // and a range of ±1.
        float maxMinTemp = maxVal - minVal; // 计算最大最小值的差值
        float maxValue = maxVal + maxMinTemp;
        float minValue = minVal - maxMinTemp;

        LineDataSet set1;
        // On later calls the first data set only has its values replaced, so the label and styling
        // from the first call stay in place.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // 每一个LineDataSet代表一条线
            set1 = new LineDataSet(values, label);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.WHITE);
            set1.setLineWidth(0.5f);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setFillAlpha(65);
            set1.setFillColor(Color.GREEN);
            set1.setDrawCircleHole(false);
            set1.setFillColor(Color.BLUE);
            //设置是否填充线下区域
            set1.setDrawFilled(true);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.3f);
            // On API 18 and above the drawable replaces the fill colour. Below that, the fill
            // becomes black instead of the blue set above.
            if (Build.VERSION.SDK_INT >= 18) {
                // 只有 Android-4.3 及以上版本才支持，防止调用时报错
                set1.setFillDrawable(getResources().getDrawable(R.drawable.fade_red));
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            data.setValueTextColor(Color.YELLOW);
            data.setValueTextSize(9f);

            // set data
            chart.setData(data);
        }

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        //X轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setLabelCount(4);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // 使自定义格式化还原成时间格式
        final long base = mTimestampFrom;
        final IAxisValueFormatter formatter2 = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Adds back the same base that was subtracted when the entries were built, so
                // labels show the real day. It uses mTimestampFrom as it was when the data was set.
                long millis = (long)value + base;
                String date = timeStamp2Date(millis, "MM-dd");
                return date;
            }
        };
        xAxis.setValueFormatter(formatter2);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        // The extra 1 on each side goes beyond the padding worked out above.
        leftAxis.setAxisMaxValue(maxValue + 1);
        leftAxis.setAxisMinValue(minValue - 1);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setGranularityEnabled(true);
        // MPAndroidChart caps an axis label count at 25, and granularity keeps labels from falling
        // closer than its step.
        leftAxis.setLabelCount(100);

        // 设置y轴的刻度为虚线
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setNoDataTextColor(Color.WHITE);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);

        // 设置为true，表示可以对x轴和y轴同时进行推拽放大操作
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // 不绘制图表背景矩形
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(false);// 双指缩放时X轴和Y轴不按比例同时缩放
        // The int has no alpha byte, so this colour is fully transparent.
        chart.setBackgroundColor(0xEEEEEE);
        // X units are milliseconds here, so zooming is only stopped once the visible span drops
        // below 10 ms.
        chart.setVisibleXRangeMinimum(10);
        chart.animateX(1000); // X轴动画效果
        chart.setTouchEnabled(true);
        // 设置为true，表示可以对x轴和y轴同时进行推拽放大操作
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
    }

    /**
     * Builds the date and time popup, which is reused for both bounds. onCreate calls it once,
     * before any click handler can show the popup.
     */
    void InitPopupWindow() {
        // 用于PopupWindow的View
        View contentView = ((LayoutInflater)HeaterSgLineChartActivity.super.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_sel, null, false);
        // 创建PopupWindow对象，指定宽度和高度
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置动画
        mPopupWindow.setAnimationStyle(R.style.AnimationBottomFade);
        // 设置外部可点击
        mPopupWindow.setOutsideTouchable(true);
        // 设置可以获取焦点
        mPopupWindow.setFocusable(true);
        // 设置弹窗外可点击
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mTvSelDateTitle = (TextView)contentView.findViewById(R.id.TvTitle);
        View view = contentView.findViewById(R.id.BtnCancel);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                mDatePicker.requestFocus();
            }
        });
        view = contentView.findViewById(R.id.BtnOk);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                mDatePicker.requestFocus();

                // The bounds were already updated as the pickers changed, so this only blocks the
                // query. Cancel just dismisses the popup and keeps any edited bound as it is.
                if (mTimestampFrom >= mTimestampTo) {
                    ToastUtils.showToast(HeaterSgLineChartActivity.this, "结束时间必须大于开始时间");
                    return ;
                }
                GetRecord();
            }
        });
        mDatePicker = (DatePicker)contentView.findViewById(R.id.DatePicker);
        mTimePicker = (TimePicker)contentView.findViewById(R.id.TimePicker);
        // 设置了该属性，最后的显示为 时：分
        mTimePicker.setIs24HourView(true);
        // Only the time listener is set here; the date listener is attached by DatePicker.init
        // each time the popup opens.
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear + 1;
        mDate = dayOfMonth;
        UpdateTime();
    }
    @Override
    public void onTimeChanged(android.widget.TimePicker timePicker, int hour, int minute) {
        mHour = hour;
        mMin = minute;
        UpdateTime();
    }
    void UpdateTime() {
        // The end being edited takes the date and time both pickers show.
        String date = String.format("%d-%02d-%02d %02d:%02d", mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        if (mIsSelFrom) {
            mTimestampFrom = TimeUtils.DateStrToTimestamp(date, "yyyy-MM-dd HH:mm");
            mTvDateFrom.setText(date);
        }
        else {
            mTimestampTo = TimeUtils.DateStrToTimestamp(date, "yyyy-MM-dd HH:mm");
            mTvDateTo.setText(date);
        }
    }

    //时间戳转换日期
    public static String timeStamp2Date(long millis, String format) {
        // A null or empty pattern falls back to the full date and time. Each call builds a new
        // SimpleDateFormat in the default locale and time zone.
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(millis));
    }
}
