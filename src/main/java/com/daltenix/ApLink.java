package com.daltenix;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zennevex.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * AP-mode Wi-Fi provisioning: find the device's own access point (SSID starting with a prefix),
 * join it, read the device's info and hand it the home network's SSID and password over HTTP at
 * Common.wifiUrl, then go back to the phone's usual network. Callbacks run on a background thread.
 *
 * Device HTTP (form-encoded POST, JSON reply):
 *   GetDevInfo             -> {"Ret":0,"Uid":..,"Model":..}
 *   ApConnect  Ssid, Pwd   -> {"Ret":0}
 */
public class ApLink {
	private static final int SCAN_WAIT_MS = 3000;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int HTTP_TIMEOUT_MS = 5000;

	private String mApSsidPrefix;
	private WifiManager mWifiManager;
	private int mNormalNetworkId = -1;
	private int mDevNetworkId = -1;

	public enum WifiEncType {
		OPEN
	}

	public interface DevScanRsp {
		void OnResult(List<ScanResult> ListDev, List<ScanResult> ListAp24G);
	}

	public interface ConnectToApRsp {
		void OnResult(int Result);
	}

	public interface DevGetInfoRsp {
		void OnResult(int Result, JSONObject Json);
	}

	public interface DevApConnectRsp {
		void OnResult(int Result);
	}

	public ApLink(Context context, String ApSsidPrefix) {
		mApSsidPrefix = ApSsidPrefix;
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// The network the phone is on now, remembered for RestoreNetwork; -1 when there is none.
	public int GetNormalNetworkId() {
		WifiInfo Info = mWifiManager.getConnectionInfo();
		mNormalNetworkId = Info == null ? -1 : Info.getNetworkId();
		return mNormalNetworkId;
	}

	// Leaves the device's access point and rejoins the remembered network.
	public void RestoreNetwork() {
		if (mDevNetworkId != -1) {
			mWifiManager.removeNetwork(mDevNetworkId);
			mDevNetworkId = -1;
		}
		if (mNormalNetworkId != -1) {
			mWifiManager.enableNetwork(mNormalNetworkId, true);
		}
	}

	// Device access points (SSID starts with the prefix) and the other 2.4 GHz networks.
	public void DevScan(final DevScanRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				mWifiManager.startScan();
				try {
					Thread.sleep(SCAN_WAIT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				List<ScanResult> ListDev = new ArrayList<ScanResult>();
				List<ScanResult> ListAp24G = new ArrayList<ScanResult>();
				List<ScanResult> Results = mWifiManager.getScanResults();
				if (Results != null) {
					for (ScanResult Ap : Results) {
						if (Ap.SSID == null || Ap.SSID.isEmpty()) {
							continue;
						}
						if (Ap.SSID.startsWith(mApSsidPrefix)) {
							ListDev.add(Ap);
						} else if (Ap.frequency > 2400 && Ap.frequency < 2500) {
							ListAp24G.add(Ap);
						}
					}
				}
				Rsp.OnResult(ListDev, ListAp24G);
			}
		}).start();
	}

	// 0 once the phone is on the given network, -1 if it can't be added, -3 on timeout.
	public void ConnectToAp(final String Ssid, final String Pwd, final WifiEncType EncType, final ConnectToApRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				WifiConfiguration Config = new WifiConfiguration();
				Config.SSID = "\"" + Ssid + "\"";
				Config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				int NetworkId = mWifiManager.addNetwork(Config);
				if (NetworkId == -1 || !mWifiManager.enableNetwork(NetworkId, true)) {
					Rsp.OnResult(-1);
					return;
				}
				mDevNetworkId = NetworkId;
				for (int Wait = 0; Wait < CONNECT_TIMEOUT_MS; Wait += 500) {
					WifiInfo Info = mWifiManager.getConnectionInfo();
					if (Info != null && Config.SSID.equals(Info.getSSID())) {
						Rsp.OnResult(0);
						return;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Rsp.OnResult(-3);
			}
		}).start();
	}

	public void DevGetInfo(final DevGetInfoRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				JSONObject Json = DevRequest("GetDevInfo", "");
				if (Json == null) {
					Rsp.OnResult(-3, null);
				} else {
					Rsp.OnResult(Json.optInt("Ret"), Json);
				}
			}
		}).start();
	}

	public void DevApConnect(final String Ssid, final String Pwd, final DevApConnectRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				JSONObject Json = null;
				try {
					Json = DevRequest("ApConnect", "Ssid=" + URLEncoder.encode(Ssid, "UTF-8")
							+ "&Pwd=" + URLEncoder.encode(Pwd, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				Rsp.OnResult(Json == null ? -3 : Json.optInt("Ret"));
			}
		}).start();
	}

	// POSTs the form body to the device; the reply as JSON, null on no answer or a bad one.
	private JSONObject DevRequest(String Name, String Body) {
		HttpURLConnection Conn = null;
		try {
			Conn = (HttpURLConnection) new URL(Common.wifiUrl + Name).openConnection();
			Conn.setConnectTimeout(HTTP_TIMEOUT_MS);
			Conn.setReadTimeout(HTTP_TIMEOUT_MS);
			Conn.setRequestMethod("POST");
			Conn.setDoOutput(true);
			Conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream Out = Conn.getOutputStream();
			Out.write(Body.getBytes("UTF-8"));
			Out.close();
			if (Conn.getResponseCode() != 200) {
				return null;
			}
			InputStream In = Conn.getInputStream();
			ByteArrayOutputStream Buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = In.read(b)) > 0) {
				Buf.write(b, 0, n);
			}
			In.close();
			return new JSONObject(Buf.toString("UTF-8"));
		} catch (Exception e) {
			Log.d("ApLink", Name + " failed: " + e);
			return null;
		} finally {
			if (Conn != null) {
				Conn.disconnect();
			}
		}
	}
}
