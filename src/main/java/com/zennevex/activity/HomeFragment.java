/*
 * Home screen fragment that fetches the user's devices and product models, then shows one tile per
 * device type, either enabled or greyed according to the cached lists. onCreateView shows a
 * blocking progress dialog, requests the product models and the device list, and ViewInit wires
 * the header views. Replies come back through mHandler, which stores the lists, retries failures
 * under capped counters and, on success, calls Refresh to set tile icons and listeners. A tap on a
 * tile goes through onClick, which opens a list screen, the control screen for a single device, a
 * tip screen when its share status is nonzero, or the add-device screen. Device and authorization
 * data live in the UserInfo and AuthorizeInfo singletons, which other screens also use, and
 * AuthorizeInfo.admin is set here before a control screen opens.
 */
package com.zennevex.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevex.heater.HeaterActivity;
import com.zennevex.heater.HeaterSgActivity;
import com.zennevex.ifishtank.IFishTankActivity;
import com.zennevex.ifishtank.R;
import com.zennevex.light.LightActivity;
import com.zennevex.outlet.OutletActivity;
import com.zennevex.oxygenpump.OxygenPumpHjActivity;
import com.zennevex.oxygenpump.OxygenPumpHzActivity;
import com.zennevex.utils.ToastUtils;
import com.zennevex.waterpump.WaterPumpActivity;
import com.zennevex.waterpump.WaterPumpHvActivity;
import com.zennevex.wavepump.WaveAdminActivity;
import com.zennevex.wavepump.WavePumpActivity;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.DevInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by MainActivity: onCreateView casts getActivity() to it, and the Back button
 * calls its ToggleMenu.
 */
public class HomeFragment extends Fragment implements OnClickListener {

