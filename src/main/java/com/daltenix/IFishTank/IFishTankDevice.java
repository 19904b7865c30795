/*
 * Keeps a device's eight switch flags, pH and temperature readings with their limits, calibration
 * values, phone numbers, a time string and Alarm schedules beside a protobuf IFishTankDev record.
 * The object moves three ways: as a JSON string in shared preferences under its serial number
 * (ToJsonStr, FromJsonStr, LoadDevice, StoreDevice), as a Parcel, and as the target of a
 * parameter-response merge through ParseMsgGetParamRep2Device. Each StoreDevice overload loads the
 * stored copy first, changes part of it and writes it back. Alarm packs seven day flags and an
 * enable bit into one WeekMask byte, and switch titles are stored separately per device and switch
 * number.
 */
package com.daltenix.IFishTank;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 罐参数
public class IFishTankDevice implements Parcelable {

    public DeviceProto.IFishTankDev Dev = DeviceProto.IFishTankDev.newBuilder().build();
    public String SWVer;
    public String HWVer;
    public String Ip;
    public int Port;

    public boolean Pump = false;
    public boolean OxygenPump = false;
    public boolean Heater1 = false;
    public boolean Heater2 = false;
    public boolean Light1 = false;
    public boolean Light2 = false;
    public boolean Rfu1 = false;
    public boolean Rfu2 = false;
    public String[] Tel;
    /**
     * Each alarm is six bytes, and toBytes, writeToParcel and the Parcel constructor all use the
     * same order: WeekMask, Hour, Min, Sec, SwNo, OnOff. WeekMask holds the day flags in its high
     * seven bits and the enable switch in its lowest bit.
     */
    public static class Alarm implements Parcelable {
        public byte WeekMask;
        public byte Hour;
        public byte Min;
        public byte Sec;

        public byte SwNo;
        public byte OnOff;

        // WeekMask as an 8-character binary string, most significant bit first
        private char[] parseWeekMask(){
            // Adding 0x100 forces a ninth leading bit so that substring(1) keeps the leading
            // zeros: WeekMask 5 gives 0x105, "100000101", then "00000101". Masking with 0xFF first
            // turns a negative byte such as -127 into 129, giving "10000001".
            return Integer.toBinaryString((WeekMask & 0xFF) + 0x100).substring(1).toCharArray();
        }
        /**
         * Maps the first seven characters, bit 7 down to bit 1, to week[0..6]. The last character
         * is the enable bit and is left to getAlarmSwitch. For "10000101" only week[0] and week[5]
         * are true.
         */
        public boolean[] getWeekMask(){
            boolean[] week = new boolean[7];
            char[] weekStrArray = parseWeekMask();
            String weekStr = String.valueOf(weekStrArray);
            for(int i = 0;i<weekStr.length() - 1;i++){
                week[i] = 1 == Integer.parseInt(weekStr.substring(i,i+1));
            }
            return week;
        }
        /**
         * Overwrites the first week.length characters and keeps the rest, so a seven-element array
         * preserves the enable bit, while an eighth element would replace it. The eight-bit result
         * can exceed 127 and wraps on the byte cast: "10000001" is 129 and is stored as -127,
         * which parseWeekMask masks back.
         */
        public void setWeek(boolean[] week){
            char[] weekStrArray = parseWeekMask();
            for(int i = 0;i<week.length;i++){
                weekStrArray[i] = week[i] ? '1' : '0';
            }
            WeekMask = (byte) Integer.parseInt(String.valueOf(weekStrArray),2);
        }
        public void setOnOff(boolean onOff){
            this.OnOff = (byte) (onOff ? 1 : 0);
        }



        /**
         * Only exactly 1 counts as on; any other nonzero byte reads as off.
         */
        public boolean getOnOff(){
            return OnOff == 1;
        }
        /**
         * True when the lowest bit of WeekMask is set; for example, 0x05 ends in 1 and returns
         * true.
         */
        public boolean getAlarmSwitch(){
            String s = Integer.toBinaryString((WeekMask & 0xFF) + 0x100).substring(1);
            return "1".equals(s.substring(s.length() - 1,s.length()));
        }
        public void setAlarmSwitch(boolean modeSwitch){
            char[] weekStrArray = parseWeekMask();
            // Index 7 is the least significant bit, the same one getAlarmSwitch reads, and the day
            // bits are left as they were.
            weekStrArray[7] = modeSwitch ? '1' : '0';
            WeekMask = (byte) Integer.parseInt(String.valueOf(weekStrArray),2);
        }




