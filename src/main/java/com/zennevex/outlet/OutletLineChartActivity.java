/*
 * Shows a line chart of temperature records for one outlet device over a chosen time window, which
 * defaults to the 24 hours before the activity opens. GetRecord sends the window to OutletApi, and
 * the callback posts the result to mHandler, which turns each record into a chart entry and passes
 * the list to SetData. The two date rows open a shared date/time popup, and mIsSelFrom decides
 * which end of the window the picker edits. mTimestampFrom is the base for every x value, so
 * entries and axis labels depend on it staying fixed between fetching and drawing.
 */
package com.zennevex.outlet;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.Legend.LegendPosition;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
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
import com.daltenix.Outlet.OutletApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the picker listeners itself so that every wheel change updates the edited end of the
 * window at once.
 */
public class OutletLineChartActivity extends Activity implements OnDateChangedListener, OnTimeChangedListener {
	// Widgets
	View 				mLayoutDateFrom;
	View 				mLayoutDateTo;
	LineChart 			mLineChartTemp;
	TextView			mTvDateFrom;
	TextView			mTvDateTo;
	TextView			mTvSelDateTitle;
	Button				mBtnRealTime;
	Button				mBtnRefresh;
	ProgressDialog		mProgressDialog;
	// Others
	boolean				mIsSelFrom;	
	String				mUid;
	
	PopupWindow 		mPopupWindow;
	DatePicker 			mDatePicker;
	TimePicker			mTimePicker;
	
	/**
	 * These hold the last picker values, with mMonth 1-based, but UpdateTime reads the pickers
	 * directly rather than these fields.
	 */
	int					mYear;
	int					mMonth;
	int					mDate;
	int					mHour;
	int					mMin;
	
	/**
	 * Window bounds in epoch milliseconds; both are sent to the server and mTimestampFrom is also
	 * the zero point of the chart's x axis.
	 */
	long				mTimestampFrom;
	long				mTimestampTo;
	
	/**
	 * Created at field initialisation on the UI thread, so API callbacks posted here can touch
	 * views; what 0 marks a GetRecord result, arg1 carries its error code and obj the JSON reply.
	 */
	Handler	mHandler	=	new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if( msg.what == 0 ) {
				if(mProgressDialog!=null ) 
					mProgressDialog.cancel();
				
				JSONArray ja;
				JSONObject obj;
				// Error 0 means success and -3 means the server could not be reached; any other
				// code is ignored without a message.
				switch (msg.arg1) {
				case 0:
					if( msg.obj == null ) {
						Log.d("TAG", "GetRecord obj=null");
						break;
					}
					ArrayList<Entry> aryTemp = new ArrayList<Entry>();
					obj = (JSONObject) msg.obj;
					
					// An empty or missing "Data" array shows a toast and leaves whatever the chart
					// already displays.
					ja = obj.optJSONArray("Data");
					if( ja == null || ja.length()==0 ) {
						ToastUtils.showToast(OutletLineChartActivity.this, "此时间段内没有数据记录");
						return false;
					}
					
					for(int i=0; i<ja.length(); i++) {
						String strTime = ja.optJSONObject(i).optString("time");
						long stamp = TimeUtils.DateStrToTimestamp(strTime, "yyyy-MM-dd HH:mm:ss");
						// X values are milliseconds relative to the window start, so a record 90
						// minutes after the start becomes x = 5,400,000.
						stamp = stamp - mTimestampFrom;
						
						double t = ja.optJSONObject(i).optDouble("temp");
						aryTemp.add(new Entry(stamp, (float) t));
					}
					SetData(mLineChartTemp, aryTemp, "温度数据");
					
					break;
				case -3:
					ToastUtils.showToast(OutletLineChartActivity.this, "抱歉，无法连到后台服务器，请检查网络连接!");
					break;
				default:
					break;
				}
			}
			