	//是否是再次请求（多次请求）
	private int requesttimes = 0;
	/**
	 * Counts retries after a device-list failure whose code is not -2; onResume sets it to 0, and
	 * the default case stops retrying once it reaches 10.
	 */
	private int outTimes = 0;
	/**
	 * Shown from onCreateView until message 0 or a failure retry dismisses it; onDestroyView
	 * cancels it, so it must already exist by then.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Message codes: 0 is a successful device-list reply, 11 asks for a fresh device list, 200 is
	 * a delayed retry after a -2 reply, and any other code is a failed reply's own ret value.
	 * Because failure codes are sent as the message code itself, a ret of 11 or 200 is handled by
	 * those cases.
	 */
	Handler mHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 200:
					// requesttimes is raised after each -2 reply, so replies 1 to 10 are retried
					// and the 11th stops the chain and resets the count to 0; no other code resets
					// it, so a count carries over from one chain to the next.
					if(requesttimes > 10){
						requesttimes = 0;
					}else{
						getDevInfo();
					}
					break;
				case 11:
					getDevInfo();
					break;
				case 0:
					// Re-enables the greeting, which a tap disables until the next successful
					// load.
					mTvTips.setClickable(true);
					if (null != progressDialog && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Runs after the store Runnable that getDevInfo posted, because both were
					// queued on this handler in that order, so the tiles read the new lists.
					Refresh();
					break;
				default:
					// Failure retries start from 0: each value of outTimes from 0 to 9 dismisses
					// the dialog and requests again, ten retries in all. At 10 the chain stops and
					// the counter is set to 1, not 0.
					if(outTimes == 10){
						outTimes = 1;
					}else{
						if(null != progressDialog && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						outTimes++;
						getDevInfo();
					}
					break;
			}
			// Returning false lets the Handler's own handleMessage run too, and for a plain
			// Handler that method does nothing.
			return false;
		}
	});

	/**
	 * Requests the device list asynchronously and turns the reply into a handler message. A ret of
	 * 0 sends message 0 after the lists are queued for storing, ret -2 sends 200 after 200 ms, and
	 * any other ret is sent as the message code itself.
	 */
	private void getDevInfo() {
		UserApi.getInstance().GetDevList(new UserApi.GetDevListRsp() {
			@Override
			public void OnResult(int ret, List<UserApi.DevItem> DevList, List<Map<String, Integer>> iList, List<Map<String, String>> sList) {
				if(ret == 0){
					if(!(DevList == null) && DevList.size() > 0){
						// Stored on the main thread, where the screens read the lists, so that two answers
						// at once or a screen reading meanwhile never see them half built.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								UserInfo.getInstance().StoreUser(DevList);
								AuthorizeInfo.getInstance().StoreUser(iList, sList);
							}
						});
					}else{
						// An empty list stores nothing. It only passes UserInfo's mUser to
						// LoadUser, and only when no failure retry has happened since the last
						// onResume (outTimes 0).
						if(outTimes == 0){
							UserInfo.getInstance().LoadUser(UserInfo.getInstance().mUser);
						}
					}
					// ret is always 0 in this branch, so Refresh runs whether or not the list had
					// entries.
					mHandler.sendEmptyMessage(ret);
				}else if(ret==-2){
					mHandler.sendEmptyMessageDelayed(200, 200);
					requesttimes++;
				}else{
					mHandler.sendEmptyMessageDelayed(ret, 0);
				}
			}
		});
	}

	private void LoginFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		builder.setTitle("登录失效");
		builder.setMessage("登录状态异常,请您重新登录!");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(mParentActivity, LoginActivity.class));
				mParentActivity.finish();
			}
		});
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					event.getRepeatCount();
				}
				return false;
			}
		});
		//设置点击对话框以外的屏幕，对话框不消失
		builder.setCancelable(false);
		builder.show();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Relies on onCreateView having created the dialog; cancel also dismisses it if it is
		// still showing.
		progressDialog.cancel();
	}

	/**
	 * Static, so it is shared by every instance. onCreateView sets it to 0, so the first onResume
	 * after a new view only refreshes the tiles from the cached lists, while later resumes fetch
	 * the device list again.
	 */
	private static int requests;
	@Override
	public void onResume() {
		super.onResume();
		//界面重新可见时，刷新（重新设置产品的可见或不可见状态）
		outTimes = 0;
		if(requests == 0){
			requests = 1;
			Refresh();
			// Both branches set admin to 1, so coming back here clears the 0 that onClick sets
			// when the first device's Privilege is 0.
			AuthorizeInfo.admin = 1;
		}else{
			//非首次登录（每次onResume获取DevList）
			mHandler.sendEmptyMessageDelayed(11, 0);
			AuthorizeInfo.admin = 1;

		}

	}

	/**
	 * Removing every queued message and Runnable also drops a pending store of the lists and stops
	 * both retry chains. A reply already in flight can still queue new ones afterwards.
	 */
	@Override
	public void onPause() {
		super.onPause();
		//界面隐藏，停止联网
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_home, container, false);
		// Throws ClassCastException unless the host activity is a MainActivity.
		mParentActivity = (MainActivity) getActivity();
		requests = 0;
		// The dialog field outlives a recreated view: an existing dialog gets its title and text
		// reset, and the show() call below makes it visible in either case.
		if(progressDialog == null){
			progressDialog = ProgressDialog.show(getActivity(),"","加载中，请稍候",false,false);
		}else if (progressDialog.isShowing()) {
			progressDialog.setTitle("");
			progressDialog.setMessage("加载中，请稍候");
		}
		// Two requests start here: the product models, whose reply always sends 11 and so asks for
		// the device list again, and the device list itself.
		progressDialog.show();
		//获取产品型号
		getProuctParam();
		//获取当前用户下的所有设备
		getDevInfo();

		// If mHandler was built on the main thread, none of its messages can run before this
		// method returns, so Refresh finds the image views already set by ViewInit.
		ViewInit();
		return mRootView;
	}

	/**
	 * Wires the header buttons, sets the greeting and looks up the tiles. Only the calculator gets
	 * its listener here; the device tiles get theirs in Refresh, so tapping them does nothing
	 * until the first Refresh.
	 */
	void ViewInit() {
		mRootView.findViewById(R.id.Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mParentActivity.ToggleMenu();
			}
		});
		mRootView.findViewById(R.id.Add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Code 1 is the same code onClick passes for the aquarium's add-device screen.
				startActivity(DevClassifyActivity.BuildIntent(mParentActivity, 1));
			}
		});

		mRootView.findViewById(R.id.scan_test_qrcode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs at least six wave pumps; with fewer, the tap does nothing.
				if (UserInfo.getInstance().mWavePumpDevList.size() > 5) {
					Intent intent = WaveAdminActivity.BuildIntent(mParentActivity,
							UserInfo.getInstance().mWavePumpDevList.get(5).getUid());
					startActivity(intent);
				}
			}
		});

		if ((UserInfo.getInstance().mNickName == null)	|| (UserInfo.getInstance().mNickName.length() <= 0)) {
			String Tips = UserInfo.getInstance().mUser;
		} else {
			String Tips = UserInfo.getInstance().mNickName;
		}

		mTvTips = (TextView) mRootView.findViewById(R.id.TvTips);
		// The hour runs 0 to 23. Before 6 and from 18 on it says good evening, 6–7 good morning,
		// 8–11 forenoon (上午), 12 noon, and 13–17 afternoon. At 12:30 the hour is 12, so the noon
		// greeting shows.
		int curTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if(curTime < 6){
			mTvTips.setText(" 晚上好!");
		}else if(curTime < 8){
			mTvTips.setText(" 早上好!");
		}else if(curTime < 12){
			mTvTips.setText(" 上午好!");
		}else if(curTime < 13){
			mTvTips.setText(" 中午好!");
		}else if(curTime < 18){
			mTvTips.setText(" 下午好!");
		}else{
			mTvTips.setText(" 晚上好!");
		}

		mTvTips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until handler message 0 re-enables it.
				mTvTips.setClickable(false);
			}
		});

		mIvIFishTank = (ImageView) mRootView.findViewById(R.id.IFishTank);
		mIvIpCamera = (ImageView) mRootView.findViewById(R.id.IpCamera);
		mIvLight = (ImageView) mRootView.findViewById(R.id.Light);
		mIvWaterPump = (ImageView) mRootView.findViewById(R.id.WaterPump);
		mIvHeater = (ImageView) mRootView.findViewById(R.id.Heater);
		mIvOxygenPump = (ImageView) mRootView.findViewById(R.id.OxygenPump);
		mIvOxygenPumpHj = (ImageView) mRootView.findViewById(R.id.OxygenPumpHj);
		mIvWavePump = (ImageView) mRootView.findViewById(R.id.WavePump);
		mIvOutlet = (ImageView) mRootView.findViewById(R.id.Outlet);
		mIvCalculator = (ImageView) mRootView.findViewById(R.id.Calculator);
		mIvCalculator.setOnClickListener(this);
	}

	/**
	 * Every device tile follows one pattern. More than one device opens DevListActivity with the
	 * type code and product name. Exactly one device plus at least one authorization entry checks
	 * entry 0, which is paired with device 0 by position. Otherwise the add-device screen opens
	 * with the same type code. The camera skips the authorization check, and the light shows a
	 * toast instead of the add-device screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Calculator:
				Intent intent = new Intent(getActivity(),CalculatorActivity.class);
				startActivity(intent);
				break;
			case R.id.Heater:
				if(UserInfo.getInstance().mHeaterDevList.size() > 1){
					startActivity(DevListActivity.BuildIntent(mParentActivity, 5, "Heater"));
				}else if(UserInfo.getInstance().mHeaterDevList.size() > 0 && AuthorizeInfo.getInstance().heaterList.size() > 0){
					DeviceProto.HeaterDev mTemp = UserInfo.getInstance().mHeaterDevList.get(0);
					// Privilege 0 sets admin to 0 and opens the control screen. Otherwise
					// ShareStatus 0 sets admin to 1 and opens it, and any other ShareStatus opens
					// the tip screen, shows an unauthorized toast and breaks out of the switch.
					// The map must hold both keys, because a null Integer throws when unboxed for
					// the comparison.
					if(AuthorizeInfo.getInstance().heaterList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().heaterList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							// Model HEATER picks the Heater screens; any other heater model uses
							// the HeaterSg ones.
							if (mTemp.getModel().equals("HEATER")) {
								startActivity(AdminTipActivity.BuildIntent(mParentActivity, "Heater",
										UserInfo.getInstance().mHeaterDevList.get(0).getUid()));
							} else {
								startActivity(AdminTipActivity.BuildIntent(mParentActivity, "HeaterSg",
										UserInfo.getInstance().mHeaterDevList.get(0).getUid()));
							}
							ToastUtils.showToast(getActivity(),"设备未授权，无法使用");
							// This break leaves the whole switch, so the control screen below is
							// skipped.
							break;
						}
					}
					if(UserInfo.getInstance().mHeaterDevList.get(0).getModel().equals("HEATER")){
						startActivity(HeaterActivity.BuildIntent(mParentActivity,UserInfo.getInstance().mHeaterDevList.get(0).getUid()));
					}else{
						startActivity(HeaterSgActivity.BuildIntent(mParentActivity,UserInfo.getInstance().mHeaterDevList.get(0).getUid()));
					}
				}else{
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 5)));
				}
				break;
			case R.id.IFishTank:
				if(UserInfo.getInstance().mIFishTankDevList.size()>1){
					startActivity(DevListActivity.BuildIntent(mParentActivity, 1, "Aquarium"));
				}else if(UserInfo.getInstance().mIFishTankDevList.size() > 0 && AuthorizeInfo.getInstance().iFishList.size() > 0){
					if(AuthorizeInfo.getInstance().iFishList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().iFishList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							startActivity(AdminTipActivity.BuildIntent(mParentActivity, "Aquarium",
									UserInfo.getInstance().mIFishTankDevList.get(0).getUid()));
							ToastUtils.showToast(getActivity(), "设备未授权，无法使用");
							break;
						}
					}
					startActivity(IFishTankActivity.BuildIntent(mParentActivity,UserInfo.getInstance().mIFishTankDevList.get(0).getUid()));
				}else{
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 1)));
				}
				break;
			case R.id.IpCamera:
				// No authorization check and no single-device shortcut: even one camera opens the
				// list.
				if(UserInfo.getInstance().mIpCameraDevList.size()>0){
					startActivity(DevListActivity.BuildIntent(mParentActivity, 2, "IpCameraHx"));
				}else{
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 2)));
				}
				break;
			case R.id.Light:
				if(UserInfo.getInstance().mLightDevList.size()>1){
					startActivity(DevListActivity.BuildIntent(mParentActivity, 6, "Light"));
				}else if(UserInfo.getInstance().mLightDevList.size()>0 && AuthorizeInfo.getInstance().lightList.size() > 0){
					if(AuthorizeInfo.getInstance().lightList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().lightList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							// Unlike the other tiles, the light opens no tip screen here, only the
							// toast.
							ToastUtils.showToast(getActivity(), "设备未授权，无法使用");
							break;
						}
					}
					startActivity(LightActivity.BuildIntent(mParentActivity, UserInfo.getInstance().mLightDevList.get(0).getUid()));
				}else{
					// Without a light or its authorization entry, this toast (device not yet
					// available) replaces the add-device screen.
					ToastUtils.showToast(getActivity(), "设备暂未开放，敬请期待！");
				}
				break;
			case R.id.Outlet:
				if(UserInfo.getInstance().mOutletDevList.size()>1){
					startActivity(DevListActivity.BuildIntent(mParentActivity,10,"Outlet"));
				}else if(UserInfo.getInstance().mOutletDevList.size()>0 && AuthorizeInfo.getInstance().outletList.size() > 0){
					if(AuthorizeInfo.getInstance().outletList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().outletList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							startActivity(AdminTipActivity.BuildIntent(mParentActivity, "Outlet",UserInfo.getInstance().mOutletDevList.get(0).getUid()));
							ToastUtils.showToast(getActivity(), "设备未授权，无法使用");
							break;
						}
					}
					startActivity(OutletActivity.BuildIntent(mParentActivity, UserInfo.getInstance().mOutletDevList.get(0).getUid()));
				}else{
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 10)));
				}
				break;
			case R.id.OxygenPump:
				if (UserInfo.getInstance().mOxygenPumpDevList.size() > 1) {
					// Both oxygen models share this device list, which is opened under the
					// OxygenPumpHj name.
					startActivity(DevListActivity.BuildIntent(mParentActivity, 8, "OxygenPumpHj"));
				} else if (UserInfo.getInstance().mOxygenPumpDevList.size() > 0 && AuthorizeInfo.getInstance().oxygenList.size() > 0) {
					DeviceProto.OxygenPumpDev mTemp = UserInfo.getInstance().mOxygenPumpDevList.get(0);
					if(AuthorizeInfo.getInstance().oxygenList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().oxygenList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							if (mTemp.getModel().equals("OXYGENPUMPHJ")) {
								startActivity(AdminTipActivity.BuildIntent(mParentActivity, "OxygenPumpHj",
										UserInfo.getInstance().mOxygenPumpDevList.get(0).getUid()));
							} else {
								startActivity(AdminTipActivity.BuildIntent(mParentActivity, "OxygenPumpHz",
										UserInfo.getInstance().mOxygenPumpDevList.get(0).getUid()));
							}
							ToastUtils.showToast(getActivity(),"设备未授权，无法使用");
							break;
						}
					}

					// Only OXYGENPUMPHJ and OXYGENPUMPHZ open a screen, and any other model leaves
					// the tap with no effect. The tip branch above, by contrast, sends every
					// non-HJ model to OxygenPumpHz.
					if (mTemp.getModel().equals("OXYGENPUMPHJ")) {
						startActivity(OxygenPumpHjActivity.BuildIntent(mParentActivity,UserInfo.getInstance().mOxygenPumpDevList.get(0).getUid()));
					} else if (mTemp.getModel().equals("OXYGENPUMPHZ")) {
						startActivity(OxygenPumpHzActivity.BuildIntent(mParentActivity,UserInfo.getInstance().mOxygenPumpDevList.get(0).getUid()));
					}
				} else {
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 8)));
				}
				break;
			case R.id.WaterPump:
				if(UserInfo.getInstance().mWaterPumpDevList.size()>1){
					startActivity(DevListActivity.BuildIntent(mParentActivity, 7, "WaterPump"));
				}else if(UserInfo.getInstance().mWaterPumpDevList.size() > 0 && AuthorizeInfo.getInstance().waterList.size() > 0){
					if(AuthorizeInfo.getInstance().waterList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().waterList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							startActivity(AdminTipActivity.BuildIntent(mParentActivity, "WaterPump",UserInfo.getInstance().mWaterPumpDevList.get(0).getUid()));
							ToastUtils.showToast(getActivity(), "设备未授权，无法使用");
							break;
						}
					}
					DeviceProto.WaterPumpDev mPump = UserInfo.getInstance().mWaterPumpDevList.get(0);
					// SubType 2 selects the Hv screen; every other subtype uses the standard one.
					startActivity(mPump.getSubType() == 2 ? WaterPumpHvActivity.BuildIntent(mParentActivity, mPump.getUid()) : WaterPumpActivity.BuildIntent(mParentActivity, mPump.getUid()));
				}else{
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 7)));
				}
				break;
			case R.id.WavePump:
				if(UserInfo.getInstance().mWavePumpDevList.size()>1){
					startActivity(DevListActivity.BuildIntent(mParentActivity, 9, "WavePump"));
				}else if(UserInfo.getInstance().mWavePumpDevList.size() > 0 && AuthorizeInfo.getInstance().waveList.size() > 0){
					if(AuthorizeInfo.getInstance().waveList.get(0).get("Privilege") == 0){
						AuthorizeInfo.admin = 0;
					}else {
						if(AuthorizeInfo.getInstance().waveList.get(0).get("ShareStatus") == 0) {
							AuthorizeInfo.admin = 1;
						}else {
							startActivity(AdminTipActivity.BuildIntent(mParentActivity,"WavePump", UserInfo.getInstance().mWavePumpDevList.get(0).getUid()));
							ToastUtils.showToast(getActivity(), "设备未授权，无法使用");
							break;
						}
					}
					startActivity(WavePumpActivity.BuildIntent(mParentActivity,UserInfo.getInstance().mWavePumpDevList.get(0).getUid()));
				}else{
					startActivity(new Intent(DevClassifyActivity.BuildIntent(mParentActivity, 9)));
				}
				break;
		}
	}

	/**
	 * A tile shows its normal icon only when both its device list and its authorization list have
	 * entries (the camera needs only devices); otherwise it shows the _dis icon. Every branch sets
	 * the listener, so greyed tiles still reach onClick, which chooses the screen from the same
	 * lists.
	 */
	void Refresh() {
		if(UserInfo.getInstance().mIFishTankDevList.size() > 0 && AuthorizeInfo.getInstance().iFishList.size() > 0){
			mIvIFishTank.setImageResource(R.drawable.dev_ifishtank);
			mIvIFishTank.setOnClickListener(this);
		}else{
			mIvIFishTank.setImageResource(R.drawable.dev_ifishtank_dis);
			mIvIFishTank.setOnClickListener(this);
		}

		if (UserInfo.getInstance().mIpCameraDevList.size() > 0) {
			mIvIpCamera.setImageResource(R.drawable.dev_camera);
			mIvIpCamera.setOnClickListener(this);
		} else {
			mIvIpCamera.setImageResource(R.drawable.dev_camera_dis);
			mIvIpCamera.setOnClickListener(this);
		}

		mIvLight.setOnClickListener(this);
		if (UserInfo.getInstance().mLightDevList.size() > 0 && AuthorizeInfo.getInstance().lightList.size() > 0) {
			mIvLight.setImageResource(R.drawable.dev_light);
			mIvLight.setOnClickListener(this);
		} else {
			mIvLight.setImageResource(R.drawable.dev_light_dis);
			mIvLight.setOnClickListener(this);
		}


		if (UserInfo.getInstance().mWaterPumpDevList.size() > 0 && AuthorizeInfo.getInstance().waterList.size() > 0) {
			mIvWaterPump.setImageResource(R.drawable.dev_water_pump);
			mIvWaterPump.setOnClickListener(this);
		} else {
			mIvWaterPump.setImageResource(R.drawable.dev_water_pump_dis);
			mIvWaterPump.setOnClickListener(this);
		}

		if (UserInfo.getInstance().mHeaterDevList.size() > 0 && AuthorizeInfo.getInstance().heaterList.size() > 0) {
			mIvHeater.setImageResource(R.drawable.dev_heater);
			mIvHeater.setOnClickListener(this);
		} else {
			mIvHeater.setImageResource(R.drawable.dev_heater_dis);
			mIvHeater.setOnClickListener(this);
		}

		if (UserInfo.getInstance().mOxygenPumpDevList.size() > 0 && AuthorizeInfo.getInstance().oxygenList.size() > 0) {
			mIvOxygenPump.setImageResource(R.drawable.dev_oxygen_pump);
			mIvOxygenPump.setOnClickListener(this);
		} else {
			mIvOxygenPump.setImageResource(R.drawable.dev_oxygen_pump_dis);
			mIvOxygenPump.setOnClickListener(this);
		}

		if (UserInfo.getInstance().mWavePumpDevList.size() > 0 && AuthorizeInfo.getInstance().waveList.size() > 0) {
			mIvWavePump.setImageResource(R.drawable.dev_wave_pump);
			mIvWavePump.setOnClickListener(this);
		} else {
			mIvWavePump.setImageResource(R.drawable.dev_wave_pump_dis);
			mIvWavePump.setOnClickListener(this);
		}

		if (UserInfo.getInstance().mOutletDevList.size() > 0 && AuthorizeInfo.getInstance().outletList.size() > 0) {
			mIvOutlet.setImageResource(R.drawable.dev_outlet);
			mIvOutlet.setOnClickListener(this);
		} else {
			mIvOutlet.setImageResource(R.drawable.dev_outlet_dis);
			mIvOutlet.setOnClickListener(this);
		}

	}

	private void longTimeQuest(){
		String oldTime = SharedPreferencesUtil.getString(mParentActivity, "timeout");
		if(oldTime == null || oldTime.equals("")){
			long now =  System.currentTimeMillis();
			long timeout = now +1000*60*60*24*5;
			SharedPreferencesUtil.putString(mParentActivity, "timeout",""+timeout);
			getProuctParam();
			Log.d("--longtime", "404 Not Found "+timeout);
		}else {
			long now =  System.currentTimeMillis();
			long expiry =Long.parseLong(oldTime);
			if(now > expiry){
				getProuctParam();
			}else{
				mHandler.sendEmptyMessage(11);
			}
			Log.d("--longtime", "now == "+now+";;ago == "+expiry);
		}
	}

	/**
	 * 加载本地所有产品型号
	 */
	private void getProuctParam(){
		// These names match the second argument that onClick passes to DevListActivity and
		// AdminTipActivity.
		List<String> productIds= Arrays.asList("Heater","HeaterSg","Aquarium","IpCameraHx","WaterPump","WavePump",
				"OxygenPumpHj","OxygenPumpHz","Outlet","Light");
		UserApi.getInstance().ProductIdGet(productIds, new UserApi.ProDeviceRsp() {
			@Override
			public void OnResult(int ret, List<Map<String, String>> mProList) {
				// Success stores the models, pushes the cache deadline five days out and then
				// requests the device list. Any nonzero result keeps the stored models and only
				// requests the device list.
				if(ret == 0){
					DevInfo.getInstance().StoreUser(mProList);
					long now =  System.currentTimeMillis();
					// Five days is 432,000,000 ms. It is computed in int arithmetic, stays below
					// the int maximum, and is then added to the long current time.
					long timeout = now +1000*60*60*24*5;
					Log.d("--home put-tm",timeout+"");
					SharedPreferencesUtil.putString(mParentActivity, "timeout",""+timeout);
					mHandler.sendEmptyMessage(11);
				}else{
					mHandler.sendEmptyMessage(11);
				}
			}
		});
	}
	TextView mTvTips;
	/**
	 * Set in onCreateView and null until then; the dialogs, intents and menu toggle all use it as
	 * their context.
	 */
	public MainActivity mParentActivity;
	ImageView mIvIFishTank;
	ImageView mIvIpCamera;
	ImageView mIvLight;
	ImageView mIvWaterPump;
	ImageView mIvHeater;
	ImageView mIvOxygenPump;
	ImageView mIvWavePump;
	ImageView mIvOutlet;
	ImageView mIvCalculator;
	private ImageView mIvOxygenPumpHj;

	/**
	 * Inflated in onCreateView, and ViewInit looks up all of this fragment's views from it.
	 */
	public View mRootView;
}
