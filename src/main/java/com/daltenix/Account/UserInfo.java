/*
 * Holds the signed-in account's profile and device descriptors as one process-wide instance, and
 * saves them as a single JSON string in shared preferences, keyed by the user name. Device
 * descriptors arrive from the server as protobuf bytes. StoreUser(List) sorts each item by product
 * id or numeric type into a per-kind list, hands it to that kind's device class, and then writes
 * everything back. ToJsonStr and FromJsonStr define the stored format: scalar fields as strings
 * and each non-empty list as an array of Base64-encoded protobuf bytes. Init must supply the
 * Context before any load or store, and LoadUser replaces the shared instance, so callers should
 * call getInstance() again afterwards.
 */
package com.daltenix.Account;

import android.content.Context;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.ipcamera.IpCameraDevice;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.Heater.HeaterDevice;
import com.daltenix.IFishTank.IFishTankDevice;
import com.daltenix.Light.LightDevice;
import com.daltenix.Outlet.OutletDevice;
import com.daltenix.OxygenPump.OxygenPumpDevice;
import com.daltenix.OxygenPump.OxygenPumpHjDevice;
import com.daltenix.OxygenPump.OxygenPumpHzDevice;
import com.daltenix.SharedPreferencesUtil;
import com.daltenix.WaterPump.WaterPumpDevice;
import com.daltenix.WavePump.WavePumpDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are public and mutable, and callers see the same list objects the class uses. Most
 * store paths act on the static instance rather than on the receiver, so calling them on any
 * object still changes the current singleton.
 */
public class UserInfo {
    /**
     * Created eagerly so getInstance never returns null. LoadUser later swaps this reference for a
     * fresh object.
     */
    private static UserInfo instance = new UserInfo();
    /**
     * Set by Init and copied into each replacement instance by LoadUser. It is passed to
     * SharedPreferencesUtil and to IpCameraDevice.StoreDevice, so Init should run before any load
     * or store so that these calls get a real Context.
     */
    Context mContext;

    /**
     * Private, so new objects come only from the static field and from LoadUser.
     */
    private UserInfo() {
    }
    /**
     * Also serves as the shared-preferences key under which StoreUser() writes the JSON. Changing
     * it before storing writes the record under a different key.
     */
    public String mUser;
    public String mPwd;
    public String mTel;
    public String mNickName;
    public String mHeadPic;
    /**
     * Filled only from type-0 server items whose subType is 2, and saved under "VirtualDevList".
     */
    public List<DeviceProto.VirtualDev> mVirtualDevList = new ArrayList<>();
    public List<DeviceProto.DoorLockDev> mDoorLockDevList = new ArrayList<>();
    public List<DeviceProto.GwDlDev> mGwDlDevList = new ArrayList<>();
    /**
     * Server items reach this list through type 1 (subType 1 only) or through Pid "Aquarium" (any
     * subType).
     */
    public List<DeviceProto.IFishTankDev> mIFishTankDevList = new ArrayList<>();
    public List<DeviceProto.IpCameraDev> mIpCameraDevList = new ArrayList<>();
    public List<DeviceProto.LightDev> mLightDevList = new ArrayList<>();
    public List<DeviceProto.HeaterDev> mHeaterDevList = new ArrayList<>();
    public List<DeviceProto.WaterPumpDev> mWaterPumpDevList = new ArrayList<>();
    /**
     * Receives type-8 items and both Pid "OxygenPumpHz" and "OxygenPumpHj" items, so the pump
     * variants share this one list.
     */
    public List<DeviceProto.OxygenPumpDev> mOxygenPumpDevList = new ArrayList<>();
    public List<DeviceProto.OxygenPumpDev> mOxygenPumpHzDevList = new ArrayList<>();
    public List<DeviceProto.WavePumpDev> mWavePumpDevList = new ArrayList<>();
    public List<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();



    /**
     * Returns whatever object is current at call time. After LoadUser, a reference obtained
     * earlier is no longer the one the store methods update.
     */
    public static UserInfo getInstance() {
        return instance;
    }

    /**
     * Stores the context on the current instance. LoadUser carries it forward into each
     * replacement, so one call before the first load is enough.
     */
    public void Init(Context context) {
        mContext = context;
    }

