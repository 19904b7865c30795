/*
 * The tests reach LIGHT0001's screen through openLight and toLight, then check what reached the
 * simulated light by reading the byte arrays that light() holds under numeric keys, and check the
 * screen again after reopening it. The device is looked up by uid in StandIns.devices each time.
 * Changes to the shared device, such as its password or name, are put back at the end of a test so
 * that later tests start from the same state.
 */
package com.zennevex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennevex.AppTest;
import com.zennevex.StandIns;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.device.Device;

/** The light's jobs through the screens, from sign-in and the home page's Light tile, against the simulated light. */
public class LightActivityTest extends AppTest {

    private static Device light() {
        // Fails the test when LIGHT0001 is not in the simulated device list.
        for (Device d : StandIns.devices.Devs) if (d.Uid.equals("LIGHT0001")) return d;
        throw new AssertionError("no simulated light");
    }

    private String openLight() {
        signIn();
        // Waits until the home page's light tile image shows before going on.
        waitFor("image=dev_light");
        return toLight();
    }

    /** From the home page or the light list (the known user has two lights): LIGHT0001's screen. */
    private String toLight() {
        // The Light tap leads either to the device list, when the user has more than one light, or
        // straight to the light's screen.
        if (!last.contains("== com.zennevex.activity.DevListActivity")) run("click Light");
        if (last.contains("== com.zennevex.activity.DevListActivity")) {
            // The regex takes the bracketed row index from the dump line naming LIGHT0001, so a
            // line like [1] … "LIGHT0001" picks row 1 whatever the list order.
            Matcher m = Pattern.compile("\\[(\\d+)\\][^\\n]*\"LIGHT0001\"").matcher(waitFor("LIGHT0001"));
            assertTrue(last, m.find());
            run("item GridView " + m.group(1));
        }
        return waitFor("TvUid TextView \"LIGHT0001");
    }

    @Test
    public void showsTheLightAndChangesLevelAndMode() {
        openLight();
        run("wait 1500", "touch SeekBarCurLevel 50 0");
        assertTrue(last, last.contains("TvCurLevel TextView \"50%\""));
        run("wait 1500", "click IvMode", "wait 1000");
        // The & 0xFF reads the signed byte as a value from 0 to 255.
        assertEquals(127, light().get(0x45)[0] & 0xFF);
        assertEquals(1, light().get(0x45)[7]);
        assertEquals(1, light().get(0x43)[0]);
        run("back");
        // Reopening must keep the 50% level and show the tidal mode text.
        toLight();
        String out = waitFor("潮汐模式");
        assertTrue(out, out.contains("TvCurLevel TextView \"50%\""));
    }

    @Test
    public void aWrongDevicePasswordGivesTheMessage() {
        // A different password on the simulated light makes the connection fail; the finally block
        // puts back 12345678 so other tests can connect.
        light().setPassword("another1");
        try {
            openLight();
            String out = waitFor("toast:");
            assertTrue(out, out.contains("无法连接到设备"));
            assertTrue(out, !out.contains("请稍候"));
        } finally {
            light().setPassword("12345678");
        }
    }

    @Test
    public void addsASchedulesAndTheLightKeepsIt() {
        openLight();
        run("wait 1500", "click BtnAddAlarm", "seek Time 705", "check TbOnOff", "click Save", "wait 1000");
        byte[] alarms = light().get(0x42);
        assertTrue(alarms[0] >= 1);
        // The first byte counts the schedules and each schedule takes 9 bytes, so with a count of
        // 2 the index is 1 + 9 + 5 = 15, which must hold 7, matching the 07:05 time chosen.
        assertEquals(7, alarms[1 + 9 * (alarms[0] - 1) + 5]);
        // The row after the last schedule is the add row: a tap on it opens no schedule.
        assertTrue(last, !run("item ListView " + alarms[0]).contains("the app threw"));
        run("click IvSetting", "click LayoutAlarm");
        String out = waitFor("07:05");
        assertTrue(out, out.contains("== com.zennevex.light.AlarmActivity"));
        // Index count minus one opens the last schedule, whose minutes must read 05.
        assertTrue(last, run("item ListView " + (alarms[0] - 1)).contains("CustomEditText \"05\""));
    }

    @Test
    public void tidalCurveIsSavedAndReopened() {
        openLight();
        // After the defaults are restored, the first two bars are set to 40 and 37, and the
        // reopened screen shows them as hours 0 and 1.
        run("wait 1500", "click IvSetting", "click LayoutTidal", "click BtnDefault", "seek SeekBar 40", "seek SeekBar#1 37",
                "click Save");
        waitFor("== com.zennevex.light.LightInfoActivity");
        byte[] tidal = light().get(0x46);
        // The first byte must be 24, the number of hourly values; index 1 + 2 is read unsigned.
        assertEquals(last, 24, tidal[0]);
        assertEquals(102, tidal[1 + 2] & 0xFF);
        String out = run("click LayoutTidal");
        assertTrue(out, out.contains("\"0时\" \"40%\""));
        assertTrue(out, out.contains("\"1时\" \"37%\""));
    }

    @Test
    public void advancedColourIsSentAndKept() {
        openLight();
        run("wait 1500", "click TvName");
        waitFor("== com.zennevex.light.LightAdvanceActivity");
        run("wait 1000", "seek SeekBarW 80", "wait 1000");
        byte[] action = light().get(0x45);
        assertEquals(204, action[4] & 0xFF);
        assertEquals(204, action[0] & 0xFF);
        run("back", "back");
        toLight();
        waitFor("TvCurLevel TextView \"80%\"");
        assertTrue(last, last.contains("TvCurLevel TextView \"80%\""));
    }

    @Test
    public void infoRenamesTheLightAndOpensTheAdminScreen() {
        openLight();
        run("wait 1500", "click IvSetting");
        // The default name is restored at the end so that the other tests still see it.
        assertTrue(last, last.contains("EtName EditText \"鳞影灯\""));
        run("click Layoutadmin");
        assertTrue(last, last.contains("== com.zennevex.light.LightAdminActivity"));
        run("back", "type EtName 客厅灯", "click Save");
        String out = waitFor("toast:");
        assertTrue(out, out.contains("操作成功"));
        run("click IvSetting");
        assertTrue(last, last.contains("EtName EditText \"客厅灯\""));
        run("type EtName 鳞影灯", "click Save");
        waitFor("toast:");
    }
}
