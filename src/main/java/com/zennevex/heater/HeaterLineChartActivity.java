/*
 * Shows a heater's temperature records for one device id as a line chart over a chosen time range.
 * onCreate sets the range to the last 24 hours and calls GetRecord, which asks HeaterApi for the
 * records and forwards the reply as a Message to mHandler. The handler turns the "Data" array into
 * chart entries whose x is a millisecond offset from mChartTimestampFrom, and SetData styles and
 * draws them. A bottom popup with date and time pickers edits whichever end mIsSelFrom names,
 * UpdateTime writes that end's timestamp and label, and OK fetches again when the start is before
 * the end.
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
import com.daltenix.Heater.HeaterApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the date and time picker listener, so every picker change reaches
 * UpdateTime.
 */
public class HeaterLineChartActivity extends Activity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener
{
    LineChart mLineChartTemp;

    PopupWindow mPopupWindow;
    DatePicker mDatePicker;
    TimePicker mTimePicker;
    TextView mTvSelDateTitle;

    View mLayoutDateFrom;
    View mLayoutDateTo;

    TextView mTvDateFrom;
    TextView mTvDateTo;

    /**
     * Chooses which end of the range UpdateTime writes: true for the start, false for the end.
     */
    boolean mIsSelFrom;

    Button mBtnRefresh;

    /**
     * Date and time fields hold the last picker values with a 1-based month, though UpdateTime
     * reads the pickers directly instead.
     */
    int mYear;
    int mMonth;
    int mDate;
    int mHour;
    int mMin;

    /**
     * Range ends in epoch milliseconds; GetRecord sends them to the server and the OK button
     * requires mTimestampFrom < mTimestampTo.
     */
    long mTimestampFrom;
    long mTimestampTo;

    String mUid;

    ProgressDialog mProgressDialog;

    // Range start that the plotted x offsets are measured from.
    long mChartTimestampFrom;

    /**
     * Set in onDestroy so a reply that arrives after the activity is gone is ignored instead of
     * touching dead views.
     */
    boolean mDestroyed;

    /**
     * Built during activity construction on the main thread, so it uses the main looper and
     * OnResult replies, from whatever thread HeaterApi calls them on, are handled on the UI
     * thread.
     */
    Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (mDestroyed)
            {
                return false;
            }

            // Only what == 0, the GetRecord reply, is handled; arg1 carries the result code and
            // obj the JSON body.
            if (msg.what == 0)
            {
                if (mProgressDialog != null)
                {
                    // Closes the loading dialog for every reply code, including failures, before
                    // the result is looked at.
                    mProgressDialog.cancel();
                }

                switch (msg.arg1)
                {
                    // Result 0 means the request succeeded, but obj may still be null or lack a
                    // "Data" array.
                    case 0:
                    {
                        if (msg.obj == null)
                        {
                            Log.d("TAG", "GetRecord obj=null");
                            break;
                        }

                        ArrayList<Entry> values = new ArrayList<>();

                        JSONObject jsonObject = (JSONObject)msg.obj;

                        JSONArray array = jsonObject.optJSONArray("Data");

                        if (array == null || array.length() == 0)
                        {
                            // An empty range leaves the chart as it was and only shows a toast
                            // that there are no records for this period.
                            ToastUtils.showToast(HeaterLineChartActivity.this, "此时间段内没有数据记录");
                            return false;
                        }

                        // Copied here, not in GetRecord, so the base matches the range this reply
                        // was parsed against even if the user has since edited the start in the
                        // picker.
                        mChartTimestampFrom = mTimestampFrom;

                        for (int i = 0; i < array.length(); i++)
                        {
                            // X is an offset in milliseconds from mChartTimestampFrom, not an absolute
                            // time. For example, a record 2 hours after the range start gets x =
                            // 7,200,000. The axis formatter adds mChartTimestampFrom back, so the two
                            // must use the same value.
                            long time = TimeUtils.DateStrToTimestamp(array.optJSONObject(i).optString("Time"), "yyyy-MM-dd HH:mm:ss") - mChartTimestampFrom;

                            // optDouble gives NaN when "Temp" is missing or not numeric, and the
                            // NaN is plotted as is.
                            double val = array.optJSONObject(i).optDouble("Temp");

                            values.add(new Entry(time, (float)val));
                        }

                        SetData(mLineChartTemp, values, "温度数据");
                    }
                    break;
                    // Result -3 shows a toast that the server cannot be reached; other codes are
                    // dropped without a message.
                    case -3:
                    {
                        ToastUtils.showToast(HeaterLineChartActivity.this, "抱歉，无法连到后台服务器，请检查网络连接!");
                    }
                    break;
                    default:
                        break;
                }
            }

