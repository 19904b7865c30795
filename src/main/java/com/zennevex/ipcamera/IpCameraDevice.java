/*
 * Saves one camera record per UID in shared preferences, as a JSON object whose "Dev" field holds
 * the Base64, with no line wrap, of the protobuf bytes. LoadDevice reads the string stored under
 * the UID and FromJsonStr decodes it back. JSON or protobuf errors are printed and leave Dev as
 * the empty default message.
 */
package com.zennevex.ipcamera;

import android.content.Context;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IpCameraDevice {

    public DeviceProto.IpCameraDev Dev = DeviceProto.IpCameraDev.newBuilder().build();

    public static IpCameraDevice LoadDevice(Context ctx, String Uid) {
        IpCameraDevice dev = new IpCameraDevice();
        String Str= SharedPreferencesUtil.getString(ctx,Uid);
        dev.FromJsonStr(Str);
        return dev;
    }

    public static boolean StoreDevice(Context ctx, String Uid, IpCameraDevice Dev) {
        return SharedPreferencesUtil.putString(ctx,Uid,Dev.ToJsonStr());
    }
    /**
     * Loads the current entry first and replaces only its Dev, then writes the whole object back
     * under the same UID.
     */
    public static boolean StoreDevice(Context ctx, String Uid, DeviceProto.IpCameraDev Dev2) {
        IpCameraDevice dev = LoadDevice(ctx, Uid);
        dev.Dev = Dev2;
        return StoreDevice(ctx, Uid, dev);
    }


    public String ToJsonStr() {
        JSONObject json = new JSONObject();
        try {
            if (Dev != null) {
                json.put("Dev", Base64.encodeToString(Dev.toByteArray(), Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public IpCameraDevice FromJsonStr(String Str) {
        try {
            JSONObject json = new JSONObject(Str);
            String base64Str = json.optString("Dev");
            // optString gives "" when "Dev" is absent, so a missing or empty field keeps the
            // default Dev.
            if (base64Str != null && base64Str.length() > 0) {
                try {
                    byte[] data = android.util.Base64.decode(base64Str, Base64.NO_WRAP);
                    Dev = DeviceProto.IpCameraDev.parseFrom(data);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }


}
