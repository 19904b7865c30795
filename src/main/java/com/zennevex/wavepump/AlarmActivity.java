/*
 * Shows the timer entries of one wave pump, identified by the "Uid" extra, and lets the user add,
 * edit, delete, enable or disable them before writing the whole list back to the device. onCreate
 * asks WavePumpApi for the alarm parameters, and the asynchronous answer is posted to mHandler
 * (what 0), which copies the valid entries into mSwAlarmEntryList and refreshes the adapter.
 * Adding and editing happen in AlarmEditActivity, whose results come back through onActivityResult
 * and are applied at mCurrentSwAlarmEntryIndex. Every local change sets mIsModify, which makes
 * Back offer to save, and saving sends the list through SetParam and reports back through mHandler
 * (what 1).
 */
package com.zennevex.wavepump;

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
import com.daltenix.WavePump.WavePumpApi;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends Activity implements View.OnClickListener {

	private String modename;

	private LoadingDialog mLoadingDialog;
	String mUid;

	TextView mTvSwName;

	ListViewAdapter mListViewAdapter;

	ListView mListView;
	View mTips;

	/**
	 * -1 means the editor was opened for a new entry; otherwise it holds the list position of the
	 * entry being edited, set before each startActivityForResult and read in onActivityResult.
	 */
	int mCurrentSwAlarmEntryIndex = -1;

	/**
	 * The adapter reads this list directly, so every change to it must be followed by
	 * notifyDataSetChanged for the rows to match.
	 */
	List<WavePumpApi.ALARM_ENTRY> mSwAlarmEntryList = new ArrayList<WavePumpApi.ALARM_ENTRY>();

	/**
	 * Static, so the flag is shared by every instance of this activity; onCreate resets it and
	 * only a successful save clears it again.
	 */
	private static boolean mIsModify = false;

	private int ts = 0;

	/**
	 * The uid stored under "Uid" here is read back by GetIntent during onCreate.
	 */
	public static Intent BuildIntent(Context context, String uid) {

		Intent intent = new Intent(context, AlarmActivity.class);
		intent.putExtra("Uid", uid);
		return intent;
	}

	private void GetIntent() {

		mUid = getIntent().getStringExtra("Uid");
	}

	/**
	 * Brings the WavePumpApi callbacks onto the thread that owns this handler; what 0 carries the
	 * GetParam result and what 1 the SetParam result, with arg1 as the return code where 0 means
	 * success.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				mLoadingDialog.close();
				if (msg.arg1 == 0) {
					WavePumpApi.MsgGetParamRsp rsp = (WavePumpApi.MsgGetParamRsp) msg.obj;
					// When the response has no Alarm block, the list keeps its old contents, but
					// the tips visibility below is still updated.
					if (rsp.Alarm != null) {
						mSwAlarmEntryList.clear();
						for (int i = 0; i < rsp.Alarm.AlarmEntryList.length; ++i) {
							// Only entries that report IsValid() are listed, so a device array
							// with 3 valid slots out of 16 shows 3 rows.
							if (rsp.Alarm.AlarmEntryList[i].IsValid()) {
								mSwAlarmEntryList
										.add(rsp.Alarm.AlarmEntryList[i]);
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
					ToastUtils.showToast(AlarmActivity.this,"加载失败!");
					// A failed load closes the screen, so the user never edits a list that was not
					// read from the device.
					finish();
				}
			}
				break;
			case 1:
				mLoadingDialog.close();
				if (msg.arg1 == 0) {
					ToastUtils.showToast(AlarmActivity.this, "保存成功!");
					// Clearing the flag lets Back leave without the unsaved-data prompt.
					mIsModify = false;
				} else {
					ToastUtils.showToast(AlarmActivity.this, "保存失败!");
				}
				break;

			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_wave);

		GetIntent();

		ViewInit();

		mLoadingDialog = new LoadingDialog(this, "加载中,请稍候..");
		mLoadingDialog.show();

		mIsModify = false;
		ts = 0;
		WavePumpApi.MsgGetParamCmd cmd = new WavePumpApi.MsgGetParamCmd();
		// Only the Alarm section is requested.
		cmd.Alarm = true;
		WavePumpApi.getInstance().GetParam(mUid, cmd, new WavePumpApi.GetParamRsp() {
			@Override
			public void OnResult(String uid, int pub_rc,
					WavePumpApi.MsgGetParamRsp SvrCmd) {

				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = pub_rc;
				msg.obj = SvrCmd;
				mHandler.sendMessage(msg);
			}
		});

		// The response reaches the list through mHandler's message queue, so the handler cannot
		// run before onCreate returns and the adapter already exists when case 0 uses it.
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

	void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(this);
		findViewById(R.id.Add).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.TvTitle);
		tvTitle.setText("定时模式设置");
		mTips = findViewById(R.id.LayoutTips);
		mListView = (ListView) findViewById(R.id.ListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembered so that onActivityResult knows which entry to overwrite or remove.
				mCurrentSwAlarmEntryIndex = position;

				WavePumpApi.ALARM_ENTRY ae = mSwAlarmEntryList.get(position);
				Intent it = AlarmEditActivity.BuildIntent(AlarmActivity.this,
						mUid, false, ae);
				startActivityForResult(it, 0);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog d = new AlertDialog.Builder(AlarmActivity.this,
						R.style.Theme_AppCompat_DayNight_Dialog_Alert)

						.setTitle("提示")
						.setMessage("您真的要删除该定时器吗?")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The removal is only local; the device keeps the entry
										// until the list is saved.
										mSwAlarmEntryList.remove(position);
										mListViewAdapter
												.notifyDataSetChanged();
										if (mSwAlarmEntryList.size() == 0) {
											mTips.setVisibility(View.VISIBLE);
										}
										mIsModify = true;
									}
								}).create();
				d.show();
				// Returning true consumes the long press, so the normal item click does not also
				// open the editor.
				return true;
			}
		});
		findViewById(R.id.Add1).setOnClickListener(this);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Back:

			if (mIsModify) {
				DataTipsDialog();
			} else {
				onBackPressed();
			}

			break;

		// Add acts as the save button here; with nothing changed it only shows a toast and does
		// not contact the device, and with changes it saves while keeping the screen open.
		case R.id.Add:
			if (mIsModify) {
				saveTimesData_o(false);
			} else {
				ToastUtils.showToast(AlarmActivity.this, "保存成功。");
			}

			break;

		case R.id.Add1:
			// Caps the list at 16 entries; with 16 already present the editor is not opened.
			if (mSwAlarmEntryList.size() < 16) {
				mCurrentSwAlarmEntryIndex = -1;
				Intent it = AlarmEditActivity.BuildIntent(AlarmActivity.this,
						mUid, true, null);
				startActivityForResult(it, 0);
			} else {
				ToastUtils.showToast(AlarmActivity.this,
						"抱歉,最多只能添加16组定时动作。");
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both editor launches use request code 0; result code 1 means add or modify, 2 delete,
		// and 5 add or modify with a mode.
		if (requestCode == 0) {
			switch (resultCode) {
			case 1: // Add or modify
				modename= data.getStringExtra("SwAlarmEntry");

				// The edited entry comes back serialized as bytes and is decoded with fromBytes,
				// either into a new ALARM_ENTRY appended at the end or in place over the entry
				// being edited.
				byte[] alarmEntry = data.getByteArrayExtra("SwAlarmEntry");
				if (-1 == mCurrentSwAlarmEntryIndex) {

					WavePumpApi.ALARM_ENTRY tag = new WavePumpApi.ALARM_ENTRY();
					tag.fromBytes(alarmEntry);
					mSwAlarmEntryList.add(tag);

				} else {
					mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex).fromBytes(
							alarmEntry);
				}
				break;
			case 2: // Delete
				mSwAlarmEntryList.remove(mCurrentSwAlarmEntryIndex);
				break;
			case 5: {
				// The mode arrives as a decimal string; Byte.parseByte throws
				// NumberFormatException if it is absent or not a number in -128..127.
				byte mode = Byte.parseByte(data.getStringExtra("wave_alarm_mode"));
				byte[] alarmEntry1 = data.getByteArrayExtra("SwAlarmEntry");

				if (-1 == mCurrentSwAlarmEntryIndex) {
					WavePumpApi.ALARM_ENTRY tag = new WavePumpApi.ALARM_ENTRY();
					tag.Mode=mode;
					tag.fromBytes(alarmEntry1);

					mSwAlarmEntryList.add(tag);
				} else {
					mSwAlarmEntryList.get(mCurrentSwAlarmEntryIndex).fromBytes(alarmEntry1);
				}
				break;
			}
			}

			if (mSwAlarmEntryList.size() == 0) {
				mTips.setVisibility(View.VISIBLE);
			} else {
				mTips.setVisibility(View.GONE);
			}
			mListViewAdapter.notifyDataSetChanged();

			// Any result other than RESULT_CANCELED (0) marks the list as changed, including codes
			// the switch above does not handle.
			if (resultCode != RESULT_CANCELED) {
				mIsModify = true;
			}

		}
	}

	/**
	 * Each position doubles as the item id, and rows are built from the entries in list order.
	 */
	class ListViewAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ListViewAdapter() {

			mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			final WavePumpApi.ALARM_ENTRY SwAlarmEntry = mSwAlarmEntryList.get(position);

			if (convertView == null) {
				// A view is inflated only when no recycled row is offered; a recycled row is
				// refilled, so every field below must be set on each call.
				convertView = mInflater.inflate(R.layout.lvi_alarm_ifish, null);
			}

			convertView.setTag(SwAlarmEntry);

			final ImageView ImgAlarm = (ImageView) convertView
					.findViewById(R.id.ImgAlarm);
			TextView tvTime = (TextView) convertView.findViewById(R.id.TvTime);
			TextView tvOnOff = (TextView) convertView
					.findViewById(R.id.TvOnOff);
			TextView tvWeek = (TextView) convertView.findViewById(R.id.TvWeek);
			ToggleButton tbEnable = (ToggleButton) convertView
					.findViewById(R.id.TbEnable);
			// The row view is stored on the toggle so that the listener can dim or restore the
			// whole row.
			tbEnable.setTag(convertView);
			// The listener is replaced on every bind so that it captures this position's entry,
			// and it is attached before the setChecked calls below.
			tbEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// setChecked calls made while binding leave the button unpressed, so only a
					// user tap changes CfgEnable and marks the list as modified.
					if (!buttonView.isPressed())
						return;

					View v = (View) buttonView.getTag();
					if (isChecked) {
						v.setAlpha(1.0f);
						ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
						SwAlarmEntry.CfgEnable = true;
					} else {
						v.setAlpha(0.6f);
						ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
						SwAlarmEntry.CfgEnable = false;
					}

					mIsModify = true;

				}
			});

			// For example, Hour 7 and Min 5 display as "07:05".
			tvTime.setText(String.format("%02d:%02d", SwAlarmEntry.Hour,
					SwAlarmEntry.Min));

			// Repeat type: 0 once, 1 weekly, 2 daily, 3 monthly, 4 yearly
			switch (SwAlarmEntry.CfgRepeatType) {
			case 0:
				tvWeek.setText("只执行一次");
				break;

			// WeekMask bit 0 is Sunday through bit 6 Saturday; a mask of 0x41 (bits 0 and 6)
			// yields " 周日 周六 ".
			case 1: {
				String sWeek = " ";
				if ((SwAlarmEntry.WeekMask & (1 << 0)) != 0)
					sWeek += "周日 ";
				if ((SwAlarmEntry.WeekMask & (1 << 1)) != 0)
					sWeek += "周一 ";
				if ((SwAlarmEntry.WeekMask & (1 << 2)) != 0)
					sWeek += "周二 ";
				if ((SwAlarmEntry.WeekMask & (1 << 3)) != 0)
					sWeek += "周三 ";
				if ((SwAlarmEntry.WeekMask & (1 << 4)) != 0)
					sWeek += "周四 ";
				if ((SwAlarmEntry.WeekMask & (1 << 5)) != 0)
					sWeek += "周五 ";
				if ((SwAlarmEntry.WeekMask & (1 << 6)) != 0)
					sWeek += "周六 ";

				tvWeek.setText(sWeek);
			}
				break;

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
			switch (SwAlarmEntry.Mode) {
				case 1:
					tvOnOff.setText("恒流模式");
					break;
				case 2:
					tvOnOff.setText("潮汐模式");
					break;
				case 3:
					tvOnOff.setText("间歇模式");
					break;
				case 4:
					tvOnOff.setText("乱流模式");
					break;
			}

			// Disabled entries are drawn at 60% opacity with the second clock icon, matching what
			// the toggle listener applies.
			if (SwAlarmEntry.CfgEnable) {
				tbEnable.setChecked(true);
				convertView.setAlpha(1.0f);
				ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock1);
			} else {
				tbEnable.setChecked(false);
				convertView.setAlpha(0.6f);
				ImgAlarm.setImageResource(R.drawable.dingshi_icon_clock2);
			}

			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With unsaved changes, the hardware Back key shows the prompt and is consumed; otherwise
		// it gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsModify) {
			DataTipsDialog();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * "不保存" finishes without sending anything, while "保存" saves with isExit true so that the
	 * screen closes on success.
	 */
	private void DataTipsDialog() {
		AlertDialog d = new AlertDialog.Builder(AlarmActivity.this,
				R.style.Theme_AppCompat_DayNight_Dialog_Alert)
				.setTitle("提示").setMessage("您有修改定时器数据未保存")
				.setNegativeButton("不保存", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveTimesData_o(true);
					}
				}).create();

		d.show();
	}

	/*
	 * 保存定时动作
	 */
	private void saveTimesData_o(final boolean isExit) {
		mLoadingDialog.show();
		Log.d("TAG", "保存定时器 Uid=" + mUid);
		WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
		Cmd.Alarm = new WavePumpApi.ALARM();
		// The array has the same size and order as the list and holds the same entry objects, not
		// copies.
		Cmd.Alarm.AlarmEntryList = new WavePumpApi.ALARM_ENTRY[mSwAlarmEntryList.size()];

		for (int i = 0; i < mSwAlarmEntryList.size(); ++i) {
			Cmd.Alarm.AlarmEntryList[i] = mSwAlarmEntryList.get(i);
			Log.d("--swList" + i, mSwAlarmEntryList.get(i).Hour + ":"
					+ mSwAlarmEntryList.get(i).Min);
		}

		WavePumpApi.getInstance().SetParam(mUid, Cmd, new WavePumpApi.SetParamRsp() {
			@Override
			public void OnResult(String uid, int rc) {
				// On success with isExit, the activity finishes straight from the callback without
				// posting a message, so no toast is shown and the handler does not close the
				// loading dialog; every other outcome goes to the handler as what 1.
				if (rc == 0 && isExit) {
					finish();
					return;
				}
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = rc;
				mHandler.sendMessage(msg);
			}
		});
	}

	/*
	 * 冒泡排序算法
	 */
	private void ascendingOrder() {
		WavePumpApi.ALARM_ENTRY tem = new WavePumpApi.ALARM_ENTRY();
		for (int i = 0; i < mSwAlarmEntryList.size() - 1; i++) {
			boolean flag = false;
			for (int j = (mSwAlarmEntryList.size() / 2) - 1; j > i; j--) {

				if ((mSwAlarmEntryList.get(j * 2).Hour * 100 + mSwAlarmEntryList
						.get(j * 2).Min) < (mSwAlarmEntryList
						.get((j - 1) * 2).Hour * 100 + mSwAlarmEntryList
						.get((j - 1) * 2).Min)) {
					tem = mSwAlarmEntryList.get(j * 2);
					mSwAlarmEntryList.set(j * 2, mSwAlarmEntryList.get((j - 1) * 2));
					mSwAlarmEntryList.set((j - 1) * 2, tem);

					tem = mSwAlarmEntryList.get(j * 2 + 1);
					mSwAlarmEntryList.set(j * 2 + 1, mSwAlarmEntryList.get((j - 1) * 2 + 1));
					mSwAlarmEntryList.set((j - 1) * 2 + 1, tem);
					flag = true;
				}
			}
			if (!flag)
				break;
		}
	}
}