    /**
     * Discards the in-memory data by installing a fresh instance, then fills it from the JSON
     * saved under the given key. If the stored string is null, empty or not valid JSON,
     * FromJsonStr leaves the fresh defaults, so the result is an empty profile rather than the old
     * one.
     */
    public UserInfo LoadUser(String user) {
        UserInfo tmp = new UserInfo();
        // The context has to be copied before the swap, because the private constructor builds the
        // new object without one.
        tmp.mContext = instance.mContext;
        instance = tmp;
        // Reads using the receiver's context, which is the same one just copied when called as
        // getInstance().LoadUser(...).
        String tmpStr = SharedPreferencesUtil.getString(mContext, user);
        instance.FromJsonStr(tmpStr);
        return instance;
    }
    /**
     * Resets to an empty profile that keeps the same context, without reading storage.
     */
    public UserInfo LoadUser() {
        UserInfo tmp = new UserInfo();
        tmp.mContext = instance.mContext;
        instance = tmp;
        return instance;
    }

    /**
     * Serializes the current instance and writes it under its own mUser, so mUser must already be
     * set. The boolean is the result of SharedPreferencesUtil.putString.
     */
    public boolean StoreUser() {
        String tmpStr = instance.ToJsonStr();
        return SharedPreferencesUtil.putString(mContext, instance.mUser, tmpStr);
    }

