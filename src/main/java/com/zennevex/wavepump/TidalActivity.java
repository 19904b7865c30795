/*
 * Shows and edits a 24-slot power schedule for a wave pump device, one row per hour. onResume
 * first builds the list adapter from the locally cached device, then asks the device for its
 * CfgTidal parameters. A successful answer is cached, reloaded into mWavePumpDevice and posted to
 * mHandler as message 10, which reveals and refreshes the list. Seek bars write power into the
 * cached CfgTidal list, and BtnDefault replaces that list with a preset curve. Save sends the list
 * Base64-encoded, and its reply, posted as message 0, closes the screen on success or shows an
 * error toast.
 */
package com.zennevex.wavepump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.WavePump.WavePumpApi;
import com.daltenix.WavePump.WavePumpDevice;

public class TidalActivity extends Activity {

	/**
	 * Replaced on each load. The adapter reads through this field on every call, so swapping it
	 * and notifying the adapter is enough to show new data.
	 */
	WavePumpDevice mWavePumpDevice;
	
	String mUid;
	
	private Button button;

	public static Intent BuildIntent(Context context, String Uid)
	{
		Intent it = new Intent(context, TidalActivity.class);
		it.putExtra("Uid", Uid);
		return it;
	}
	
	private void GetIntent()
	{
		mUid = getIntent().getStringExtra("Uid");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tidal);
        GetIntent();
        ViewInit();
        // Created after ViewInit, but only the Save click and message 0 use it, and both come
        // later.
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
    }
    
	/**
	 * Only CfgTidal is requested. A non-zero result posts nothing, so the list stays hidden and
	 * the retry button stays visible. Only result 0 reaches the post, so result+10 is always 10.
	 * The reply is stored and reloaded before posting, so mWavePumpDevice already holds it when
	 * message 10 runs.
	 */
	private void RequestStatus() {
    	WavePumpApi.MsgGetParamCmd cmd = new WavePumpApi.MsgGetParamCmd();
    	cmd.CfgTidal = true;
		WavePumpApi.getInstance().GetParam(mUid, cmd, new WavePumpApi.GetParamRsp() {
			@Override
			public void OnResult(String Uid, int result, WavePumpApi.MsgGetParamRsp msg) {
				if (result == 0)
				{
					WavePumpDevice.StoreDevice(Uid, msg);
					mWavePumpDevice = WavePumpDevice.LoadDevice(Uid);
					mHandler.sendEmptyMessage(result+10);
				}
			}
		});
    }

	@Override
    protected void onResume() {
        super.onResume();
        // RefreshView must come first because it creates the adapter that message 10 notifies.
        // RequestStatus answers later and replaces mWavePumpDevice.
        RefreshView();
        RequestStatus();
    }

	void ViewInit() {
		((TextView)findViewById(R.id.TvTitle)).setText("定时参数设置");
		// Retries the status request; message 10 hides it once a request succeeds.
		button = (Button) findViewById(R.id.btn_tidal_timeout);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestStatus();
			}
		});
	    findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	    findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mLoadingDialog.show();
				WavePumpApi.MsgSetParamCmd cmd = new WavePumpApi.MsgSetParamCmd();
				// NO_WRAP keeps the Base64 text on a single line.
				cmd.CfgTidal = Base64.encodeToString(mWavePumpDevice.CfgTidal.toBytes(), Base64.NO_WRAP);
				Log.d("77cfg ",""+cmd.CfgTidal);
				WavePumpApi.getInstance().SetParam(mUid, cmd, new WavePumpApi.SetParamRsp() {
					@Override
					public void OnResult(String Uid, int Result) {
						Log.d("TAG", "Reslut="+Result);
						// The reply goes through mHandler, built while the activity is
						// constructed, so closing the dialog, finish and the toast run on that
						// thread's looper rather than in the callback.
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = Result;
						mHandler.sendMessage(msg);
					}
				});
			}
		});

	    
	    mListView = (ListView) findViewById(R.id.ListView);
		findViewById(R.id.BtnDefault).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initTimePowerList();
			}
		});
	}

	ListView mListView;
	
	class ListViewAdapter extends BaseAdapter
	{
		LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public ListViewAdapter() { }
		@Override
		public int getCount() {
			// The row count follows the current list size, so it is 24 after initTimePowerList.
			return mWavePumpDevice.CfgTidal.ListTimePower.size();
		}
		@Override
		public Object getItem(int position) {
			return mWavePumpDevice.CfgTidal.ListTimePower.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View ConvertView;
			// A new row view is inflated on every call and convertView is ignored, so no listener
			// from an earlier row carries over.
			ConvertView = mInflater.inflate(R.layout.lvi_tidal, null);
			TextView TvTime = (TextView)ConvertView.findViewById(R.id.TvTime);
			SeekBar SbPower = (SeekBar) ConvertView.findViewById(R.id.SeekBar);
			TextView TvPower = (TextView) ConvertView.findViewById(R.id.TvLevel);
			// The row position serves as the hour label, e.g. row 8 shows "8时".
			TvTime.setText(position+"时");
			// Progress is set before the listener is attached, so filling the row does not write
			// back into the list.
			SbPower.setProgress
					(mWavePumpDevice.CfgTidal.ListTimePower.get(position).Power);
			TvPower.setText((int)mWavePumpDevice.CfgTidal.ListTimePower.get(position).Power + "%");
			SbPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The list entry changes in place, and nothing reaches the device until Save.
					mWavePumpDevice.CfgTidal.ListTimePower.get(position).Power = (byte) progress;
					TvPower.setText(progress+"%");
				}
			});
			return ConvertView;
		}
	}
	
	ListViewAdapter mListViewAdapter;
	

	/**
	 * Rebuilds the list as 24 entries whose Time is the index times 60, e.g. entry 9 has Time 540.
	 * Power is 30 for entries 0 to 7 and rises by 10 per entry to 100 at entry 14. It holds at 100
	 * through entry 16, then falls by 10 per entry back to 30 at entry 23.
	 */
	private void initTimePowerList() {
		// Existing entries are dropped so that the list ends with exactly 24.
		if(mWavePumpDevice.CfgTidal.ListTimePower!=null){
			mWavePumpDevice.CfgTidal.ListTimePower.clear();
		}
		//24个元素
		for(int i=0;i<24;i++)
			mWavePumpDevice.CfgTidal.ListTimePower.add(new WavePumpApi.TIME_POWER());
		mWavePumpDevice.CfgTidal.ListTimePower.get(0).Time = 0;
		mWavePumpDevice.CfgTidal.ListTimePower.get(0).Power = 30;
		//1
		mWavePumpDevice.CfgTidal.ListTimePower.get(1).Time = 60;
		mWavePumpDevice.CfgTidal.ListTimePower.get(1).Power = 30;
		//2
		mWavePumpDevice.CfgTidal.ListTimePower.get(2).Time = 120;
		mWavePumpDevice.CfgTidal.ListTimePower.get(2).Power = 30;
		//3
		mWavePumpDevice.CfgTidal.ListTimePower.get(3).Time = 180;
		mWavePumpDevice.CfgTidal.ListTimePower.get(3).Power = 30;
		//4
		mWavePumpDevice.CfgTidal.ListTimePower.get(4).Time = 240;
		mWavePumpDevice.CfgTidal.ListTimePower.get(4).Power = 30;
		//5
		mWavePumpDevice.CfgTidal.ListTimePower.get(5).Time = 300;
		mWavePumpDevice.CfgTidal.ListTimePower.get(5).Power = 30;
		//6
		mWavePumpDevice.CfgTidal.ListTimePower.get(6).Time = 360;
		mWavePumpDevice.CfgTidal.ListTimePower.get(6).Power = 30;
		//7
		mWavePumpDevice.CfgTidal.ListTimePower.get(7).Time = 420;
		mWavePumpDevice.CfgTidal.ListTimePower.get(7).Power = 30;
		//8
		mWavePumpDevice.CfgTidal.ListTimePower.get(8).Time = 480;
		mWavePumpDevice.CfgTidal.ListTimePower.get(8).Power = 40;
		//9
		mWavePumpDevice.CfgTidal.ListTimePower.get(9).Time = 540;
		mWavePumpDevice.CfgTidal.ListTimePower.get(9).Power = 50;

		mWavePumpDevice.CfgTidal.ListTimePower.get(10).Time = 600;
		mWavePumpDevice.CfgTidal.ListTimePower.get(10).Power = 60;

		mWavePumpDevice.CfgTidal.ListTimePower.get(11).Time = 660;
		mWavePumpDevice.CfgTidal.ListTimePower.get(11).Power = 70;

		mWavePumpDevice.CfgTidal.ListTimePower.get(12).Time = 720;
		mWavePumpDevice.CfgTidal.ListTimePower.get(12).Power = 80;

		mWavePumpDevice.CfgTidal.ListTimePower.get(13).Time = 780;
		mWavePumpDevice.CfgTidal.ListTimePower.get(13).Power = 90;

		mWavePumpDevice.CfgTidal.ListTimePower.get(14).Time = 840;
		mWavePumpDevice.CfgTidal.ListTimePower.get(14).Power = 100;

		mWavePumpDevice.CfgTidal.ListTimePower.get(15).Time = 900;
		mWavePumpDevice.CfgTidal.ListTimePower.get(15).Power = 100;

		mWavePumpDevice.CfgTidal.ListTimePower.get(16).Time = 960;
		mWavePumpDevice.CfgTidal.ListTimePower.get(16).Power = 100;

		mWavePumpDevice.CfgTidal.ListTimePower.get(17).Time = 1020;
		mWavePumpDevice.CfgTidal.ListTimePower.get(17).Power = 90;

		mWavePumpDevice.CfgTidal.ListTimePower.get(18).Time = 1080;
		mWavePumpDevice.CfgTidal.ListTimePower.get(18).Power = 80;

		mWavePumpDevice.CfgTidal.ListTimePower.get(19).Time = 1140;
		mWavePumpDevice.CfgTidal.ListTimePower.get(19).Power = 70;

		mWavePumpDevice.CfgTidal.ListTimePower.get(20).Time = 1200;
		mWavePumpDevice.CfgTidal.ListTimePower.get(20).Power = 60;

		mWavePumpDevice.CfgTidal.ListTimePower.get(21).Time = 1260;
		mWavePumpDevice.CfgTidal.ListTimePower.get(21).Power = 50;

		mWavePumpDevice.CfgTidal.ListTimePower.get(22).Time = 1320;
		mWavePumpDevice.CfgTidal.ListTimePower.get(22).Power = 40;

		mWavePumpDevice.CfgTidal.ListTimePower.get(23).Time = 1380;
		mWavePumpDevice.CfgTidal.ListTimePower.get(23).Power = 30;
		// Only the view is refreshed; the device gets the preset when Save is pressed.
		mListViewAdapter.notifyDataSetChanged();   // 刷新
	}

	/**
	 * Builds a new adapter each time so the ListView rereads rows from the cached device.
	 */
	void RefreshView()  {
    	mWavePumpDevice = WavePumpDevice.LoadDevice(mUid);
    	mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);   // 刷新
    }
	
	/**
	 * Message 10 comes from a successful status request and message 0 from a save reply, whose
	 * arg1 holds the result code.
	 */
	Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
        	switch (msg.what)
        	{
    		case 10:
    			// Hides the retry button and shows the list only once device data has arrived.
    			button.setVisibility(View.GONE);
    			mListView.setVisibility(View.VISIBLE);
    			mListViewAdapter.notifyDataSetChanged();
    			break;
    		case 0:
    			mLoadingDialog.close();
    			if(msg.arg1==0){
    				finish();
    			}else{
    				ToastUtils.showToast(TidalActivity.this, "网络错误，保存失败");
    			}
    			break;
        	}
            return false;
        }
    });

	
	LoadingDialog mLoadingDialog;
}
