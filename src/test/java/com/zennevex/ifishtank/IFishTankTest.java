/*
 * Runs the aquarium X10001 screens end to end. Changes go from the app through CloudServer to the
 * device side (StandIns.devices and TankLink), and readings come back the same way. Push numbers
 * are kept on the phone per device through IFishTankDevice. openTank chooses whether those numbers
 * exist, which decides whether the push-number offer screen comes first. Tests that change the
 * device password or pH restore them in finally blocks.
 */
package com.zennevex.ifishtank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.daltenix.Account.UserInfo;
import com.daltenix.IFishTank.IFishTankApi;
import com.daltenix.IFishTank.IFishTankDevice;
import com.github.mikephil.charting.charts.LineChart;
import com.zennevex.AppTest;
import com.zennevex.StandIns;

import java.util.Map;
import java.util.Timer;

import org.junit.Test;

import standin.cloud.CloudServer;
import standin.device.TankLink;

public class IFishTankTest extends AppTest {

    /**
     * The parameters CloudServer holds for the aquarium X10001.
     */
    private static Map<String, String> cloud() {
        return CloudServer.getParams("Aquarium", "X10001");
    }

    /** Signs in and opens the aquarium X10001 from the home page; known push numbers (none: the offer comes first). */
    private String openTank(boolean numbersKnown) {
        signIn();
        // The 2 s wait lets the home page load before numbers are stored and the tile is clicked.
        run("wait 2000");
        if (numbersKnown) storeNumbers(new String[]{"13800000000"});
        return openFromHome();
    }

    /** The push numbers the phone holds for X10001. */
    private static void storeNumbers(String[] tel) {
        // Loads the stored device, replaces its Tel array and stores it back; null clears the
        // numbers.
        IFishTankDevice d = IFishTankDevice.LoadDevice("X10001");
        d.Tel = tel;
        IFishTankDevice.StoreDevice("X10001", d);
    }

    /**
     * Clicks the aquarium tile, waits for the device list and opens its first row, returning the
     * first aquarium screen dump.
     */
    private String openFromHome() {
        run("click IFishTank");
        // The known user has two aquariums: the home page opens their list; X10001 is its first row.
        waitFor("== com.zennevex.activity.DevListActivity");
        run("item GridView 0");
        return waitFor("== com.zennevex.ifishtank.");
    }

    @Test
    public void switchesGoThroughTheCloudToTheDevice() {
        openTank(true);
        waitFor("tv_Ph");
        // Only the low byte of Sw holds the switch bits compared here.
        int before = Integer.parseInt(cloud().get("Sw")) & 0xFF;
        run("click Light2", "click IvOnOff", "wait 1000", "click Rfu1", "click IvOnOff", "wait 1000");
        int after = Integer.parseInt(cloud().get("Sw")) & 0xFF;
        // The two toggles must flip exactly bits 0x02 and 0x40; the icon check below ties Light2
        // to 0x02.
        assertEquals(before ^ 0x42, after);
        assertEquals(after, StandIns.devices.Devs.get(0).get(0x30)[0] & 0xFF);
        String out = run("click Light2");
        assertTrue(out, out.contains((after & 0x02) != 0 ? "heixiazi_icon_turnon" : "heixiazi_icon_turnoff"));
    }

    @Test
    public void schedulesAreSavedAndShownAgain() {
        openTank(true);
        run("click Light1", "click IvMore", "click set_timer");
        waitFor("AlarmActivity");
        // Two entries are added, the first with Time moved to 730, before TbEnable is checked and
        // the list saved.
        run("click Add1", "seek Time 730", "click Save", "click Add1", "click Save");
        run("check TbEnable", "click Add");
        String out = waitFor("保存成功!");
        assertTrue(out, out.contains("保存成功!"));
        String saved = cloud().get("SwAlarm0");
        // Spaces are dropped, then the JSON must hold two arrays of eight numbers whose first
        // numbers are 0 and 128.
        assertTrue(saved, saved.replace(" ", "").matches("\\{\"Data\":\\[\\[0(,\\d+){7}\\],\\[128(,\\d+){7}\\]\\]\\}"));
        run("click Back", "click Light1", "click IvMore", "click set_timer");
        // Waiting for row [1] ensures both saved entries were reloaded.
        out = waitFor("[1]");
        assertTrue(out, out.contains("rows=2"));
        assertTrue(last, run("item ListView 0").contains("CustomEditText \"30\""));
    }

    @Test
    public void otherKeysLeaveTheScheduleListOpen() {
        openTank(true);
        run("click Light1", "click IvMore", "click set_timer");
        waitFor("AlarmActivity");
        // A volume-down press must not close the schedule list.
        phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        String out = run("wait 200");
        assertTrue(out, out.contains("== com.zennevex.ifishtank.AlarmActivity"));
    }

