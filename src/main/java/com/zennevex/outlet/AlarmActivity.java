/*
 * Shows and edits the timer entries of one switch of an outlet, named by the Uid and SwNo extras
 * that BuildIntent packs and GetIntent reads back. Entries live in one flat list where each timer
 * takes two neighbouring slots: a start entry at an even index and an end entry right after it.
 * onCreate loads the entries through OutletApi.GetParam, and ListViewAdapter shows one row per
 * pair. Clicks, long presses and results from AlarmEditActivity change the list in memory and set
 * mIsModify. Nothing reaches the device until saveTimesData sends the whole list through SetParam,
 * and leaving with unsaved changes asks first.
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
import com.daltenix.Outlet.OutletApi;
import com.daltenix.Outlet.OutletDevice;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends Activity implements View.OnClickListener 
{
	public static Intent BuildIntent(Context context, String Uid, int SwNo)
	{
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.putExtra("Uid", Uid);
		intent.putExtra("SwNo", SwNo);
		return intent;
	}
	
	String mUid;
	int mSwNo;
    
	private void GetIntent() 
	{
		mUid = getIntent().getStringExtra("Uid");
		// If the extra is missing, SwNo falls back to -1, so no alarm flag is set in the GetParam
		// request built in onCreate.
		mSwNo = getIntent().getIntExtra("SwNo", -1);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
		GetIntent();
		ViewInit();
		//取数据
        mLoadingDialog = new LoadingDialog(this, "加载中,请稍候..");
		mLoadingDialog.show();
		ts=0;
		mIsModify = false;
		
		OutletApi.MsgGetParamCmd cmd = new OutletApi.MsgGetParamCmd();
		// Only switch numbers 0 to 3 select an alarm table; for any other value the request
		// carries no alarm flag.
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
		default:
			break;
		}
		
		OutletApi.getInstance().GetParam(mUid, cmd, new OutletApi.GetParamRsp() 
		{	
			@Override
			public void OnResult(String Did, final int Result, final OutletApi.MsgGetParamRsp Param) 
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mLoadingDialog.close();
						if(Result != 0)
						{
							Log.d("TAG", "FtGetParam Result="+Result);
							ToastUtils.showToast(AlarmActivity.this,"加载失败!");
							finish();
							return;
						}
						// With no alarm block in the reply, the list and the empty-list tip are
						// left as they were.
						if(Param.swAlaram == null)
						{
							Log.d("TAG", "Param.swAlaram=null");
							return;
						}
						mSwAlarmEntryList.clear();
						// A reply for another switch clears the list and refreshes the rows, but
						// leaves the tip's visibility unchanged.
						if(mSwNo != Param.swAlaram.SwNo)
						{
							Log.d("TAG", "SwNo不对\n");
							mListViewAdapter.notifyDataSetChanged();
							return;
						}
						// 只保留有效的条目
						for(int i=0; i<Param.swAlaram.SwAlarmEntryArray.length; i++)
						{
 							if(Param.swAlaram.SwAlarmEntryArray[i].IsValid())
 							{
 								mSwAlarmEntryList.add(Param.swAlaram.SwAlarmEntryArray[i]);
 							}
						}
						// Sorting runs before notifyDataSetChanged so the rows appear ordered by
						// start time.
						ascendingOrder();
						mListViewAdapter.notifyDataSetChanged();
						if(mSwAlarmEntryList.size()==0){
							mTips.setVisibility(View.VISIBLE);
						}else{
							mTips.setVisibility(View.GONE);
						}
					}
				});
			}
		});

		mTvSwName.setText(OutletDevice.GetSwTitle(mUid, mSwNo));
		UserInfo.getInstance().GetOutletDev(mUid);
		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onDestroy() 
	{
	
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
    View mTips;
	TextView mTvSwName;
    ListView mListView;
    void ViewInit()
    {
    	findViewById(R.id.Back).setOnClickListener(this);
    	findViewById(R.id.Add).setOnClickListener(this);
    	mTvSwName = (TextView) findViewById(R.id.TvSwName);
    	mTips=findViewById(R.id.LayoutTips);
    	mListView = (ListView) findViewById(R.id.ListView);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
			{
				// Row positions map to the even start slot, so row 2 reads slots 4 and 5.
				mCurrentSwAlarmEntryIndex=position*2;
				OutletApi.Sw_Alarm_Entry SwAlarmEntry = mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex);
				int hour1=mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex).Hour;
				int hour2=mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex+1).Hour;
				int min1=mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex).Min;
				int min2=mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex+1).Min;
				Intent intent = AlarmEditActivity.BuildIntent(AlarmActivity.this, mUid,mSwNo, false, SwAlarmEntry,hour1,hour2,min1,min2);
				ArrayList<Integer> intList=new ArrayList<Integer>();
				// Collects the start and end times of every other pair as Hour*100+Min keys, so
				// 08:05 becomes 805; the entries of the pair being edited are left out.
				for(int i=0;i<mSwAlarmEntryList.size();i++){
					int hm=mSwAlarmEntryList.get(i).Hour*100+mSwAlarmEntryList.get(i).Min;
					if(mCurrentSwAlarmEntryIndex!=i&&mCurrentSwAlarmEntryIndex+1!=i){
						intList.add(hm);
					}
				}
				intent.putIntegerArrayListExtra("intList", intList);
				startActivityForResult(intent, 0);
			}
		});
    	mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
    	{
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View itemView,final int position, long id) 
    		{
    			new AlertDialog.Builder(AlarmActivity.this,R.style.Theme_AppCompat_DayNight_Dialog_Alert)
   				.setTitle("提示")
   				.setMessage("您真的要删除该定时器吗?")
   				.setNegativeButton("取消", new DialogInterface.OnClickListener() 
   				{
   					@Override
   					public void onClick(DialogInterface dialog, int which) 
   					{
   						
   					}
   				})
   				.setPositiveButton("确定", new DialogInterface.OnClickListener() 
   				{
   					public void onClick(DialogInterface dialog, int which) 
   					{
   						// 每一行对应列表中相邻的两个条目
   						int index = position*2;
   						// The end entry is removed first because removing the start entry first
   						// would shift the end entry down into the same index.
   						mSwAlarmEntryList.remove(index+1);
   						mSwAlarmEntryList.remove(index);
   						ascendingOrder();
   						mListViewAdapter.notifyDataSetChanged();
   						if(mSwAlarmEntryList.size()==0){
   							mTips.setVisibility(View.VISIBLE);
   						}
   						mIsModify = true;
   					}})
   				.create().show();
   		
    			return true;
    		}
    	});
    	findViewById(R.id.Add1).setOnClickListener(this);
    }

    
    
	/**
	 * Alarm Set
	 */
    OutletApi.SwAlarm mSwAlarm;
    /**
     * Holds the start slot of the pair open in the editor; -1 means a new pair is being added.
     */
    int mCurrentSwAlarmEntryIndex = -1;
    
    /**
     * Pairs are kept together by index, so its size is expected to stay even; getCount and getView
     * both depend on that.
     */
    List<OutletApi.Sw_Alarm_Entry> mSwAlarmEntryList = new ArrayList<OutletApi.Sw_Alarm_Entry>();
    
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.Back:
			if(mIsModify){ DataTipsDialog(); }else{ onBackPressed();}
			break;
		case R.id.Add:
			// Saves the list without leaving the screen.
			saveTimesData(false);
			break;
		case R.id.Add1:
			// 16 slots is 8 pairs, the limit the toast reports.
			if(mSwAlarmEntryList.size()<16)
			{
				mCurrentSwAlarmEntryIndex = -1;
				Intent intent = AlarmEditActivity.BuildIntent(AlarmActivity.this, mUid, mSwNo, true, null,-1,-1,-1,-1);
				ArrayList<Integer> intList=new ArrayList<Integer>();
				for(int i=0;i<mSwAlarmEntryList.size();i++){
					int hm=mSwAlarmEntryList.get(i).Hour*100+mSwAlarmEntryList.get(i).Min;
					intList.add(hm);
				}
				intent.putIntegerArrayListExtra("intList", intList);
				startActivityForResult(intent, 0);
			}
			else
			{
				ToastUtils.showToast(this, "抱歉,最多只能添加8组定时动作。");
			}
			break;
		}
	}
	
    boolean mIsModify = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 writes both returned entries, 2 deletes the open pair, and any other code
		// only refreshes the view.
		if(requestCode == 0)//Edit
		{
			if(1 == resultCode)//修改并保存
			{
			
				byte[] arr=data.getByteArrayExtra("SwAlarmEntry");
				byte[] arr2=data.getByteArrayExtra("SwAlarmEntry2");
				// A new pair is appended at the end; ascendingOrder below moves it into place.
				if(-1==mCurrentSwAlarmEntryIndex){
					OutletApi.Sw_Alarm_Entry CurrentSwAlarmEntry=new OutletApi.Sw_Alarm_Entry();
					OutletApi.Sw_Alarm_Entry CurrentSwAlarmEntry2=new OutletApi.Sw_Alarm_Entry();
					CurrentSwAlarmEntry.fromBytes(arr);
					CurrentSwAlarmEntry2.fromBytes(arr2);
					
					mSwAlarmEntryList.add(CurrentSwAlarmEntry);
					mSwAlarmEntryList.add(CurrentSwAlarmEntry2);
				}else{
					mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex).fromBytes(arr);
					mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex+1).fromBytes(arr2);
				}
			}
			else if(2 == resultCode)//删除
			{
				// Row clicks set only even indices, so for them this branch removes the end entry
				// before the start entry, as in the long-press delete.
				if(mCurrentSwAlarmEntryIndex%2==0){
					mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex+1);
				}else{
					if(mCurrentSwAlarmEntryIndex==0){
						mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex+1);
					}else{
						mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex-1);
						mCurrentSwAlarmEntryIndex--;
					}
				}
				
				mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex);//删除掉当前位置下标的对象
			}

			if(mSwAlarmEntryList.size()==0){
				mTips.setVisibility(View.VISIBLE);
			}else{
				mTips.setVisibility(View.GONE);
			}
			ascendingOrder();
			mListViewAdapter.notifyDataSetChanged();
			// A cancelled editor leaves mIsModify as it was, while both save and delete mark the
			// list as changed.
			if(resultCode != RESULT_CANCELED){
				mIsModify = true;
			}
		}
	}
	
	/**
	 * Sorts the list by pair with a bubble sort, comparing start keys Hour*100+Min and swapping
	 * the start and end entries of a pair together. For example, starts 09:00 (900) and 07:30
	 * (730) in pairs 0 and 1 make the inner loop swap all four slots, so 07:30 ends up first.
	 * Empty, one-pair, or odd-sized lists stop early, because size/2-1 is then at most 0.
	 */
	private void ascendingOrder() {
		OutletApi.Sw_Alarm_Entry SwAlarmEntry = new OutletApi.Sw_Alarm_Entry();
		for (int i = 0; i < mSwAlarmEntryList.size() / 2 - 1; i++) {// 外层循环，每轮把最早的一组移到前面
			boolean flag = false;
			for (int j = mSwAlarmEntryList.size() / 2 - 1; j > i; j--) {// 内层循环，按开始时间成对交换
				if (mSwAlarmEntryList.get(j*2).Hour*100+mSwAlarmEntryList.get(j*2).Min < mSwAlarmEntryList.get((j - 1)*2).Hour*100+mSwAlarmEntryList.get((j - 1)*2).Min) {
					SwAlarmEntry = mSwAlarmEntryList.get(j*2);
					mSwAlarmEntryList.set(j*2, mSwAlarmEntryList.get((j - 1)*2));
					mSwAlarmEntryList.set((j - 1)*2, SwAlarmEntry);
					SwAlarmEntry=mSwAlarmEntryList.get(j*2+1);
					mSwAlarmEntryList.set(j*2+1, mSwAlarmEntryList.get((j - 1)*2+1));
					mSwAlarmEntryList.set((j - 1)*2+1, SwAlarmEntry);
					flag = true;
				}
			}
			// If a full pass swaps nothing, the pairs are already ordered, so the sort stops.
			if (!flag) {//内层没有发生交换，就不需要再循环
				break;
			}
		}
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With unsaved changes, the back key opens the save prompt instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsModify) {
			DataTipsDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds one row per pair: the time range comes from both entries, while the on/off text and
	 * the enable switch come from the start entry only.
	 */
	class ListViewAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;
		public ListViewAdapter()
		{
			mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return mSwAlarmEntryList.size()/2;
		}

		@Override
		public Object getItem(int position) 
		{
			return mSwAlarmEntryList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) 
		{
			
			final OutletApi.Sw_Alarm_Entry SwAlarmEntry= mSwAlarmEntryList.get(position*2);
			final OutletApi.Sw_Alarm_Entry SwAlarmEntry2= mSwAlarmEntryList.get(position*2+1);
			if(view == null)
				view =	mInflater.inflate(R.layout.lvi_alarm, null);
			// Row views are reused, so every field and the listener are set again each time a row
			// is bound.
			view.setTag(SwAlarmEntry);
			final ImageView ImgAlarm = (ImageView) view.findViewById(R.id.ImgAlarm);
			TextView TvTime = (TextView) view.findViewById(R.id.TvTime);
			TextView TvOnOff = (TextView) view.findViewById(R.id.TvOnOff);
			TextView TvWeek = (TextView) view.findViewById(R.id.TvWeek);
			final ToggleButton TbEnable = (ToggleButton) view.findViewById(R.id.TbEnable);
			
			// The row view is stored on the toggle so the listener can dim the row that is
			// currently bound to it.
			TbEnable.setTag(view);
			TbEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{	
				@Override//监听变更
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{	
					// The setChecked calls below also fire this listener during binding; checking
					// isPressed means only a user tap changes CfgEnable and sets mIsModify.
					if(!buttonView.isPressed())
						return;
					View view = (View) buttonView.getTag();
					if(isChecked)
					{	//设置整项可见度
						view.setAlpha(1.0f);
						ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
						// Only the start entry's CfgEnable changes; the end entry keeps its own
						// value.
						SwAlarmEntry.CfgEnable = true;
					}
					else
					{
						view.setAlpha(0.6f);
						ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
						SwAlarmEntry.CfgEnable = false;
					}
					mIsModify = true;
				}
			});
            //时间13:35
			TvTime.setText("" + String.format("%02d:%02d--%02d:%02d", SwAlarmEntry.Hour,SwAlarmEntry.Min,SwAlarmEntry2.Hour,SwAlarmEntry2.Min));
			//开启
			if(SwAlarmEntry.CfgOnOff)
				TvOnOff.setText("开启");
			else
				TvOnOff.setText("关闭");
			//开关
			if(SwAlarmEntry.CfgEnable){
				TbEnable.setChecked(true);
				view.setAlpha(1.0f);
				ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
			}else{
				TbEnable.setChecked(false);
				view.setAlpha(0.6f);
				ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
			}
			
			return view;
		} 
	}
	ListViewAdapter mListViewAdapter;
    private LoadingDialog mLoadingDialog;
    int ts = 0;
    /**
     * Choosing not to save closes the screen and drops the changes; choosing to save sends them
     * and closes only if the save succeeds.
     */
    private void DataTipsDialog()
	{
		new AlertDialog.Builder(AlarmActivity.this,R.style.Theme_AppCompat_DayNight_Dialog_Alert)
		.setTitle("提示")
		.setMessage("您有修改定时器数据未保存")
		.setNegativeButton("不保存", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{	finish();	}
		})
		.setPositiveButton("保存", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				saveTimesData(true);
			}})
		.create().show();
	}
    /**
     * Carries SetParam results to this Handler, created on the activity's thread: a message with
     * what 1 has the result code in arg1, closes the loading dialog, and clears mIsModify only
     * when the result is 0.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
    	@Override
    	public boolean handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:
    			mLoadingDialog.close();
    			if(msg.arg1 == 0)
    	        	{
    					ToastUtils.showToast(AlarmActivity.this, "保存数据成功。");
    					mIsModify = false;//false:未修改 ;true:已修改
    				}else{
    					ToastUtils.showToast(AlarmActivity.this, "保存失败。");
    				}
    			
    			break;
    		default:
    			break;
    		}
    		return false;
    	}
    });
	//保存定时器数据
    private void saveTimesData(final boolean isfinish){
    	mLoadingDialog.show();
    	Log.d("TAG", "保存定时器 Uid="+mUid+" Sw="+mSwNo);
		OutletApi.MsgSetParamCmd cmd = new OutletApi.MsgSetParamCmd();
		cmd.swAlaram = new OutletApi.SwAlarm();
		cmd.swAlaram.SwNo = (byte) mSwNo;
		// The array holds the same entry objects as the list, sized to the whole list.
		cmd.swAlaram.SwAlarmEntryArray = new OutletApi.Sw_Alarm_Entry[mSwAlarmEntryList.size()];
		for(int i = 0; i<mSwAlarmEntryList.size(); i++)
		{
			cmd.swAlaram.SwAlarmEntryArray[i]=mSwAlarmEntryList.get(i);
			Log.d("--swList"+i, mSwAlarmEntryList.get(i).Hour+":"+mSwAlarmEntryList.get(i).Min);
		}
		OutletApi.getInstance().SetParam(mUid, cmd, new OutletApi.SetParamRsp() {
			
			@Override
			public void OnResult(String Did, int Result) {
				
				if(Result == 0 && isfinish){
					finish();
				}else{
					Message msg=new Message();
					msg.what=1;
					msg.arg1=Result;
					mHandler.sendMessage(msg);
				}
			}
		});
    	}
}
