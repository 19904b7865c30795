/*
 * Drives the heater control, range, history and admin screens against CloudServer's fixed devices
 * HEATER0001 and HTRSG0001. open() signs in with the default account and picks row 0 (plain) or
 * row 1 (SG) from the heater grid. The tests change values on the screens and check what reaches
 * CloudServer. They also feed values back through setParam or addRecord and check what the screens
 * show.
 */
package com.zennevex.heater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennevex.AppTest;

import java.util.Map;

import org.junit.Test;

import standin.cloud.CloudServer;

public class HeaterScreensTest extends AppTest {

    /** From sign-in: the heater tile, then the heater in the grid (0 plain, 1 SG). */
    private String open(int row) {
        signIn();
        run("wait 1500", "click Heater");
        run("item GridView " + row);
        // Waiting for TvTemp makes sure the control screen has drawn before a test acts.
        return waitFor("TvTemp");
    }

    @Test
    public void targetTemperatureIsSentAndComesBackWithThePoll() {
        open(0);
        // Bar position 12 yields a target of 27.0, which the loop below waits for in CloudServer
        // for up to 5 s.
        run("seek SeekBar 12", "click Yes");
        for (int i = 0; i < 50 && !"27.0".equals(CloudServer.getParams("Heater", "HEATER0001").get("TempTarget")); i++) {
            run("wait 100");
        }
        assertEquals("27.0", CloudServer.getParams("Heater", "HEATER0001").get("TempTarget"));
        // A new temperature set in CloudServer must appear on the next poll without changing the
        // shown target.
        CloudServer.setParam("Heater", "HEATER0001", "Temp", "26.3");
        // Clearing last makes waitFor match only a dump taken after the new value.
        last = "";
        String out = waitFor("26.3℃");
        assertTrue(out, out.contains("TvTargetTemp TextView \"设置温度:27.0℃\""));
    }

    @Test
    public void aPollWithoutTheWarningFlagStillShowsTheTemperature() {
        // A null value removes the warning flag from the poll; the finally block restores it to 0.
        CloudServer.setParam("Heater", "HEATER0001", "WarningFlg", null);
        CloudServer.setParam("Heater", "HEATER0001", "Temp", "26.4");
        try {
            open(0);
            assertTrue(last, waitFor("26.4℃").contains("26.4℃"));
        } finally {
            CloudServer.setParam("Heater", "HEATER0001", "WarningFlg", "0");
        }
    }

    @Test
    public void targetAboveTheBarIsClampedTo34() {
        open(0);
        // Position 40 is past the top of the bar, and the confirm text shows the 34.0 limit.
        String out = run("seek SeekBar 40");
        assertTrue(out, out.contains("确定设置温度为:34.0℃吗"));
    }

    @Test
    public void rangeIsSavedAndShownWhenReopened() {
        open(0);
        run("click IvSetting", "click LayoutTempRange", "seek RangeSeekBar 25", "seek RangeSeekBar 70");
        // The regex pulls the "min..max" text shown after range= from the dump, for example 25..70
        // would become the string compared below.
        String range = last.replaceAll("(?s).*range=([0-9.]+\\.\\.[0-9.]+).*", "$1");
        run("click Save");
        waitFor("操作成功");
        Map<String, String> p = CloudServer.getParams("Heater", "HEATER0001");
        // The stored TempMin and TempMax must join to the same text the slider showed.
        assertEquals(range, p.get("TempMin") + ".." + p.get("TempMax"));
        String out = run("click LayoutTempRange");
        assertTrue(out, out.contains("range=" + range));
    }

    @Test
    public void historyDrawsTheRecordsOfTheSpanAndRefusesAnEndBeforeTheStart() {
        // Record times are in seconds, so two hours and one hour ago fall inside the default span.
        long now = System.currentTimeMillis() / 1000;
        CloudServer.addRecord("Heater", "HEATER0001", now - 7200, Map.of("Temp", 31.5));
        CloudServer.addRecord("Heater", "HEATER0001", now - 3600, Map.of("Temp", 32.5));
        open(0);
        run("click IvSetting", "click LayoutHistory");
        // Each chart point shows as "/value", so waiting for /32.5 ensures both records have been
        // drawn.
        String out = waitFor("/32.5");
        assertTrue(out, out.contains("/31.5,") && out.contains("line=\"温度数据\""));
        // Year 2001 puts the end before the start, which is refused with a toast.
        run("click LayoutDateTo", "seek android:id/year 2001", "click BtnOk");
        assertTrue(last, waitFor("toast").contains("结束时间必须大于开始时间"));
    }

    @Test
    public void sgNightModeAndTargetAreSentAndTheAdminScreenIsTheSgOne() {
        open(1);
        run("seek SeekBar 125", "click Yes", "click btn_nightmode");
        for (int i = 0; i < 50 && !"1".equals(CloudServer.getParams("HeaterSg", "HTRSG0001").get("NightMode")); i++) {
            run("wait 100");
        }
        Map<String, String> p = CloudServer.getParams("HeaterSg", "HTRSG0001");
        assertEquals("1", p.get("NightMode"));
        // The SG device stores its target in hundredths: bar position 125 shows 27.5 ℃ and stores
        // 2750.
        assertEquals(2750f, Float.parseFloat(p.get("TempTarget")), 0.01f);
        assertTrue(last, waitFor("设置温度: 27.5 ℃").contains("btn_nightmode Button \"夜间模式\" bg=btn_start_bg"));
        run("click IvSetting", "click Layoutadmin");
        // The admin screen is opened with pid HeaterSg, not Heater.
        assertEquals("HeaterSg", phone.current().getIntent().getStringExtra("pid"));
    }
}
