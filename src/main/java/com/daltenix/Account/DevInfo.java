/*
 * Keeps the product catalogue sorted into one list per known product id, so a screen can look up a
 * product's model and name by kind. Until the first StoreUser with a non-null list, every
 * getInstance call re-parses the saved "All_dev_info" reply into the lists. After that call, the
 * lists change only on the next StoreUser. Sort replaces every list before filling it, so rows
 * from an earlier catalogue never mix with new ones.
 */
package com.daltenix.Account;

import com.daltenix.SharedPreferencesUtil;
import com.zennevex.activity.IFishTankApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product models from ProductIdGet ({ProductId, Model, Venodr, ProductName} per product), kept per
 * product id. Until StoreUser is called, getInstance rebuilds them from the reply UserApi saved as
 * pref "All_dev_info".
 */
public class DevInfo {

	private static DevInfo instance = new DevInfo();
	/**
	 * Set by StoreUser and never cleared, so once set the saved pref is not read again.
	 */
	private boolean mStored;

	public List<Map<String, String>> iFishInfoList = new ArrayList<>();
	public List<Map<String, String>> cameraInfoList = new ArrayList<>();
	public List<Map<String, String>> heaterInfoList = new ArrayList<>();
	public List<Map<String, String>> heatersgInfoList = new ArrayList<>();
	public List<Map<String, String>> lightInfoList = new ArrayList<>();
	public List<Map<String, String>> waterInfoList = new ArrayList<>();
	public List<Map<String, String>> waveInfoList = new ArrayList<>();
	public List<Map<String, String>> oxygenhjInfoList = new ArrayList<>();
	public List<Map<String, String>> oxygenhzInfoList = new ArrayList<>();
	public List<Map<String, String>> outletInfoList = new ArrayList<>();

	private DevInfo() {
	}

	public static DevInfo getInstance() {
		// With no app context yet nothing is read and the lists stay as they are, empty at first;
		// a pref written later is still picked up by a later call.
		if (!instance.mStored && IFishTankApp.mContext != null) {
			instance.Sort(FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, "All_dev_info")));
		}
		return instance;
	}

	public void StoreUser(List<Map<String, String>> ProList) {
		// A null list leaves the lists and mStored as they are, so getInstance keeps reading the
		// pref; an empty list clears every list and still sets mStored.
		if (ProList == null) {
			return;
		}
		Sort(ProList);
		mStored = true;
	}

	/**
	 * Unlike AuthorizeInfo, HeaterSg and each oxygen pump get their own list. Rows keep their
	 * input order, and rows with no or an unknown ProductId are dropped.
	 */
	private void Sort(List<Map<String, String>> ProList) {
		iFishInfoList = new ArrayList<>();
		cameraInfoList = new ArrayList<>();
		heaterInfoList = new ArrayList<>();
		heatersgInfoList = new ArrayList<>();
		lightInfoList = new ArrayList<>();
		waterInfoList = new ArrayList<>();
		waveInfoList = new ArrayList<>();
		oxygenhjInfoList = new ArrayList<>();
		oxygenhzInfoList = new ArrayList<>();
		outletInfoList = new ArrayList<>();
		for (Map<String, String> pro : ProList) {
			String pid = pro.get("ProductId");
			if (pid == null) {
				continue;
			}
			switch (pid) {
				case "Aquarium":
					iFishInfoList.add(pro);
					break;
				case "IpCameraHx":
					cameraInfoList.add(pro);
					break;
				case "Heater":
					heaterInfoList.add(pro);
					break;
				case "HeaterSg":
					heatersgInfoList.add(pro);
					break;
				case "Light":
					lightInfoList.add(pro);
					break;
				case "WaterPump":
					waterInfoList.add(pro);
					break;
				case "WavePump":
					waveInfoList.add(pro);
					break;
				case "OxygenPumpHj":
					oxygenhjInfoList.add(pro);
					break;
				case "OxygenPumpHz":
					oxygenhzInfoList.add(pro);
					break;
				case "Outlet":
					outletInfoList.add(pro);
					break;
			}
		}
	}

	// The same rows UserApi.ProductIdGet hands to StoreUser, read from its saved reply.
	private static List<Map<String, String>> FromJsonStr(String Str) {
		List<Map<String, String>> ProList = new ArrayList<>();
		try {
			// An empty pref (the key is absent) or a reply without a "Data" array gives an empty
			// list without further parsing.
			JSONArray jsArray = Str.length() > 0 ? new JSONObject(Str).optJSONArray("Data") : null;
			for (int i = 0; jsArray != null && i < jsArray.length(); i++) {
				JSONObject jsItem = jsArray.optJSONObject(i);
				Map<String, String> pro = new HashMap<String, String>();
				// optString yields "" for a missing key, so ProductId is never null here; an empty
				// one is then dropped by Sort.
				pro.put("ProductId", jsItem.optString("ProductId"));
				pro.put("Model", jsItem.optString("Model"));
				pro.put("Venodr", jsItem.optString("Venodr"));
				pro.put("ProductName", jsItem.optString("ProductName"));
				ProList.add(pro);
			}
		} catch (JSONException e) {
			// Bad JSON is only logged, and the rows read so far are returned.
			e.printStackTrace();
		}
		return ProList;
	}
}