        public byte[] toBytes() {
            byte[] buffer = {
                    this.WeekMask,
                    this.Hour,
                    this.Min,
                    this.Sec,
                    this.SwNo,
                    this.OnOff,
            };

            return buffer;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.WeekMask);
            dest.writeByte(this.Hour);
            dest.writeByte(this.Min);
            dest.writeByte(this.Sec);
            dest.writeByte(this.SwNo);
            dest.writeByte(this.OnOff);
        }

        public Alarm() {
        }

        /**
         * Reads in the order writeToParcel writes, so the two must change together.
         */
        protected Alarm(Parcel in) {
            this.WeekMask = in.readByte();
            this.Hour = in.readByte();
            this.Min = in.readByte();
            this.Sec = in.readByte();
            this.SwNo = in.readByte();
            this.OnOff = in.readByte();
        }

        @Override
        public String toString() {
            return "Alarm{" +
                    "WeekMask=" + Arrays.toString(getWeekMask()) +
                    ", Switch=" + getAlarmSwitch() +
                    ", Hour=" + Hour +
                    ", Min=" + Min +
                    ", Sec=" + Sec +
                    ", SwNo=" + SwNo +
                    ", OnOff=" + OnOff +
                    '}';
        }

        public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
            @Override
            public Alarm createFromParcel(Parcel source) {
                return new Alarm(source);
            }