            return false;
        }
    });

    /**
     * Callers should start the activity with this intent so the "Uid" extra that onCreate reads is
     * set.
     */
    public static Intent BuildIntent(Context context, String uid)
    {
        Intent intent = new Intent(context, HeaterLineChartActivity.class);

        intent.putExtra("Uid", uid);

        return intent;
    }

    /**
     * Reads the same "Uid" extra that onCreate reads inline.
     */
    void GetIntentData()
    {
        Intent intent = getIntent();

        mUid = intent.getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before ViewInit looks up views by id.
        setContentView(R.layout.activity_heater_linechart);

        Intent intent = getIntent();

        mUid = intent.getStringExtra("Uid");

        // ViewInit runs before InitPopupWindow; its click listeners use mDatePicker and
        // mPopupWindow, which exist by the time a user can tap.
        ViewInit();

        Calendar c = Calendar.getInstance();

        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to store a 1-based month.
        mMonth = 1 + c.get(Calendar.MONTH);
        mDate = c.get(Calendar.DAY_OF_MONTH);

        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMin = c.get(Calendar.MINUTE);

        mTimestampTo = TimeUtils.DateToTimestamp(c.getTime());
        // 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int before being widened for
        // the subtraction.
        mTimestampFrom = mTimestampTo - 24 * 3600 * 1000;

        mTvDateFrom.setText(TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm"));
        mTvDateTo.setText(TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm"));

        InitPopupWindow();

        // Fetches the default last-24-hours range at once so the chart fills without user action.
        GetRecord();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mDestroyed = true;
        // Clears queued replies; mDestroyed covers replies posted after this point.
        mHandler.removeCallbacksAndMessages(null);

        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // mPopupWindow is created in onCreate through InitPopupWindow, so it is non-null here.
        if (mPopupWindow.isShowing())
        {
            mPopupWindow.dismiss();
        }
        else
        {
            super.onBackPressed();
        }
    }

    void GetRecord()
    {
        // Each call opens a new dialog; it can be cancelled with the back key but not by touching
        // outside it, and the handler cancels it when the reply arrives.
        mProgressDialog = ProgressDialog.show(HeaterLineChartActivity.this, "装载数据", "正在装载数据，请稍候...", true, true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Both ends are sent as "yyyy-MM-dd HH:mm:ss" strings, the same pattern the handler uses
        // to parse each record's "Time".
        HeaterApi.getInstance().GetRecord(mUid,
                                          TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm:ss"),
                                          TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm:ss"),
                                          new HeaterApi.GetRecordRsp()
                                          {
                                              @Override
                                              public void OnResult(int result, JSONObject jsonObject)
                                              {
                                                  // Only the result code and JSON are passed on; all
                                                  // parsing waits for the UI thread.
                                                  Message msg = new Message();

                                                  msg.what = 0;
                                                  msg.arg1 = result;
                                                  msg.obj = jsonObject;

                                                  mHandler.sendMessage(msg);
                                              }
                                          });
    }

    /**
     * Plots 100 synthetic points 10,000 ms apart with y from 28 to 31.96, since
     * random.nextInt(100) * 4 / 100 spans 0 to 3.96.
     */
    void TestData()
    {
        ArrayList<Entry> values = new ArrayList<>();

        Random random = new Random();

        for (int i = 0; i < 100; i++)
        {
            long x = i * 1000 * 10;
            double v = 28 + (double)(random.nextInt(100) * 4) / (double)100;

            Log.d("TAG", "xVal=" + x);
            values.add(new Entry(x, (float)v));
        }

        ArrayList<Entry> values2 = new ArrayList<>();

        for (long x = 0; x < (mTimestampTo - mTimestampFrom) / 1000; x += 60)
        {
            float v = 50 + random.nextInt(10);
            values2.add(new Entry(x, v));
        }

        SetData(mLineChartTemp, values, "温度数据");
    }

    void ViewInit()
    {
        mLineChartTemp = findViewById(R.id.LineChartTemp);

        Description desc = new Description();
        desc.setText("温度数据");
        desc.setTextColor(Color.RED);
        desc.setTextSize(14);

        mLineChartTemp.setDescription(desc);
        mLineChartTemp.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
        {
            @Override
            public void onValueSelected(Entry e, Highlight h)
            {
                // Pans the chart over 500 ms to center the tapped entry, using the axis its
                // dataset is bound to.
                mLineChartTemp.centerViewToAnimated(e.getX(), e.getY(), mLineChartTemp.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(), 500);
            }

            @Override
            public void onNothingSelected()
            {

            }
        });

        // Shown until SetData first gives the chart data, and stays if the first query returns
        // nothing.
        mLineChartTemp.setNoDataText("正在装载数据...");

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mLayoutDateFrom = findViewById(R.id.LayoutDateFrom);
        mLayoutDateFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Set before the pickers are filled so any UpdateTime call they trigger writes the
                // start, not the end.
                mIsSelFrom = true;

                Date date = TimeUtils.TimestampToDate(mTimestampFrom);

                // Date.getMonth is 0-based like DatePicker's month, so it is passed without
                // adjustment, while getYear counts from 1900 and needs the offset.
                mDatePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), HeaterLineChartActivity.this);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());

                mTvSelDateTitle.setText("开始时间");
                mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        mLayoutDateTo = findViewById(R.id.LayoutDateTo);
        mLayoutDateTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same as the start handler, but aims picker changes at the end timestamp.
                mIsSelFrom = false;

                Date date = TimeUtils.TimestampToDate(mTimestampTo);

                mDatePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), HeaterLineChartActivity.this);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());

                mTvSelDateTitle.setText("结束时间");
                mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        mTvDateFrom = findViewById(R.id.TvDateFrom);
        mTvDateTo = findViewById(R.id.TvDateTo);

        mBtnRefresh = findViewById(R.id.BtnRefresh);
        mBtnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Fetches using whatever range is currently stored, without the start-before-end
                // check the OK button makes.
                GetRecord();
            }
        });
    }

    void SetData(LineChart lineChart, ArrayList<Entry> values, String title)
    {
        // Empty or null input leaves the chart unchanged.
        if (values != null && values.size() > 0)
        {
            // The starting sentinels are passed by any real temperature, so the loop always
            // replaces both.
            float max = -10000;
            float min = 100000;

            // calculate min and max value
            for (Entry val : values)
            {
                if (max < val.getY())
                {
                    max = val.getY();
                }
                if (min > val.getY())
                {
                    min = val.getY();
                }
            }

            // Pads the y range by its own span on each side, plus 1 below. For readings from 26 to
            // 28 the span is 2, so the axis runs from 23 to 31; a single reading of 27 gives a
            // span of 0 and an axis from 26 to 28.
            float calcAxisExtraValue = max - min;
            float maxAxisValue = max + calcAxisExtraValue;
            float minAxisValue = min - calcAxisExtraValue;

            // Reusing the first dataset keeps its styling and only swaps the entries; title is
            // used only when a dataset is first created.
            if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0)
            {
                LineDataSet set1 = (LineDataSet)lineChart.getData().getDataSetByIndex(0);
                set1.setValues(values);

                lineChart.getData().notifyDataChanged();

                lineChart.notifyDataSetChanged();
            }
            else
            {
                // create a dataset
                LineDataSet set1 = new LineDataSet(values, title);

                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                set1.setColor(Color.WHITE);
                set1.setLineWidth(0.5f);
                set1.setDrawCircles(false);
                set1.setDrawValues(false);
                set1.setFillAlpha(65);
                set1.setFillColor(Color.GREEN);
                set1.setDrawCircleHole(false);
                set1.setFillColor(Color.BLUE);

                // set the filled area
                set1.setDrawFilled(true);

                // Cubic Bezier mode draws a smoothed curve through the points rather than straight
                // segments.
                set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set1.setCubicIntensity(0.3f);

                // set color of filled area
                if (Build.VERSION.SDK_INT >= 18)
                {
                    // On API 18 and above the fill uses a drawable instead of a flat color.
                    set1.setFillDrawable(getResources().getDrawable(R.drawable.fade_red));
                }
                else
                {
                    set1.setFillColor(Color.BLACK);
                }

                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                // add ds to interface
                dataSets.add(set1);

                // create a data object with the datasets
                LineData data = new LineData(dataSets);

                // set data
                data.setValueTextColor(Color.YELLOW);
                data.setValueTextSize(9f);

                lineChart.setData(data);
            }

            Legend legend = lineChart.getLegend();
            legend.setForm(Legend.LegendForm.LINE);
            legend.setTextSize(11f);
            legend.setTextColor(Color.WHITE);
            legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setTextSize(11f);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawGridLines(true);
            xAxis.setDrawAxisLine(true);
            xAxis.setLabelCount(4);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // A new formatter is set on every call and reads mChartTimestampFrom when labels are
            // drawn, so labels follow the range of the latest reply.
            xAxis.setValueFormatter(new IAxisValueFormatter()
            {
                @Override
                public String getFormattedValue(float value, AxisBase axis)
                {
                    // x values are offsets from the start of the queried range
                    long ts = (long)value + mChartTimestampFrom;

                    // Labels show month and day only, so points within the same day share one
                    // label text.
                    return timeStamp2Date(ts, "MM-dd");
                }
            });

            YAxis axisLeft = lineChart.getAxisLeft();
            axisLeft.setTextColor(Color.WHITE);
            // Applies the padded range from above, widened by another 1 at each end.
            axisLeft.setAxisMaxValue(maxAxisValue + 1);
            axisLeft.setAxisMinValue(minAxisValue - 1);
            axisLeft.setDrawGridLines(true);
            axisLeft.setDrawAxisLine(true);
            axisLeft.setGranularityEnabled(true);
            axisLeft.setLabelCount(100);
            axisLeft.enableGridDashedLine(10f, 10f, 0f);

            YAxis rightAxis = lineChart.getAxisRight();
            // Only the left axis is shown, matching the LEFT dependency given to the dataset.
            rightAxis.setEnabled(false);

            lineChart.setNoDataTextColor(Color.WHITE);

            // enable touch gestures
            lineChart.setTouchEnabled(true);

            lineChart.setDragDecelerationFrictionCoef(0.9f);

            // enable scaling and dragging
            lineChart.setDragEnabled(true);
            lineChart.setScaleEnabled(true);
            lineChart.setDrawGridBackground(false);
            lineChart.setHighlightPerDragEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            lineChart.setPinchZoom(false);
            lineChart.setBackgroundColor(0xEEEEEE);
            lineChart.setVisibleXRangeMinimum(10f);


            // Replays the horizontal draw animation on every update.
            lineChart.animateX(1000); // animate horizontal 1000 mills

            lineChart.setTouchEnabled(true);
            lineChart.setDragEnabled(true);
            lineChart.setScaleEnabled(true);
        }
    }

    void InitPopupWindow()
    {
        // The picker view is inflated once and reused each time the popup is shown.
        LayoutInflater inflater = (LayoutInflater)super.getSystemService(LAYOUT_INFLATER_SERVICE);

        View dateSelView = inflater.inflate(R.layout.date_sel, null);

        // 创建一个PopupWindow
        // 参数1:contentView 指定PopupWindow的内容
        // 参数2:width 指定PopupWindow的width
        // 参数3:height 指定PopupWindow的height

        mPopupWindow = new PopupWindow(dateSelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置动画
        mPopupWindow.setAnimationStyle(R.style.AnimationBottomFade);

        // 设置点击窗口外边窗口消失
        mPopupWindow.setOutsideTouchable(true);

        // 设置该PopupWindow是否能获得焦点(默认为false)
        mPopupWindow.setFocusable(true);

        // 设置该PopupWindow的背景
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mTvSelDateTitle = dateSelView.findViewById(R.id.TvTitle);

        // Cancel only closes the window; changes already written by UpdateTime while the pickers
        // moved stay in place.
        dateSelView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPopupWindow.dismiss();
                mDatePicker.requestFocus();
            }
        });

        dateSelView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The range was already updated as the pickers moved, so OK only validates it and
                // refetches.
                mPopupWindow.dismiss();
                mDatePicker.requestFocus();

                if (mTimestampFrom < mTimestampTo)
                {
                    GetRecord();
                }
                else
                {
                    ToastUtils.showToast(HeaterLineChartActivity.this, "结束时间必须大于开始时间");
                }
            }
        });

        mDatePicker = dateSelView.findViewById(R.id.DatePicker);

        mTimePicker = dateSelView.findViewById(R.id.TimePicker);
        // 24-hour mode makes getCurrentHour return 0 to 23, matching the HH pattern UpdateTime
        // builds.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        mYear = year;
        // The picker's month is 0-based, so it is stored 1-based here.
        mMonth = monthOfYear + 1;
        mDate = dayOfMonth;

        UpdateTime();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
        mHour = hourOfDay;
        mMin = minute;

        UpdateTime();
    }

    /**
     * The end being edited takes the date and time both pickers show.
     */
    void UpdateTime()
    {
        // Reads both pickers rather than the fields, so a date change keeps the shown time and a
        // time change keeps the shown date; %02d pads, turning 9:05 into "09:05". Seconds are
        // dropped, so the stored timestamp falls on a whole minute.
        String strDate = String.format("%d-%02d-%02d %02d:%02d", mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());

        if (mIsSelFrom)
        {
            mTimestampFrom = TimeUtils.DateStrToTimestamp(strDate, "yyyy-MM-dd HH:mm");
            mTvDateFrom.setText(strDate);
        }
        else
        {
            mTimestampTo = TimeUtils.DateStrToTimestamp(strDate, "yyyy-MM-dd HH:mm");
            mTvDateTo.setText(strDate);
        }
    }

    /**
     * millis is in milliseconds, as Date expects. A null or empty format falls back to the full
     * date-time pattern. A new formatter is built per call, so no SimpleDateFormat instance is
     * shared.
     */
    public static String timeStamp2Date(long millis, String format)
    {
        // Used by the x axis formatter with "MM-dd".
        if (format == null || format.isEmpty())
        {
            format = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        String sd = sdf.format(new Date(millis));

        return sd;
    }

}
