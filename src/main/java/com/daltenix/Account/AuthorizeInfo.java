package com.daltenix.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's rights on each device, from GetDevList: one row {DevType, ShareStatus,
 * Privilege} per device, kept in per-kind lists in the same order as UserInfo's device lists, so
 * both can be read by the same position. Privilege 0 = owner; ShareStatus 0 = authorised.
 */
public class AuthorizeInfo {

	// 0 = the device open on screen is the user's own (admin screens allowed), 1 = shared with the user.
	public static int admin;

	private static AuthorizeInfo instance = new AuthorizeInfo();

	public List<Map<String, Integer>> iFishList = new ArrayList<>();
	public List<Map<String, Integer>> cameraList = new ArrayList<>();
	public List<Map<String, Integer>> heaterList = new ArrayList<>();
	public List<Map<String, Integer>> lightList = new ArrayList<>();
	public List<Map<String, Integer>> waterList = new ArrayList<>();
	public List<Map<String, Integer>> oxygenList = new ArrayList<>();
	public List<Map<String, Integer>> waveList = new ArrayList<>();
	public List<Map<String, Integer>> outletList = new ArrayList<>();
	// Product id of each row of heaterList and oxygenList.
	public List<String> pidheaterList = new ArrayList<>();
	public List<String> pidoxygenList = new ArrayList<>();

	private AuthorizeInfo() {
	}

	public static AuthorizeInfo getInstance() {
		return instance;
	}

	/**
	 * Sorts the rows by the rule of UserInfo.StoreUser(List): a non-empty ProductId decides the kind
	 * (unknown ones are dropped), otherwise DevType. A null or empty list keeps what is stored.
	 */
	public void StoreUser(List<Map<String, Integer>> Attrs, List<Map<String, String>> sAttrs) {
		if (Attrs == null || Attrs.size() == 0) {
			return;
		}
		iFishList = new ArrayList<>();
		cameraList = new ArrayList<>();
		heaterList = new ArrayList<>();
		lightList = new ArrayList<>();
		waterList = new ArrayList<>();
		oxygenList = new ArrayList<>();
		waveList = new ArrayList<>();
		outletList = new ArrayList<>();
		pidheaterList = new ArrayList<>();
		pidoxygenList = new ArrayList<>();
		for (int i = 0; i < Attrs.size(); i++) {
			Map<String, Integer> attr = Attrs.get(i);
			String pid = "";
			if (sAttrs != null && i < sAttrs.size() && sAttrs.get(i).get("ProductId") != null) {
				pid = sAttrs.get(i).get("ProductId");
			}
			if (pid.isEmpty()) {
				Integer type = attr.get("DevType");
				switch (type == null ? -1 : type) {
					case 1:
						iFishList.add(attr);
						break;
					case 2:
						cameraList.add(attr);
						break;
					case 5:
						heaterList.add(attr);
						pidheaterList.add(pid);
						break;
					case 6:
						lightList.add(attr);
						break;
					case 7:
						waterList.add(attr);
						break;
					case 8:
						oxygenList.add(attr);
						pidoxygenList.add(pid);
						break;
					case 9:
						waveList.add(attr);
						break;
					case 10:
						outletList.add(attr);
						break;
				}
			} else {
				switch (pid) {
					case "Aquarium":
						iFishList.add(attr);
						break;
					case "IpCameraHx":
						cameraList.add(attr);
						break;
					case "Light":
						lightList.add(attr);
						break;
					case "Heater":
					case "HeaterSg":
						heaterList.add(attr);
						pidheaterList.add(pid);
						break;
					case "OxygenPumpHz":
					case "OxygenPumpHj":
						oxygenList.add(attr);
						pidoxygenList.add(pid);
						break;
					case "WaterPump":
						waterList.add(attr);
						break;
					case "WavePump":
						waveList.add(attr);
						break;
					case "Outlet":
						outletList.add(attr);
						break;
				}
			}
		}
	}
}