    @Test
    public void phCalibrationUsesTheTypedStandards() {
        openTank(true);
        run("click IvSetting", "click LayoutPhProbeCal");
        // The probe first reads 7.05, the TankLink value restored in finally.
        waitFor("\"7.05\"");
        // Standard 4.0 against a reading of 7.05 gives an error that is too large, so calibration
        // does not advance.
        String out = run("type EtStandVal 4.0", "click BtnNext");
        assertTrue(out, out.contains("误差过大"));
        run("type EtStandVal 6.86", "click BtnNext");
        try {
            // The second step needs a new reading, so the device's pH is moved to 4.1 before the
            // second standard is typed.
            TankLink.setPh(4.1f);
            waitFor("\"4.1\"");
            out = run("type EtStandVal 4.01", "click BtnNext");
            out = waitFor("校准成功");
            assertTrue(out, out.contains("校准成功"));
            // PhCal stores each typed standard followed by the reading it was paired with.
            assertEquals("[6.86,7.05,4.01,4.1]", cloud().get("PhCal"));
        } finally {
            TankLink.setPh(7.05f);
        }
    }

    @Test
    public void pushNumberOfferedAfterLoginReachesTheDevice() {
        // Without stored numbers, the offer screen appears before the tank screen.
        openTank(false);
        String out = waitFor("NeedPushToPhoneActivity");
        assertTrue(out, out.contains("NeedPushToPhoneActivity"));
        run("click to_set_push_phone_btn", "wait 1000");
        assertTrue(last, last.contains("== com.zennevex.activity.MainActivity"));
        // Accepting sets the signed-in account name as the only push number.
        assertEquals("[\"demo\"]", cloud().get("Tel"));
        // Opened again with no push numbers on the phone, the tank is not offered twice.
        storeNumbers(null);
        openFromHome();
        waitFor("tv_Ph");
        assertTrue(last, run("wait 1500").contains("== com.zennevex.ifishtank.IFishTankActivity"));
    }

    @Test
    public void aRefusedLoginIsNotSentAgainOnceTheScreenIsGone() {
        // A password the app does not hold makes the device refuse the login.
        StandIns.devices.Devs.get(0).setPassword("another1");
        try {
            openTank(true);
            run("wait 1500", "back", "wait 1500");
            // Two seconds after the screen closed, the login timer must be the same object, so no
            // new login was scheduled.
            Timer timer = IFishTankApi.getInstance().LoginTimer();
            run("wait 2000");
            assertSame(timer, IFishTankApi.getInstance().LoginTimer());
        } finally {
            StandIns.devices.Devs.get(0).setPassword("12345678");
        }
    }

    @Test
    public void pushNumbersAreSavedAndShownAgain() {
        openTank(true);
        // All four push-number fields are filled and must come back in order from CloudServer and
        // on reopening.
        run("click IvSetting", "click LayoutPushNumber", "type EtTel0 13900000001", "type EtTel1 13900000002",
                "type EtTel2 13900000003", "type EtTel3 13900000004", "click BtnSave");
        String out = waitFor("设置成功");
        assertTrue(out, out.contains("设置成功"));
        assertEquals("[\"13900000001\",\"13900000002\",\"13900000003\",\"13900000004\"]", cloud().get("Tel"));
        out = run("click LayoutPushNumber");
        assertTrue(out, out.contains("EtTel3 EditText \"13900000004\""));
    }

    @Test
    public void historyDrawsWhatTheCloudRecorded() {
        // One record an hour ago holds both Temp and Ph, so the chart gets two data sets.
        CloudServer.addRecord("Aquarium", "X10001", System.currentTimeMillis() / 1000 - 3600, Map.of("Temp", 24.5, "Ph", 6.9));
        openTank(true);
        run("click IvSetting", "click LayoutHistoryRec", "wait 1000");
        LineChart chart = phone.current().findViewById(R.id.LineChartTemp);
        assertNotNull(chart.getData());
        assertEquals(2, chart.getData().getDataSetCount());
    }

    @Test
    public void infoShowsTheDevicesNameAndRenames() {
        openTank(true);
        // The expected name comes from the app's own UserInfo copy, which must hold the new name
        // after saving.
        String name = UserInfo.getInstance().GetIFishTankDev("X10001").getName();
        String out = run("click IvSetting");
        assertTrue(out, out.contains("EtName EditText \"" + name + "\""));
        run("type EtName 客厅鱼缸", "click Save");
        out = waitFor("操作成功");
        assertTrue(out, out.contains("操作成功"));
        assertEquals("客厅鱼缸", UserInfo.getInstance().GetIFishTankDev("X10001").getName());
    }
}