            @Override
            public Alarm[] newArray(int size) {
                return new Alarm[size];
            }
        };
    }
    public float Ph = 0;
    public float PhMax = 0;
    public float PhMin = 0;
    public float Temp = 0;
    public float TempMax = 0;
    public float TempMin = 0;
    public float[] PhCal;
    /**
     * Set only by ParseMsgGetParamRep2Device and the Parcel constructor; the JSON written by
     * ToJsonStr does not include it.
     */
    public Alarm[] Alarms;
    /**
     * Set from the response's Time via toString, and kept as text in both JSON and the parcel.
     */
    public String Time;
    /**
     * Switch numbers 0 to 7 read the preference key deviceId + "_" + swNo, such as "abc_3" for
     * device "abc" and switch 3, and fall back to a built-in default label for that switch. Any
     * other number returns an empty string. SetSwTitle writes the same key, so a saved title
     * replaces the default.
     */
    public static String GetSwTitle(String deviceId, int swNo) {
        String title = "";
        switch (swNo) {
            case 0:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "照明灯1");
                break;
            case 1:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "照明灯2");
                break;
            case 2:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "加热棒1");
                break;
            case 3:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "加热棒2");
                break;
            case 4:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "氧气泵");
                break;
            case 5:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "水泵");
                break;
            case 6:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "自定义1");
                break;
            case 7:
                title = SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId + "_" + swNo, "自定义2");
                break;
        }

        return title;
    }
    public static void SetSwTitle(String deviceId, int swNo, String title) {
        SharedPreferencesUtil.putString(IFishTankApp.mContext, deviceId + "_" + swNo, title);
    }
    /**
     * Eight slots that start null and are not filled, stored or parcelled by this class.
     */
    public IFishTankApi.SwAlarm[] SwAlarms = new IFishTankApi.SwAlarm[8] ;

    public IFishTankDevice() {

    }

    /**
     * The stored JSON for this serial number goes through FromJsonStr; text that fails to parse
     * leaves the defaults.
     */
    public static IFishTankDevice LoadDevice(String serialno) {
        IFishTankDevice d = new IFishTankDevice();
        d.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, serialno));
        return d;
    }
    public static boolean StoreDevice(String serialno, IFishTankDevice d) {
        String s = d.ToJsonStr();
        return SharedPreferencesUtil.putString(IFishTankApp.mContext, serialno, s);
    }
    /**
     * Replaces only Dev on the stored copy, so switch states, readings and limits saved earlier
     * are kept.
     */
    public static boolean StoreDevice(String serialno, DeviceProto.IFishTankDev d) {
        IFishTankDevice dp = LoadDevice(serialno);
        dp.Dev = d;
        return IFishTankDevice.StoreDevice(serialno, dp);
    }
    public static boolean StoreDevice(String serialno, IFishTankApi.MsgGetParamRsp d) {
        IFishTankDevice dp = LoadDevice(serialno);
        dp = ParseMsgGetParamRep2Device(dp, d);
        // A null response yields null from the parser, and then nothing is written.
        if (dp == null)
            return false;
        return IFishTankDevice.StoreDevice(serialno, dp);
    }

    /**
     * Only fields the response carries are copied and the others keep dp's values. A null dp
     * starts from defaults, and a null response returns null.
     */
    public static IFishTankDevice ParseMsgGetParamRep2Device(IFishTankDevice dp, IFishTankApi.MsgGetParamRsp msgGetParamRsp) {
        if (dp == null)
            dp = new IFishTankDevice();
        if (msgGetParamRsp == null)
            return null;

        if (msgGetParamRsp.Pump !=null){
            dp.Pump = (boolean)msgGetParamRsp.Pump;
        }
        if (msgGetParamRsp.OxygenPump !=null){
            dp.OxygenPump = msgGetParamRsp.OxygenPump;
        }
        if (msgGetParamRsp.Light1!=null){
            dp.Light1 = msgGetParamRsp.Light1;
        }
        if (msgGetParamRsp.Light2 !=null){
            dp.Light2 = msgGetParamRsp.Light2;
        }
        if (msgGetParamRsp.Heater1 !=null){
            dp.Heater1 = msgGetParamRsp.Heater1;
        }
        if (msgGetParamRsp.Heater2 !=null){
            dp.Heater2 = msgGetParamRsp.Heater2;
        }
        if (msgGetParamRsp.Rfu1 !=null){
            dp.Rfu1 = msgGetParamRsp.Rfu1;
        }
        if (msgGetParamRsp.Rfu2 !=null){
            dp.Rfu2 = msgGetParamRsp.Rfu2;
        }
        if (msgGetParamRsp.Ph!=null){
            dp.Ph = msgGetParamRsp.Ph;
        }

        // Limits are applied only when both ends arrive. PhMax is capped at 14 and PhMin raised to
        // 0, and a pair that is still inverted falls back to 0..14. For example, 20 and 3 become
        // 14 and 3, while 5 and 8 become 14 and 0.
        if (msgGetParamRsp.PhMax!=null&&msgGetParamRsp.PhMin !=null){

            dp.PhMax =  msgGetParamRsp.PhMax <=14 ? msgGetParamRsp.PhMax:14 ;
            dp.PhMin = msgGetParamRsp.PhMin >=0 ? msgGetParamRsp.PhMin:0 ;
            if (dp.PhMax < dp.PhMin){
                dp.PhMax = 14;
                dp.PhMin = 0;
            }
        }
        if (msgGetParamRsp.Temp !=null){
            dp.Temp = msgGetParamRsp.Temp;
        }
        // Same rule on a 0..40 range: -5 and 30 become 0 and 30, while max 10 with min 25 is
        // inverted and resets to 40 and 0.
        if (msgGetParamRsp.TempMax!=null&&msgGetParamRsp.TempMin !=null){
            dp.TempMax =  msgGetParamRsp.TempMax <=40 ? msgGetParamRsp.TempMax:40 ;
            dp.TempMin = msgGetParamRsp.TempMin>=0 ? msgGetParamRsp.TempMin:0 ;
            if (dp.TempMax < dp.TempMin){
                dp.TempMax = 40;
                dp.TempMin = 0;
            }
        }
        if (msgGetParamRsp.PhCal!=null){
            // The array is replaced with one of the response's length, and a null entry in the
            // response stays 0.0f instead of keeping an older calibration value.
            dp.PhCal = new float[msgGetParamRsp.PhCal.length];
            for (int i = 0; i < msgGetParamRsp.PhCal.length; i++) {
                if (msgGetParamRsp.PhCal[i]!=null){
                    dp.PhCal[i] = msgGetParamRsp.PhCal[i];
                }
            }
        }
        if(msgGetParamRsp.Alarms != null){
            IFishTankApi.Alarm[] netAlarms =  msgGetParamRsp.Alarms;
            IFishTankDevice.Alarm[] alarms = new IFishTankDevice.Alarm[netAlarms.length];
            for(int i = 0;i< netAlarms.length;i++){
                IFishTankApi.Alarm netAlarm = netAlarms[i];
                IFishTankDevice.Alarm alarm = new IFishTankDevice.Alarm();
                // Each network alarm's bytes 0..5 go into WeekMask, Hour, Min, Sec, SwNo and
                // OnOff, the same layout Alarm.toBytes produces. The new array replaces the whole
                // Alarms array.
                alarm.WeekMask = netAlarm.toBytes()[0];
                alarm.Hour = netAlarm.toBytes()[1];
                alarm.Min = netAlarm.toBytes()[2];
                alarm.Sec = netAlarm.toBytes()[3];
                alarm.SwNo = netAlarm.toBytes()[4];
                alarm.OnOff = netAlarm.toBytes()[5];
                alarms[i] = alarm;
            }
            dp.Alarms = alarms;

        }

        if (msgGetParamRsp.Tel !=null){
            // The response's array itself is assigned, so dp and the response share it.
            dp.Tel = msgGetParamRsp.Tel;
        }

        if (msgGetParamRsp.Time !=null){
            dp.Time = msgGetParamRsp.Time.toString();
        }

        return dp;
    }

    /**
     * Writes every scalar and the PhCal and Tel arrays, but not Alarms or SwAlarms. A null string
     * such as SWVer is dropped by JSONObject.put, and FromJsonStr then reads it back as an empty
     * string. A NaN float makes put throw, which stops the remaining puts, but the keys added so
     * far are still returned.
     */
    public String ToJsonStr() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (this.Dev!=null) {
                jsonObject.put("Dev", Base64.encodeToString(this.Dev.toByteArray(), Base64.NO_WRAP));
            }
            jsonObject.put("SWVer", this.SWVer);
            jsonObject.put("HWVer", this.HWVer);
            jsonObject.put("Ip", this.Ip);
            jsonObject.put("Port", this.Port);
            jsonObject.put("Pump", this.Pump);
            jsonObject.put("OxygenPump", this.OxygenPump);
            jsonObject.put("Heater1", this.Heater1);
            jsonObject.put("Heater2", this.Heater2);
            jsonObject.put("Light1", this.Light1);
            jsonObject.put("Light2", this.Light2);
            jsonObject.put("Rfu1", this.Rfu1);
            jsonObject.put("Rfu2", this.Rfu2);
            jsonObject.put("Ph", this.Ph);
            jsonObject.put("PhMax", this.PhMax);
            jsonObject.put("PhMin", this.PhMin);
            jsonObject.put("Temp", this.Temp);
            jsonObject.put("TempMax", this.TempMax);
            jsonObject.put("TempMin", this.TempMin);
            if (this.PhCal!=null){
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < this.PhCal.length; i++) {
                    jsonArray.put(i,this.PhCal[i]);
                }
                jsonObject.put("PhCal", jsonArray);
            }
            if (this.Tel!=null){
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < this.Tel.length; i++) {
                    jsonArray.put(i,this.Tel[i]);
                }
                jsonObject.put("Tel", jsonArray);
            }
            jsonObject.put("Time", this.Time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    public IFishTankDevice FromJsonStr(String s) {

        try {
            // Invalid JSON throws here before any field changes, so the object comes back as it
            // was.
            JSONObject jsonObject = new JSONObject(s);
            String dev = jsonObject.optString("Dev");
            if (dev!=null && dev.length() > 0) {
                try {
                    this.Dev = DeviceProto.IFishTankDev.parseFrom(Base64.decode(dev, Base64.NO_WRAP));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
            // Missing keys give defaults rather than errors: strings become "", Port becomes 0,
            // flags false and floats NaN, and each of these overwrites the current value.
            this.SWVer = jsonObject.optString("SWVer");
            this.HWVer = jsonObject.optString("HWVer");
            this.Ip = jsonObject.optString("Ip");
            this.Port = jsonObject.optInt("Port");
            this.HWVer = jsonObject.optString("HWVer");
            this.HWVer = jsonObject.optString("HWVer");
            this.Pump = jsonObject.optBoolean("Pump");
            this.OxygenPump = jsonObject.optBoolean("OxygenPump");
            this.Heater1 = jsonObject.optBoolean("Heater1");
            this.Heater2 = jsonObject.optBoolean("Heater2");
            this.Light1 = jsonObject.optBoolean("Light1");
            this.Light2 = jsonObject.optBoolean("Light2");
            this.Rfu1 = jsonObject.optBoolean("Rfu1");
            this.Rfu2 = jsonObject.optBoolean("Rfu2");
            this.Ph = (float)jsonObject.optDouble("Ph");
            this.PhMax = (float)jsonObject.optDouble("PhMax");
            this.PhMin = (float)jsonObject.optDouble("PhMin");
            this.Temp = (float)jsonObject.optDouble("Temp");
            this.TempMax = (float)jsonObject.optDouble("TempMax");
            this.TempMin = (float)jsonObject.optDouble("TempMin");
            JSONArray jsonArray = jsonObject.optJSONArray("PhCal");
            // A missing or empty array leaves the current PhCal as it is; a non-numeric entry
            // becomes NaN through optDouble.
            if (jsonArray!=null && jsonArray.length() > 0) {
                this.PhCal = new float[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.PhCal[i] = (float)jsonArray.optDouble(i);
                }
            }
            JSONArray jsonArray1 = jsonObject.optJSONArray("Tel");
            // Tel follows the same rule as PhCal.
            if (jsonArray1!=null && jsonArray1.length() > 0) {
                this.Tel = new String[jsonArray1.length()];
                for (int i = 0; i < jsonArray1.length(); i++) {
                    this.Tel[i] = jsonArray1.optString(i);
                }
            }
            this.Time = jsonObject.optString("Time");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
    @Override
    public String toString() {
        return "DeviceParams{" +
                "Pump=" + Pump +
                ", OxygenPump=" + OxygenPump +
                ", Heater1=" + Heater1 +
                ", Heater2=" + Heater2 +
                ", Light1=" + Light1 +
                ", Light2=" + Light2 +
                ", Rfu1=" + Rfu1 +
                ", Rfu2=" + Rfu2 +
                ", Ph=" + Ph +
                ", PhMax=" + PhMax +
                ", PhMin=" + PhMin +
                ", Temp=" + Temp +
                ", TempMax=" + TempMax +
                ", TempMin=" + TempMin +
                ", PhCal=" + Arrays.toString(PhCal) +
                ", Alarms=" + Arrays.toString(Alarms) +
                ", Tel=" + Arrays.toString(Tel) +
                ", time='" + Time + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Dev must be non-null here because toByteArray is called on it. Fields go out in a fixed
        // order that the Parcel constructor reads back exactly. SWVer, HWVer, Ip, Port and
        // SwAlarms are not included, so a copy made through a Parcel has them at their field
        // defaults.
        dest.writeByteArray(this.Dev.toByteArray());
        // Each boolean travels as one byte, 1 or 0, and is read back as true for any nonzero byte.
        dest.writeByte(this.Pump ? (byte) 1 : (byte) 0);
        dest.writeByte(this.OxygenPump ? (byte) 1 : (byte) 0);
        dest.writeByte(this.Heater1 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.Heater2 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.Light1 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.Light2 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.Rfu1 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.Rfu2 ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.Ph);
        dest.writeFloat(this.PhMax);
        dest.writeFloat(this.PhMin);
        dest.writeFloat(this.Temp);
        dest.writeFloat(this.TempMax);
        dest.writeFloat(this.TempMin);
        // These array writers accept null, and the matching create calls in the constructor return
        // null for it.
        dest.writeFloatArray(this.PhCal);
        dest.writeTypedArray(this.Alarms,flags);
        dest.writeStringArray(this.Tel);
        dest.writeString(this.Time);
    }

    protected IFishTankDevice(Parcel in) {
        try {
            // A failed parse leaves Dev at the default instance from its field initializer, and
            // reading continues with the next value.
            this.Dev = DeviceProto.IFishTankDev.parseFrom(in.createByteArray());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        this.Pump = in.readByte() != 0;
        this.OxygenPump = in.readByte() != 0;
        this.Heater1 = in.readByte() != 0;
        this.Heater2 = in.readByte() != 0;
        this.Light1 = in.readByte() != 0;
        this.Light2 = in.readByte() != 0;
        this.Rfu1 = in.readByte() != 0;
        this.Rfu2 = in.readByte() != 0;
        this.Ph = in.readFloat();
        this.PhMax = in.readFloat();
        this.PhMin = in.readFloat();
        this.Temp = in.readFloat();
        this.TempMax = in.readFloat();
        this.TempMin = in.readFloat();
        this.PhCal = in.createFloatArray();

        // Alarm.CREATOR rebuilds each element in the order writeTypedArray wrote them.
        this.Alarms = in.createTypedArray(Alarm.CREATOR);


        this.Tel = in.createStringArray();
        this.Time = in.readString();
    }

    public static final Parcelable.Creator<IFishTankDevice> CREATOR = new Parcelable.Creator<IFishTankDevice>() {
        @Override
        public IFishTankDevice createFromParcel(Parcel source) {
            return new IFishTankDevice(source);
        }

        @Override
        public IFishTankDevice[] newArray(int size) {
            return new IFishTankDevice[size];
        }
    };
}