    /**
     * Writes any UserInfo under an explicit key and leaves the singleton untouched. The key does
     * not have to match userInfo.mUser.
     */
    public boolean StoreUser(String user, UserInfo userInfo) {
        String tmpStr = userInfo.ToJsonStr();
        return SharedPreferencesUtil.putString(mContext, user, tmpStr);
    }
    /**
     * Copies only User, NickName and Tel from the server record. Password, head picture and device
     * lists keep their current values, and then the whole instance is saved.
     */
    public boolean StoreUser(UserApi.User qryOut) {
        instance.mUser = qryOut.User;
        instance.mNickName = qryOut.NickName;
        instance.mTel = qryOut.Tel;

        return StoreUser();
    }
    /**
     * Rebuilds the device lists from a server device list and saves the result. A null or empty
     * list returns false and leaves every list as it was, so an empty server list keeps previously
     * loaded devices in memory. Each item is routed by Pid when that is non-empty, otherwise by
     * numeric Type. Items with an unknown Pid or Type, and items whose bytes fail to parse, are
     * skipped without error.
     */
    public boolean StoreUser(List<UserApi.DevItem> devList) {
        if (devList != null && devList.size() != 0) {
            // New lists replace the old ones rather than clearing them, so a caller still holding
            // an old list keeps its previous contents.
            instance.mVirtualDevList = new ArrayList<>();
            instance.mDoorLockDevList = new ArrayList<>();
            instance.mGwDlDevList = new ArrayList<>();
            instance.mIFishTankDevList = new ArrayList<>();
            instance.mIpCameraDevList = new ArrayList<>();
            instance.mLightDevList = new ArrayList<>();
            instance.mWaterPumpDevList = new ArrayList<>();
            instance.mHeaterDevList = new ArrayList<>();
            instance.mOxygenPumpDevList = new ArrayList<>();
            instance.mWavePumpDevList = new ArrayList<>();
            instance.mOutletDevList = new ArrayList<>();
            for (UserApi.DevItem dev: devList) {
                // Pid must be non-null here. For example, Pid "Light" sends the item to pidDevList
                // whatever its Type is, while Pid "" with Type 6 reaches case 6 below.
                if (!dev.Pid.isEmpty()) {
                    pidDevList(dev);
                } else {
                    // Type codes 0 to 10 each map to one proto message. A code outside that range
                    // matches no case, and the item is dropped silently.
                    switch (dev.Type) {
                        case 0:
                            try {
                                // parseFrom reads Data as raw protobuf bytes. On failure the trace
                                // is printed and only this item is lost; the loop continues with
                                // the next one.
                                DeviceProto.VirtualDev tmpDev = DeviceProto.VirtualDev.parseFrom(dev.Data);
                                // Type-0 items with any other subType are parsed but discarded;
                                // for example, subType 3 never reaches the list or the saved JSON.
                                if(tmpDev.getSubType()==2) instance.mVirtualDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                DeviceProto.IFishTankDev tmpDev = DeviceProto.IFishTankDev.parseFrom(dev.Data);
                                // Only subType 1 is kept on this path, whereas the Pid "Aquarium"
                                // path keeps the parsed tank whatever its subType.
                                if(tmpDev.getSubType()==1) {
                                    instance.mIFishTankDevList.add(tmpDev);
                                    // Here the tank proto itself goes to StoreDevice, whereas most
                                    // kinds below pass a wrapper object.
                                    IFishTankDevice.StoreDevice(tmpDev.getUid(), tmpDev);
                                }
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                DeviceProto.IpCameraDev tmpDev = DeviceProto.IpCameraDev.parseFrom(dev.Data);
                                instance.mIpCameraDevList.add(tmpDev);
                                // The camera store is the only one here that also receives the
                                // Context, taken from the receiver.
                                IpCameraDevice.StoreDevice(this.mContext, tmpDev.getUid(), tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                DeviceProto.GwDlDev tmpDev = DeviceProto.GwDlDev.parseFrom(dev.Data);
                                // Gateway items are only added to the list; no device-class
                                // StoreDevice call is made for them.
                                instance.mGwDlDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 4:
                            try {
                                DeviceProto.DoorLockDev tmpDev = DeviceProto.DoorLockDev.parseFrom(dev.Data);
                                instance.mDoorLockDevList.add(tmpDev);
                                // Wraps the parsed proto in a DoorLockDevice whose Dev field holds
                                // it, then passes the wrapper to the static store keyed by uid.
                                // Heaters, lights, pumps and outlets below follow the same
                                // pattern.
                                DoorLockDevice tmpDlDev = new DoorLockDevice();
                                tmpDlDev.Dev = tmpDev;
                                DoorLockDevice.StoreDevice(tmpDev.getUid(), tmpDlDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 5:
                            try {
                                DeviceProto.HeaterDev tmpDev = DeviceProto.HeaterDev.parseFrom(dev.Data);
                                instance.mHeaterDevList.add(tmpDev);
                                HeaterDevice tmpHeaterDev = new HeaterDevice();
                                tmpHeaterDev.Dev = tmpDev;
                                HeaterDevice.StoreDevice(tmpDev.getUid(), tmpHeaterDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 6:
                            try {
                                DeviceProto.LightDev tmpDev = DeviceProto.LightDev.parseFrom(dev.Data);
                                instance.mLightDevList.add(tmpDev);
                                LightDevice tmpLightDev = new LightDevice();
                                tmpLightDev.Dev = tmpDev;
                                LightDevice.StoreDevice(tmpDev.getUid(), tmpLightDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 7:
                            try {
                                DeviceProto.WaterPumpDev tmpDev = DeviceProto.WaterPumpDev.parseFrom(dev.Data);
                                instance.mWaterPumpDevList.add(tmpDev);

                                WaterPumpDevice tmpWaterPumpDev = new WaterPumpDevice();
                                tmpWaterPumpDev.Dev = tmpDev;
                                WaterPumpDevice.StoreDevice(tmpDev.getUid(), tmpWaterPumpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 8:
                            try {
                                DeviceProto.OxygenPumpDev tmpDev = DeviceProto.OxygenPumpDev.parseFrom(dev.Data);
                                // The same proto is wrapped three times and registered with
                                // OxygenPumpDevice, OxygenPumpHjDevice and OxygenPumpHzDevice
                                // under one uid. Only mOxygenPumpDevList gets the list entry.
                                instance.mOxygenPumpDevList.add(tmpDev);
                                OxygenPumpDevice tmpOxygenPumpDev = new OxygenPumpDevice();
                                tmpOxygenPumpDev.Dev = tmpDev;
                                OxygenPumpDevice.StoreDevice(tmpDev.getUid(), tmpOxygenPumpDev);

                                OxygenPumpHjDevice tmpOxygenPumpDevHj = new OxygenPumpHjDevice();
                                tmpOxygenPumpDevHj.Dev = tmpDev;
                                OxygenPumpHjDevice.StoreDevice(tmpDev.getUid(), tmpOxygenPumpDevHj);

                                OxygenPumpHzDevice tmpOxygenPumpDevHz = new OxygenPumpHzDevice();
                                tmpOxygenPumpDevHz.Dev = tmpDev;
                                OxygenPumpHzDevice.StoreDevice(tmpDev.getUid(), tmpOxygenPumpDevHz);

                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 9:
                            try {
                                DeviceProto.WavePumpDev tmpDev = DeviceProto.WavePumpDev.parseFrom(dev.Data);
                                instance.mWavePumpDevList.add(tmpDev);
                                WavePumpDevice tmpDevice = new WavePumpDevice();
                                tmpDevice.Dev = tmpDev;
                                WavePumpDevice.StoreDevice(tmpDev.getUid(), tmpDevice);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 10:
                            try {
                                DeviceProto.OutletDev tmpDev = DeviceProto.OutletDev.parseFrom(dev.Data);
                                instance.mOutletDevList.add(tmpDev);

                                OutletDevice tmpOutletDev = new OutletDevice();
                                tmpOutletDev.Dev = tmpDev;
                                OutletDevice.StoreDevice(tmpDev.getUid(), tmpOutletDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                            break;

                    }
                }
            }
            // Saves even when some items were skipped, so the return value reflects only the
            // shared-preferences write, not how many devices parsed.
            return StoreUser();
        }
        // Reached only for null or empty input; nothing is written.
        return false;
    }

    /**
     * Builds a JSON object with five scalar strings plus one array per non-empty device list. Each
     * array element is the Base64 text of a proto's bytes. Empty lists are left out, which
     * FromJsonStr reads as "keep the current list". For example, a profile with one light produces
     * the scalar keys plus "LightDevList" holding a one-element array. A JSONException from put is
     * printed, and whatever was built up to that point is returned.
     */
    public String ToJsonStr() {
        JSONObject jObj = new JSONObject();
        try {
            // org.json's put with a null value removes the key instead of storing null, so unset
            // strings are absent from the output and come back as "" from optString.
            jObj.put("User", mUser);
            jObj.put("Pwd", mPwd);
            jObj.put("Tel", mTel);
            jObj.put("NickName", mNickName);
            jObj.put("HeadPic", mHeadPic);
            if (mVirtualDevList != null && mVirtualDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.VirtualDev dev : mVirtualDevList) {
                    // NO_WRAP keeps each entry on one line, and it matches the flag FromJsonStr
                    // decodes with.
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("VirtualDevList", jArr);
            }
            if (mDoorLockDevList != null && mDoorLockDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.DoorLockDev dev : mDoorLockDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("DoorLockDevList", jArr);
            }
            if (mGwDlDevList != null && mGwDlDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.GwDlDev dev : mGwDlDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("GwDlDevList", jArr);
            }
            if (mIFishTankDevList != null && mIFishTankDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.IFishTankDev dev : mIFishTankDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("IFishTankDevList", jArr);
            }
            if (mIpCameraDevList != null && mIpCameraDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.IpCameraDev dev : mIpCameraDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("IpCameraDevList", jArr);
            }
            if (mLightDevList != null && mLightDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.LightDev dev : mLightDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("LightDevList", jArr);
            }
            if (mHeaterDevList != null && mHeaterDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.HeaterDev dev : mHeaterDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("HeaterDevList", jArr);
            }
            if (mHeaterDevList != null && mHeaterDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.HeaterDev dev : mHeaterDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("HeaterDevList", jArr);
            }
            if (mWaterPumpDevList != null && mWaterPumpDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.WaterPumpDev dev : mWaterPumpDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("WaterPumpDevList", jArr);
            }
            // Every oxygen pump that StoreUser(List) routes, including the Hj and Hz Pid variants,
            // is saved under this key.
            if (mOxygenPumpDevList != null && mOxygenPumpDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.OxygenPumpDev dev : mOxygenPumpDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("OxygenPumpDevList", jArr);
            }
            if (mWavePumpDevList != null && mWavePumpDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.WavePumpDev dev : mWavePumpDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("WavePumpDevList", jArr);
            }
            if (mOutletDevList != null && mOutletDevList.size() != 0) {
                JSONArray jArr = new JSONArray();
                for (DeviceProto.OutletDev dev : mOutletDevList) {
                    jArr.put(Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
                }
                jObj.put("OutletDevList", jArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Produces compact JSON with no indentation, which is the exact string written to shared
        // preferences.
        return jObj.toString();
    }

    /**
     * Fills this object, not necessarily the singleton, from a string in ToJsonStr's format, and
     * returns this for chaining. A null or empty string changes nothing. Missing scalar keys
     * become "". Each device list is replaced only when its array is present and non-empty;
     * otherwise the current list stays as it was. An array entry whose bytes fail protobuf parsing
     * is skipped, and the rest still load.
     */
    public UserInfo FromJsonStr(String jsonStr) {
        if (jsonStr != null) {
            try {
                // With the null check above, an empty string is treated as "no stored profile"
                // rather than as a parse error.
                if (jsonStr.length() > 0) {
                    JSONObject jObj = new JSONObject(jsonStr);
                    // optString returns "" for a missing key, so a field saved while null comes
                    // back as an empty string, not null.
                    this.mUser = jObj.optString("User");
                    this.mPwd = jObj.optString("Pwd");
                    this.mTel = jObj.optString("Tel");
                    this.mNickName = jObj.optString("NickName");
                    this.mHeadPic = jObj.optString("HeadPic");
                    JSONArray jArr = jObj.optJSONArray("VirtualDevList");
                    if (jArr != null && jArr.length() > 0) {
                        // A new list is built only when there is at least one entry; otherwise the
                        // previous list object is kept.
                        this.mVirtualDevList = new ArrayList<>();
                        for (int i = 0; i < jArr.length(); ++i) {
                            String tmpStr = jArr.optString(i);
                            try {
                                // Mirrors ToJsonStr's encoding. An entry that decodes but is not a
                                // valid VirtualDev is printed and left out, so the list can end up
                                // shorter than the array.
                                DeviceProto.VirtualDev tmpDev = DeviceProto.VirtualDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mVirtualDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Keys are read in a different order from the one ToJsonStr writes; the order
                    // does not matter because each key fills only its own list.
                    JSONArray jIFArr = jObj.optJSONArray("IFishTankDevList");
                    if (jIFArr != null && jIFArr.length() > 0) {
                        this.mIFishTankDevList = new ArrayList<>();
                        for (int i = 0; i < jIFArr.length(); ++i) {
                            String tmpStr = jIFArr.optString(i);
                            try {
                                DeviceProto.IFishTankDev tmpDev = DeviceProto.IFishTankDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mIFishTankDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    JSONArray jIPCArr = jObj.optJSONArray("IpCameraDevList");
                    if (jIPCArr != null && jIPCArr.length() > 0) {
                        this.mIpCameraDevList = new ArrayList<>();
                        for (int i = 0; i < jIPCArr.length(); ++i) {
                            String tmpStr = jIPCArr.optString(i);
                            try {
                                DeviceProto.IpCameraDev tmpDev = DeviceProto.IpCameraDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mIpCameraDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    JSONArray jDoorLockArr = jObj.optJSONArray("DoorLockDevList");
                    if (jDoorLockArr != null && jDoorLockArr.length() > 0) {
                        this.mDoorLockDevList = new ArrayList<>();
                        for (int i = 0; i < jDoorLockArr.length(); ++i) {
                            String tmpStr = jDoorLockArr.optString(i);
                            try {
                                DeviceProto.DoorLockDev tmpDev = DeviceProto.DoorLockDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mDoorLockDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    JSONArray jGwDlArr = jObj.optJSONArray("GwDlDevList");
                    if (jGwDlArr != null && jGwDlArr.length() > 0) {
                        this.mGwDlDevList = new ArrayList<>();
                        for (int i = 0; i < jGwDlArr.length(); ++i) {
                            String tmpStr = jGwDlArr.optString(i);
                            try {
                                DeviceProto.GwDlDev tmpDev = DeviceProto.GwDlDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mGwDlDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    JSONArray jDevArr = jObj.optJSONArray("LightDevList");
                    if (jDevArr != null && jDevArr.length() > 0) {
                        this.mLightDevList = new ArrayList<>();
                        for (int i = 0; i < jDevArr.length(); ++i) {
                            String tmpStr = jDevArr.optString(i);
                            try {
                                DeviceProto.LightDev tmpDev = DeviceProto.LightDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mLightDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    JSONArray jHeaterArr = jObj.optJSONArray("HeaterDevList");
                    if (jHeaterArr != null && jHeaterArr.length() > 0) {
                        this.mHeaterDevList = new ArrayList<>();
                        for (int i = 0; i < jHeaterArr.length(); ++i) {
                            String tmpStr = jHeaterArr.optString(i);
                            try {
                                DeviceProto.HeaterDev tmpDev = DeviceProto.HeaterDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mHeaterDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    JSONArray jWaterPumpArr = jObj.optJSONArray("WaterPumpDevList");
                    if (jWaterPumpArr != null && jWaterPumpArr.length() > 0) {
                        this.mWaterPumpDevList = new ArrayList<>();
                        for (int i = 0; i < jWaterPumpArr.length(); ++i) {
                            String tmpStr = jWaterPumpArr.optString(i);
                            try {
                                DeviceProto.WaterPumpDev tmpDev = DeviceProto.WaterPumpDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mWaterPumpDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    JSONArray jOxygenPumpArr = jObj.optJSONArray("OxygenPumpDevList");
                    if (jOxygenPumpArr != null && jOxygenPumpArr.length() > 0) {
                        this.mOxygenPumpDevList = new ArrayList<>();
                        for (int i = 0; i < jOxygenPumpArr.length(); ++i) {
                            String tmpStr = jOxygenPumpArr.optString(i);
                            try {
                                DeviceProto.OxygenPumpDev tmpDev = DeviceProto.OxygenPumpDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mOxygenPumpDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    JSONArray jWavePumpArr = jObj.optJSONArray("WavePumpDevList");
                    if (jWavePumpArr != null && jWavePumpArr.length() > 0) {
                        this.mWavePumpDevList = new ArrayList<>();
                        for (int i = 0; i < jWavePumpArr.length(); ++i) {
                            String tmpStr = jWavePumpArr.optString(i);
                            try {
                                DeviceProto.WavePumpDev tmpDev = DeviceProto.WavePumpDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mWavePumpDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    JSONArray jOutletArr = jObj.optJSONArray("OutletDevList");
                    if (jOutletArr != null && jOutletArr.length() > 0) {
                        this.mOutletDevList = new ArrayList<>();
                        for (int i = 0; i < jOutletArr.length(); ++i) {
                            String tmpStr = jOutletArr.optString(i);
                            try {
                                DeviceProto.OutletDev tmpDev = DeviceProto.OutletDev.parseFrom(Base64.decode(tmpStr, Base64.NO_WRAP));
                                this.mOutletDevList.add(tmpDev);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Invalid JSON lands here before any field has been assigned, because the
                // JSONObject constructor is the first step that can throw.
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Linear scan that returns the first tank whose uid equals the argument. It returns null when
     * none matches, including for a null uid, since equals(null) is false. The result is the
     * stored proto object itself.
     */
    public DeviceProto.IFishTankDev GetIFishTankDev(String uid) {
        for (DeviceProto.IFishTankDev dev: mIFishTankDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as GetIFishTankDev, over the camera list; returns null when absent.
     */
    public DeviceProto.IpCameraDev GetIpCameraDev(String uid) {
        for (DeviceProto.IpCameraDev dev: mIpCameraDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * First door lock with a matching uid, or null.
     */
    public DeviceProto.DoorLockDev GetDoorLockDev(String uid) {
        for (DeviceProto.DoorLockDev dev: mDoorLockDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * First gateway entry with a matching uid, or null. These entries come only from type-3 items.
     */
    public DeviceProto.GwDlDev GetGwDlDev(String uid) {
        for (DeviceProto.GwDlDev dev: mGwDlDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * First light with a matching uid, or null. Both type-6 and Pid "Light" items are searched.
     */
    public DeviceProto.LightDev GetLightDev(String uid) {
        for (DeviceProto.LightDev dev: mLightDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }
    /**
     * Type-5, Pid "Heater" and Pid "HeaterSg" items all land in this list, so any of them can be
     * found here.
     */
    public DeviceProto.HeaterDev GetHeaterDev(String uid) {
        for (DeviceProto.HeaterDev dev: mHeaterDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * First water pump with a matching uid, or null.
     */
    public DeviceProto.WaterPumpDev GetWaterPumpDev(String uid) {
        for(DeviceProto.WaterPumpDev dev : mWaterPumpDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Searches pumps from type 8 and from both oxygen-pump Pid values, since they share one list.
     */
    public DeviceProto.OxygenPumpDev GetOxygenPumpDev(String uid) {
        for(DeviceProto.OxygenPumpDev dev : mOxygenPumpDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * First wave pump with a matching uid, or null.
     */
    public DeviceProto.WavePumpDev GetWavePumpDev(String uid) {
        for(DeviceProto.WavePumpDev dev : mWavePumpDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * First outlet with a matching uid, or null.
     */
    public DeviceProto.OutletDev GetOutletDev(String uid) {
        for(DeviceProto.OutletDev dev : mOutletDevList) {
            if (dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }
    /**
     * Removes the first device with the given uid, checking lists in this order: virtual, door
     * lock, gateway, tank, camera, light, heater, water pump, oxygen pump, wave pump, outlet. Only
     * one entry is removed even if the uid appears in several lists. The change stays in memory
     * until StoreUser() is called, and the per-type static stores filled by StoreUser(List) are
     * not touched.
     */
    public void DelDev(String uid) {
        for (DeviceProto.VirtualDev dev: mVirtualDevList) {
            if (dev.getUid().equals(uid)) {
                // Removing inside a for-each works only because the return follows immediately;
                // continuing the loop after remove could make the iterator throw
                // ConcurrentModificationException.
                mVirtualDevList.remove(dev);
                return;
            }
        }
        for (DeviceProto.DoorLockDev dev: mDoorLockDevList) {
            if (dev.getUid().equals(uid)) {
                mDoorLockDevList.remove(dev);
                return;
            }
        }
        for (DeviceProto.GwDlDev dev: mGwDlDevList) {
            if (dev.getUid().equals(uid)) {
                mGwDlDevList.remove(dev);
                return;
            }
        }
        for (DeviceProto.IFishTankDev dev: mIFishTankDevList) {
            if (dev.getUid().equals(uid)) {
                mIFishTankDevList.remove(dev);
                return;
            }
        }
        for (DeviceProto.IpCameraDev dev: mIpCameraDevList) {
            if (dev.getUid().equals(uid)) {
                mIpCameraDevList.remove(dev);
                return;
            }
        }
        for (DeviceProto.LightDev dev: mLightDevList) {
            if (dev.getUid().equals(uid)) {
                mLightDevList.remove(dev);
                return;
            }
        }
        for (DeviceProto.HeaterDev dev: mHeaterDevList) {
            if (dev.getUid().equals(uid)) {
                mHeaterDevList.remove(dev);
                return;
            }
        }
        for(DeviceProto.WaterPumpDev dev : mWaterPumpDevList) {
            if (dev.getUid().equals(uid)) {
                mWaterPumpDevList.remove(dev);
                return;
            }
        }
        for(DeviceProto.OxygenPumpDev dev : mOxygenPumpDevList) {
            if (dev.getUid().equals(uid)) {
                mOxygenPumpDevList.remove(dev);
                return;
            }
        }
        for(DeviceProto.WavePumpDev dev : mWavePumpDevList) {
            if (dev.getUid().equals(uid)) {
                mWavePumpDevList.remove(dev);
                return;
            }
        }
        for(DeviceProto.OutletDev dev : mOutletDevList) {
            if (dev.getUid().equals(uid)) {
                mOutletDevList.remove(dev);
                return;
            }
        }
    }


    /**
     * Routes an item by its product id string; Type is ignored on this path. A Pid that matches no
     * case falls through the switch with no effect. Parsed devices go into the singleton's lists,
     * which StoreUser(List) has just replaced, and are registered with the matching device class
     * as in the type-based branches.
     */
    private void pidDevList(UserApi.DevItem dev) {
        switch (dev.Pid) {
            // No subType check here, so every tank that parses is kept.
            case "Aquarium":
                try {
                    DeviceProto.IFishTankDev tmpDev = DeviceProto.IFishTankDev.parseFrom(dev.Data);
                    instance.mIFishTankDevList.add(tmpDev);
                    IFishTankDevice.StoreDevice(tmpDev.getUid(), tmpDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            case "IpCameraHx":
                try {
                    DeviceProto.IpCameraDev tmpDev = DeviceProto.IpCameraDev.parseFrom(dev.Data);
                    instance.mIpCameraDevList.add(tmpDev);
                    // As in case 2, the camera store also receives the receiver's Context.
                    IpCameraDevice.StoreDevice(this.mContext, tmpDev.getUid(), tmpDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            case "Light":
                try {
                    DeviceProto.LightDev tmpDev = DeviceProto.LightDev.parseFrom(dev.Data);
                    instance.mLightDevList.add(tmpDev);
                    LightDevice tmpLightDev = new LightDevice();
                    tmpLightDev.Dev = tmpDev;
                    LightDevice.StoreDevice(tmpDev.getUid(), tmpLightDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            // "Heater" and "HeaterSg" are handled identically: both become HeaterDev protos in
            // mHeaterDevList and HeaterDevice entries keyed by uid.
            case "Heater":
                try {
                    DeviceProto.HeaterDev tmpDev = DeviceProto.HeaterDev.parseFrom(dev.Data);
                    instance.mHeaterDevList.add(tmpDev);
                    HeaterDevice tmpHeaterDev = new HeaterDevice();
                    tmpHeaterDev.Dev = tmpDev;
                    HeaterDevice.StoreDevice(tmpDev.getUid(), tmpHeaterDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            case "HeaterSg":
                try {
                    DeviceProto.HeaterDev tmpDev = DeviceProto.HeaterDev.parseFrom(dev.Data);
                    instance.mHeaterDevList.add(tmpDev);
                    HeaterDevice tmpHeaterDev = new HeaterDevice();
                    tmpHeaterDev.Dev = tmpDev;
                    HeaterDevice.StoreDevice(tmpDev.getUid(), tmpHeaterDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            // Unlike type 8, this path registers the pump only with OxygenPumpDevice, not with the
            // Hj or Hz classes. The Hz and Hj Pid values produce the same result.
            case "OxygenPumpHz":
                try {
                    DeviceProto.OxygenPumpDev tmpDev = DeviceProto.OxygenPumpDev.parseFrom(dev.Data);
                    instance.mOxygenPumpDevList.add(tmpDev);
                    OxygenPumpDevice tmpOxygenPumpDev = new OxygenPumpDevice();
                    tmpOxygenPumpDev.Dev = tmpDev;
                    OxygenPumpDevice.StoreDevice(tmpDev.getUid(), tmpOxygenPumpDev);

                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            case "OxygenPumpHj":
                try {
                    DeviceProto.OxygenPumpDev tmpDev = DeviceProto.OxygenPumpDev.parseFrom(dev.Data);
                    instance.mOxygenPumpDevList.add(tmpDev);
                    OxygenPumpDevice tmpOxygenPumpDev = new OxygenPumpDevice();
                    tmpOxygenPumpDev.Dev = tmpDev;
                    OxygenPumpDevice.StoreDevice(tmpDev.getUid(), tmpOxygenPumpDev);

                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            // Same result as type 7: one list entry and one WaterPumpDevice wrapper keyed by uid.
            case "WaterPump":
                try {
                    DeviceProto.WaterPumpDev tmpDev = DeviceProto.WaterPumpDev.parseFrom(dev.Data);
                    instance.mWaterPumpDevList.add(tmpDev);
                    WaterPumpDevice tmpWaterPumpDev = new WaterPumpDevice();
                    tmpWaterPumpDev.Dev = tmpDev;
                    WaterPumpDevice.StoreDevice(tmpDev.getUid(), tmpWaterPumpDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            // Same result as type 9: one list entry and one WavePumpDevice wrapper.
            case "WavePump":
                try {
                    DeviceProto.WavePumpDev tmpDev = DeviceProto.WavePumpDev.parseFrom(dev.Data);
                    instance.mWavePumpDevList.add(tmpDev);
                    WavePumpDevice tmpWavePumpDev = new WavePumpDevice();
                    tmpWavePumpDev.Dev = tmpDev;
                    WavePumpDevice.StoreDevice(tmpDev.getUid(), tmpWavePumpDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            // Same result as type 10: one list entry and one OutletDevice wrapper keyed by uid.
            case "Outlet":
                try {
                    DeviceProto.OutletDev tmpDev = DeviceProto.OutletDev.parseFrom(dev.Data);
                    instance.mOutletDevList.add(tmpDev);
                    OutletDevice tmpOutletDev = new OutletDevice();
                    tmpOutletDev.Dev = tmpDev;
                    OutletDevice.StoreDevice(tmpDev.getUid(), tmpOutletDev);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
