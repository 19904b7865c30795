/*
 * The tests drive the outlet screens for OUTLET0001 and check the parameter strings that
 * CloudServer stores for it. open signs in, sets AuthorizeInfo.admin to 0 and starts
 * OutletActivity directly. param reads a single stored value, and waitParam polls it until it
 * matches. Tests that need a different starting state set the parameters on CloudServer first, and
 * the firmware version test puts its values back in a finally block.
 */
package com.zennevex.outlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltenix.Account.AuthorizeInfo;
import com.zennevex.AppTest;

import java.util.Map;

import org.junit.Test;

import standin.cloud.CloudServer;

public class OutletScreensTest extends AppTest {

    /** From sign-in: the outlet screen as the home page's outlet tile starts it for the owner of one outlet. */
    private String open() {
        signIn();
        run("wait 1500");
        // A shared static, so it is set again each time before the screen is started.
        AuthorizeInfo.admin = 0;
        last = phone.startIntent(OutletActivity.BuildIntent(phone.current(), "OUTLET0001"));
        // Waits until the dump shows a button background, meaning the socket buttons are drawn.
        return waitFor("bg=btn_");
    }

    private String param(String name) {
        return CloudServer.getParams("Outlet", "OUTLET0001").get(name);
    }

    private void waitParam(String name, String value) {
        // At most 50 waits of 100 ms; the assertEquals that follows reports the expected and
        // stored values if the value never arrived.
        for (int i = 0; i < 50 && !value.equals(param(name)); i++) {
            run("wait 100");
        }
        assertEquals(value, param(name));
    }

    @Test
    public void socketsSwitchAndShowTheirState() {
        // Sw starts at 0 and acts as a bit mask: Sw0 turns on bit 0 to give 1, then Sw2 adds bit 2
        // to give 5, while Sw1 stays off, which the button backgrounds must show.
        CloudServer.setParam("Outlet", "OUTLET0001", "Sw", "0");
        open();
        run("click Sw0");
        waitParam("Sw", "1");
        run("click Sw2");
        waitParam("Sw", "5");
        String out = waitFor("Sw2 LinearLayout bg=btn_start_bg");
        assertTrue(out, out.contains("Sw0 LinearLayout bg=btn_start_bg") && out.contains("Sw1 LinearLayout bg=btn_stop_bg"));
    }

    @Test
    public void socketIsRenamedAndAnEmptyNameIsRefused() {
        open();
        // The name field is typed empty, and saving must be refused with the enter-a-name message.
        run("click sw_alarm1", "click change_name", "type EtName ", "click BtnSave");
        assertTrue(last, last.contains("请输入名称"));
        run("type EtName Pump", "click BtnSave");
        // sw_alarm1's name is shown with the S2. prefix.
        assertTrue(last, waitFor("sw2_name TextView \"S2.Pump\"").contains("S2.Pump"));
    }

    @Test
    public void temperatureLimitIsSentWithTheMinimumTwoDegreesBelow() {
        open();
        run("click LayoutTemp", "seek SeekBar 280", "click btn_save");
        // The bar value 280 is stored as it is and shown as 28.0℃, so values are in tenths, and
        // TempMin must be 260, twenty tenths lower.
        waitParam("TempMax", "280");
        assertEquals("260", param("TempMin"));
        assertTrue(last, waitFor("最高限温:28.0℃").contains("最高限温:28.0℃"));
    }

    @Test
    public void newFirmwareScheduleIsSavedWithItsDaysAndShownWhenReopened() {
        open();
        run("click sw_alarm3", "click set_timer");
        waitFor("NewAlarmActivity");
        run("click Add1", "seek Time 730", "click LayoutConfig", "check CbWeek1", "check CbWeek3", "click BtnWeekOk",
                "click Save", "back", "dialog 保存");
        String out = waitFor("OutletActivity");
        // A stored SwAlarm3 longer than 4 characters shows that the schedule was written.
        assertTrue(out, param("SwAlarm3").length() > 4);
        run("click sw_alarm3", "click set_timer");
        out = waitFor("\"07:30\"");
        assertTrue(out, out.contains("\"07:30\" \" 周一 周三 \""));
        assertTrue(last, run("item ListView 0").contains("CustomEditText \"30\""));
    }

    @Test
    public void oldFirmwareScheduleKeepsTheChosenDays() {
        // Both versions set to 0 make the schedule open the older AlarmActivity; the finally block
        // sets them back to 1.
        CloudServer.setParam("Outlet", "OUTLET0001", "DevHwVer", "0");
        CloudServer.setParam("Outlet", "OUTLET0001", "DevSwVer", "0");
        try {
            open();
            run("wait 1500", "click sw_alarm2", "click set_timer");
            waitFor("outlet.AlarmActivity");
            run("click Add1", "seek Time 800", "seek Time2 1800", "click LayoutConfig", "check CbWeek5",
                    "click BtnWeekOk", "click Save", "back", "dialog 保存");
            waitFor("OutletActivity");
            run("click sw_alarm2", "click set_timer");
            waitFor("\"08:00--18:00\"");
            byte[] b = java.util.Base64.getDecoder().decode(param("SwAlarm2"));
            // [SwNo] then 8-byte entries {flags (repeat in bits 4-6), Y, M, D, WeekMask, h, m, s}: weekly on Friday.
            assertEquals(1, (b[1] >> 4) & 7);
            assertEquals(1 << 5, b[5]);
            // b[9] is the flags byte of the second 8-byte entry, so both entries must carry the
            // same repeat value.
            assertEquals(1, (b[9] >> 4) & 7);
        } finally {
            CloudServer.setParam("Outlet", "OUTLET0001", "DevHwVer", "1");
            CloudServer.setParam("Outlet", "OUTLET0001", "DevSwVer", "1");
        }
    }

    @Test
    public void rangeIsSavedInTenthsAndShownWhenReopened() {
        open();
        run("click IvSetting", "click LayoutTempRange", "seek RangeSeekBar 30", "seek RangeSeekBar 80");
        // Extracts a..b from the dump's range=a..b marker, for example range=3.0..8.0 gives
        // 3.0..8.0, before Save changes the screen.
        String range = last.replaceAll("(?s).*range=([0-9.]+)\\.\\.([0-9.]+).*", "$1..$2");
        run("click Save");
        waitFor("操作成功");
        String[] ends = range.split("\\.\\.");
        // Each end is multiplied by 10 and rounded, so 3.0 must be stored as 30.
        assertEquals(Math.round(Float.parseFloat(ends[0]) * 10) + "", param("TempMin"));
        assertEquals(Math.round(Float.parseFloat(ends[1]) * 10) + "", param("TempMax"));
        assertTrue(last, run("click LayoutTempRange").contains("range=" + range));
    }

    @Test
    public void historyIsDrawnAndRefreshFetchesNewRecords() {
        // Times are in seconds; the record from 5000 s ago must be drawn when the chart opens, and
        // the one from 60 s ago must appear only after Refresh.
        long now = System.currentTimeMillis() / 1000;
        CloudServer.addRecord("Outlet", "OUTLET0001", now - 5000, Map.of("Temp", 21.5));
        open();
        run("click IvSetting", "click LayoutHistoryRec");
        assertTrue(last, waitFor("/21.5").contains("line=\"温度数据\""));
        CloudServer.addRecord("Outlet", "OUTLET0001", now - 60, Map.of("Temp", 23.5));
        run("click BtnRefresh");
        assertTrue(last, waitFor("/23.5").contains("/23.5"));
    }
}