			return false;
		}
	});
	
	/**
	 * Builds the intent that opens this chart; the device uid travels as the "Uid" extra that
	 * onCreate reads back.
	 */
	public static Intent BuildIntent( Context context , String Uid) {
		Intent Ret = new Intent(context, OutletLineChartActivity.class);
		Ret.putExtra("Uid", Uid);
		return Ret;
	}

	
	void GetIntentData() {
		mUid			=	getIntent().getStringExtra("Uid");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outlet_linechart);
		
		mUid = getIntent().getStringExtra("Uid");
		
		ViewInit();
		
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added to store a 1-based month.
		mMonth = calendar.get(Calendar.MONTH)+1;
		mDate = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMin = calendar.get(Calendar.MINUTE);
		mTimestampTo = TimeUtils.DateToTimestamp(calendar.getTime());
		// 24*60*60*1000 = 86,400,000 ms, so the first query covers the day up to now.
		mTimestampFrom = mTimestampTo - (24*60*60*1000);	// 默认时间间隔为一天
		
		mTvDateFrom.setText(TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm"));
		mTvDateTo.setText(TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm"));
		
		// Must run before GetRecord and before any date row is tapped, because those paths use the
		// popup and its pickers.
		InitPopupWindow();
		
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
		// Drops pending result messages so a late API reply does not update views or dialogs of a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if(mProgressDialog!=null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open date popup first and only leaves the activity when no popup is
		// showing.
		if( this.mPopupWindow.isShowing() ){
			mPopupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}
	
	void GetRecord() {
		// Cancelable by the back key but not by outside touch; the handler cancels it when the
		// result arrives.
		mProgressDialog = ProgressDialog.show(this, "装载数据", "正在装载数据，请稍候...", true, true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		OutletApi.getInstance().GetRecord(mUid, 
											TimeUtils.TimestampToDateStr(mTimestampFrom, "yyyy-MM-dd HH:mm:ss"), 
											TimeUtils.TimestampToDateStr(mTimestampTo, "yyyy-MM-dd HH:mm:ss"), 
											new OutletApi.GetRecordRsp() {
			@Override
			public void OnResult(int Error, JSONObject obj) {
				// The API callback only packages the result and posts it, leaving all view work to
				// mHandler.
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = Error;
				msg.obj = obj;
				mHandler.sendMessage(msg);
				
			}
		});
	}
	
	/**
	 * Builds random readings for drawing the chart without a server: nextInt(100)*4/100 gives 0 to
	 * 3.96, so values fall between 28 and 31.96, spaced 10,000 ms apart.
	 */
	void TestData() {
		ArrayList<Entry> values = new ArrayList<Entry>();
		
		Random r = new Random();
		for (int i = 0; i < 100; i++) {
			float val = (float) (28 + (((double)(r.nextInt(100)*4))/100));
			long xVal = i*1000*10;
			Log.d("TAG", "xVal="+xVal);
			values.add(new Entry(xVal, val));
		}
		ArrayList<Entry> values1 = new ArrayList<Entry>();
		for(long t=0; t<(mTimestampTo-mTimestampFrom)/1000; t+=60 ) {	// 60 second
			float val = 50+r.nextInt(10); 
			values1.add(new Entry(t, val));
		}
		
		SetData(mLineChartTemp, values, "温度数据");
	}
	
	
	void ViewInit() {
		mLineChartTemp		=	(LineChart) findViewById(R.id.LineChartTemp);
		Description desTemp = new Description();
		desTemp.setText("温度数据");
		desTemp.setTextColor(Color.RED);
		desTemp.setTextSize(14f);
		mLineChartTemp.setDescription(desTemp);
		// Tapping a point scrolls the chart over 500 ms to centre that point on its data set's
		// axis.
		mLineChartTemp.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				ILineDataSet set = mLineChartTemp.getData().getDataSetByIndex(h.getDataSetIndex());
				mLineChartTemp.centerViewToAnimated(e.getX(), e.getY(), set.getAxisDependency(), 500);
			}

			@Override
			public void onNothingSelected() {
			}
		});
		mLineChartTemp.setNoDataText("正在装载数据...");
		
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mLayoutDateFrom		=	findViewById(R.id.LayoutDateFrom);
		mLayoutDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the start as the end being edited, then seeds the pickers from the current
				// start time; Date.getYear counts from 1900 and getMonth is zero-based, matching
				// DatePicker.init.
				mIsSelFrom = true;
				Date date = TimeUtils.TimestampToDate(mTimestampFrom);
				// Passing this activity registers it as the date listener, so later date changes
				// reach onDateChanged.
				mDatePicker.init(date.getYear()+1900, date.getMonth(), date.getDate(), OutletLineChartActivity.this);
				mTimePicker.setCurrentHour( date.getHours() );
				mTimePicker.setCurrentMinute( date.getMinutes() );
				
				mTvSelDateTitle.setText("开始时间");
				mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		mLayoutDateTo		=	findViewById(R.id.LayoutDateTo);
		mLayoutDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the start row, but the pickers are seeded from the end time and
				// edits go to mTimestampTo.
				mIsSelFrom = false;
				Date date = TimeUtils.TimestampToDate(mTimestampTo);
				mDatePicker.init(date.getYear()+1900, date.getMonth(), date.getDate(), OutletLineChartActivity.this);
				mTimePicker.setCurrentHour( date.getHours() );
				mTimePicker.setCurrentMinute( date.getMinutes() );
				
				mTvSelDateTitle.setText("结束时间");
				mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		mTvDateFrom		=	(TextView)findViewById(R.id.TvDateFrom);
		mTvDateTo		=	(TextView)findViewById(R.id.TvDateTo);
		
		mBtnRefresh =	(Button)findViewById(R.id.BtnRefresh);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetRecord();
			}
		});
	}

	
	/**
	 * Replaces the values of an existing first data set, or else builds a styled data set, then
	 * styles the legend and axes each time. An empty or null list returns at once and leaves the
	 * chart untouched.
	 */
	void SetData(LineChart chart, ArrayList<Entry> values, String label ) {
		if( values==null || values.size()<=0 )
			return;
		
		float yMax = -10000;
		float yMin = 100000;
		
		for(Entry item : values) {
			if( yMax < item.getY() )
				yMax = item.getY();
			if( yMin > item.getY() )
				yMin = item.getY();
		}

		// Pads the y range by its own spread on each side: readings 28 to 30 give a spread of 2,
		// bounds 26 and 32, then 25 and 33 on the axis after the ±1 below. Equal readings give a
		// spread of 0 and only the ±1 margin.
		float err = yMax - yMin;
		yMax = yMax + err;
		yMin = yMin - err;
		
		// Reusing data set 0 keeps its styling and avoids rebuilding the chart on each refresh.
		if( chart.getData()!=null && chart.getData().getDataSetCount()>0 ) {
			((LineDataSet)chart.getData().getDataSetByIndex(0)).setValues(values);
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		} else {
			LineDataSet set1 = new LineDataSet(values, label);
			set1.setAxisDependency(AxisDependency.LEFT);
			set1.setColor(Color.WHITE);
			set1.setLineWidth(0.5f);
			set1.setDrawCircles(false);
			set1.setDrawValues(false);
			set1.setFillAlpha(65);
			set1.setFillColor(Color.GREEN);
			set1.setDrawCircleHole(false);
			
			set1.setFillColor(Color.BLUE);
			set1.setDrawFilled(true);
			set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
			set1.setCubicIntensity(0.3f);
			
			// Drawable fills need API 18 or later, so older devices get a plain black fill
			// instead.
			if (Build.VERSION.SDK_INT >= 18) {
	            set1.setFillDrawable(getResources().getDrawable(R.drawable.fade_red));
	        } else {
	            set1.setFillColor(Color.BLACK);
	        }

			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1);

			LineData data1 = new LineData(dataSets);
			data1.setValueTextColor(Color.YELLOW);
			data1.setValueTextSize(9f);

			chart.setData(data1);
		}
		
		Legend l = chart.getLegend();
		l.setForm(LegendForm.LINE);
		l.setTextSize(11f);
		l.setTextColor(Color.WHITE);
		l.setPosition(LegendPosition.BELOW_CHART_LEFT);
		
		XAxis xAxis1 = chart.getXAxis();
		xAxis1.setTextSize(11f);
		xAxis1.setTextColor(Color.WHITE);
		xAxis1.setDrawGridLines(true);
		xAxis1.setDrawAxisLine(true);
		xAxis1.setLabelCount(4);
		xAxis1.setPosition(XAxis.XAxisPosition.BOTTOM);
		// Copied into a final local so the anonymous formatter can use it; labels show only month
		// and day, so ticks within a single day can share a label.
		final long baseTimestamp = mTimestampFrom;
		xAxis1.setValueFormatter( new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// Turns the relative x back into an absolute time. The start time is taken when
				// the data is set, so later edits do not relabel the data already shown.
				return timeStamp2Date( (long) value+baseTimestamp, "MM-dd");
			}
		});
		
		
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTextColor(Color.WHITE);
		leftAxis.setAxisMaxValue(yMax+1);
		leftAxis.setAxisMinValue(yMin-1);
		leftAxis.setDrawGridLines(true);
		leftAxis.setDrawAxisLine(true);
		leftAxis.setGranularityEnabled(true);
		leftAxis.setLabelCount(100);
		leftAxis.enableGridDashedLine(10f, 10f, 0f);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);
		
		chart.setNoDataTextColor(Color.WHITE);
		chart.setTouchEnabled(true);
		chart.setDragDecelerationFrictionCoef(0.9f);
		// enable scaling and dragging
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setDrawGridBackground(false);
		chart.setHighlightPerDragEnabled(true);
		// if disabled, scaling can be done on x- and y-axis separately
		chart.setPinchZoom(false);
		// set a background color
		chart.setBackgroundColor(0x00EEEEEE);
		
		// 设置x轴最小可见范围
		chart.setVisibleXRangeMinimum(10);
		chart.animateX(1000);
		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
	}
	
	// Initial DateTime PopupWindow 
	void InitPopupWindow() {
		// The popup is built once and reused by both date rows; only its title and picker values
		// change per opening.
		LayoutInflater mInflater = (LayoutInflater)super.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view 		= mInflater.inflate( R.layout.date_sel, null);
		mPopupWindow	=	new PopupWindow( view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		mPopupWindow.setAnimationStyle(R.style.AnimationBottomFade);         
		mPopupWindow.setOutsideTouchable(true);   
		mPopupWindow.setFocusable(true);   
	    // Having a background drawable together with outside touch lets taps outside the popup
	    // dismiss it.
	    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	    
	    mTvSelDateTitle = (TextView) view.findViewById(R.id.TvTitle);
	    
		// Cancel only closes the popup; the edited end already took each picker change through
		// UpdateTime, so its value is not restored.
		view.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				mDatePicker.requestFocus();
			}
		});
		view.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				mDatePicker.requestFocus();
				// A new fetch runs only for a non-empty window with start before end; otherwise a
				// toast is shown and the edited value stays in place.
				if( mTimestampFrom < mTimestampTo )
					GetRecord();
				else
					ToastUtils.showToast(OutletLineChartActivity.this, "结束时间必须大于开始时间");
			}
		});
		
		mDatePicker = (DatePicker) view.findViewById(R.id.DatePicker);
		mTimePicker = (TimePicker) view.findViewById(R.id.TimePicker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setOnTimeChangedListener(this);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		mMonth = monthOfYear+1;
		mDate = dayOfMonth;
		UpdateTime();
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMin = minute;
		UpdateTime();
	}
	
	/**
	 * The end being edited takes the date and time both pickers show.
	 */
	void UpdateTime() {
		// DatePicker months are zero-based, hence +1; seconds are not included, so the chosen
		// bounds have minute precision and the text matches the format used by onCreate.
		String strDate = String.format("%d-%02d-%02d %02d:%02d", mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		if( mIsSelFrom ) {
			mTimestampFrom = TimeUtils.DateStrToTimestamp(strDate, "yyyy-MM-dd HH:mm");
			mTvDateFrom.setText(strDate);
		} else {
			mTimestampTo   = TimeUtils.DateStrToTimestamp(strDate, "yyyy-MM-dd HH:mm");
			mTvDateTo.setText(strDate);
		}
	}
	
	/**
	 * A null or empty pattern falls back to full date and time; a new SimpleDateFormat is built
	 * per call with the default locale and time zone.
	 */
	public static String timeStamp2Date(long ts, String formatStr){
	    if(formatStr == null || formatStr.isEmpty()) {
	        formatStr = "yyyy-MM-dd HH:mm:ss";
	    }

	    SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
	    return sdf.format(new Date(ts));
	}
}
