/*
 * Lists every device of the signed-in user by gathering them from the per-type lists in UserInfo
 * into one list of ListHolder entries. ListViewAdapter draws a row from each holder and stores the
 * holder as the row's tag. Tapping or long-pressing a row reads that tag and opens the info screen
 * for the device type, passing the uid and a fixed screen name. The list is rebuilt in onCreate
 * and again on every onResume, so changes made on an info screen show when the user comes back.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennevex.heater.HeaterInfoActivity;
import com.zennevex.heater.HeaterSgInfoActivity;
import com.zennevex.ifishtank.IFishTankInfoActivity;
import com.zennevex.ifishtank.R;
import com.zennevex.ipcamera.IpCameraInfoActivity;
import com.zennevex.light.LightInfoActivity;
import com.zennevex.outlet.OutletInfoActivity;
import com.zennevex.oxygenpump.OxygenPumpInfoActivity;
import com.zennevex.waterpump.WaterPumpInfoActivity;
import com.zennevex.wavepump.WavePumpInfoActivity;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;

import java.util.ArrayList;
import java.util.List;

public class DevManageActivity extends Activity implements View.OnClickListener {
	ListViewAdapter mListViewAdpter;
	ListView mListView;
	/**
	 * Shared by the adapter and RefreshDevList, and filled in the order of the loops there: fish
	 * tanks, cameras, lights, heaters, water pumps, oxygen pumps, wave pumps, outlets.
	 */
	List<ListHolder> mListHolderList = new ArrayList<ListHolder>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devmanage);
		ViewInit();

		mListViewAdpter = new ListViewAdapter(this);
		mListView.setAdapter(mListViewAdpter);

		// The adapter must be set first, because RefreshDevList ends by notifying it.
		RefreshDevList();
	}

	void ViewInit(){
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView)findViewById(R.id.ListView);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Device types: 1 fish tank, 2 camera, 5 heater, 6 light, 7 water pump, 8 oxygen pump, 9 wave pump, 10 outlet
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The holder comes from the row view's tag, not from position, so this relies on
				// getView calling setTag on every row it returns.
				ListHolder lh = (ListHolder)view.getTag();
				switch (lh.Type){
					case 1:
						startActivity(IFishTankInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"Aquarium"));
						break;
					case 2:
						startActivity(IpCameraInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"IpCameraHx"));
						break;
					case 6:
						startActivity(LightInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"Light"));
						break;
					case 5:
						// For heaters Dev is the model string. Only an exact "HEATER" opens
						// HeaterInfoActivity; any other model opens HeaterSgInfoActivity.
						if(lh.Dev.equals("HEATER")){
							startActivity(HeaterInfoActivity.BuildIntent(DevManageActivity.this, lh.Uid,"Heater"));
						}else {
							startActivity(HeaterSgInfoActivity.BuildIntent(DevManageActivity.this, lh.Uid,"HeaterSg"));
						}
						break;
					case 7:
						startActivity(WaterPumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"WaterPump"));
						break;
					case 8:
						// Both branches open the same activity; the model only chooses the screen
						// name passed in, "OxygenPumpHj" or "OxygenPumpHz".
						if(lh.Dev.equals("OXYGENPUMPHJ")){
							startActivity(OxygenPumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"OxygenPumpHj"));
						}else {
							startActivity(OxygenPumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"OxygenPumpHz"));
						}
						break;
					case 9:
						startActivity(WavePumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"WavePump"));
						break;
					case 10:
						startActivity(OutletInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"Outlet"));
						break;
					default:
						break;
				}
			}
		});
		// Long press opens the same screens with the same arguments as a tap, so both gestures
		// behave alike.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ListHolder lh = (ListHolder)view.getTag();
				switch (lh.Type){
					case 1:
						startActivity(IFishTankInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"Aquarium"));
						break;
					case 2:
						startActivity(IpCameraInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"IpCameraHx"));
						break;
					case 6:
						startActivity(LightInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"Light"));
						break;
					case 5:
						if(lh.Dev.equals("HEATER")){
							startActivity(HeaterInfoActivity.BuildIntent(DevManageActivity.this, lh.Uid,"Heater"));
						}else {
							startActivity(HeaterSgInfoActivity.BuildIntent(DevManageActivity.this, lh.Uid,"HeaterSg"));

						}
						break;
					case 7:
						startActivity(WaterPumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"WaterPump"));
						break;
					case 8:
						if(lh.Dev.equals("OXYGENPUMPHJ")){
							startActivity(OxygenPumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"OxygenPumpHj"));
						}else {
							startActivity(OxygenPumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"OxygenPumpHz"));
						}
						break;
					case 9:
						startActivity(WavePumpInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"WavePump"));
						break;
					case 10:
						startActivity(OutletInfoActivity.BuildIntent(DevManageActivity.this,lh.Uid,"Outlet"));
						break;
					default:
						break;
				}
				// Returning true marks the long press as handled.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On first start onCreate and onResume both rebuild the list, so it is built twice; the
		// clear at the start of RefreshDevList keeps that from doubling the rows.
		RefreshDevList();
	}

	void RefreshDevList(){
		// Emptied first so each rebuild reflects only the current contents of UserInfo.
		mListHolderList.clear();
		for(DeviceProto.IFishTankDev dev: UserInfo.getInstance().mIFishTankDevList){
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev = dev;
			mListHolderList.add(lh);
		}

		for (DeviceProto.IpCameraDev dev :UserInfo.getInstance().mIpCameraDevList) {
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev = dev;
			mListHolderList.add(lh);
		}


		for (DeviceProto.LightDev dev :UserInfo.getInstance().mLightDevList) {
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev=dev;
			mListHolderList.add(lh);
		}

		for (DeviceProto.HeaterDev dev :UserInfo.getInstance().mHeaterDevList) {
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev=dev.getModel();
			mListHolderList.add(lh);
		}

		for (DeviceProto.WaterPumpDev dev:UserInfo.getInstance().mWaterPumpDevList){
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev=dev;
			mListHolderList.add(lh);
		}

		for (DeviceProto.OxygenPumpDev dev :UserInfo.getInstance().mOxygenPumpDevList) {
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			// Dev holds the model for heaters and pumps. The click handlers compare it with "HEATER"
			// and "OXYGENPUMPHJ" to choose the screen.
			lh.Dev = dev.getModel();
			mListHolderList.add(lh);
		}

		for (DeviceProto.WavePumpDev dev :UserInfo.getInstance().mWavePumpDevList) {
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev=dev;
			mListHolderList.add(lh);
		}

		for (DeviceProto.OutletDev dev :UserInfo.getInstance().mOutletDevList) {
			ListHolder lh = new ListHolder();
			lh.Type = dev.getDevType().getNumber();
			lh.Uid = dev.getUid();
			lh.Name = dev.getName();
			lh.Dev=dev;
			mListHolderList.add(lh);
		}

		// Redraws all rows from the new list contents.
		mListViewAdpter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			default:
				break;
		}
	}
	/**
	 * Reads the outer mListHolderList directly, so counts and rows always follow the latest
	 * RefreshDevList; the item id is just the position.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			this.context = context;
			mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {
			return mListHolderList.size();
		}

		@Override
		public final Object getItem(int i) {
			return mListHolderList.get(i);
		}

		@Override
		public final long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ListHolder lh = mListHolderList.get(i);
			// A recycled row view is reused as is, and every field below is set again so it shows
			// the new device.
			if (view == null){
				view = mInflater.inflate(R.layout.lvi_devmanage, null);
			}
			ImageView IvIcon = (ImageView)view.findViewById(R.id.IvIcon);
			TextView TvName = (TextView)view.findViewById(R.id.TvName);
			TextView TvUid = (TextView)view.findViewById(R.id.TvUid);

			TvName.setText(lh.Name);
			TvUid.setText(lh.Uid);
			switch (lh.Type){
				case 1:
					IvIcon.setImageResource(R.drawable.list_fish_tank);
					break;
				case 2:
					IvIcon.setImageResource(R.drawable.list_camera);
					break;
				case 6:
					IvIcon.setImageResource(R.drawable.dev_light);
					break;
				case 5:
					IvIcon.setImageResource(R.drawable.dev_heater);
					break;
				case 7:
					IvIcon.setImageResource(R.drawable.dev_water_pump);
					break;
				case 8:
					IvIcon.setImageResource(R.drawable.dev_oxygen_pump);
					break;
				case 9:
					IvIcon.setImageResource(R.drawable.dev_wave_pump);
					break;
				case 10:
					IvIcon.setImageResource(R.drawable.dev_outlet);
					break;
				default:
					break;
			}
			// The click and long click handlers depend on this tag to find the device.
			view.setTag(lh);
			return view;
		}
	}


	/**
	 * One row's data: the numeric device type from getDevType, the uid and name shown in the row,
	 * and Dev, which holds either the device object or its model string.
	 */
	public class ListHolder implements Comparable<ListHolder> {
		public int Type;
		public String Uid;
		public String Name;
		public Object Dev;

		/**
		 * Orders holders by Name using String.compareTo, which is case-sensitive.
		 */
		public int compareTo(ListHolder another) {
			return this.Name.compareTo(another.Name);
		}
	}
}
