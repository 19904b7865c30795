/*
 * Drives the wave pump's screens with console commands and checks both the parameters that end up
 * stored in CloudServer for the device and the text the screens show afterwards. Each test first
 * calls openPump to sign in and open the pump's screen, then alternates taps with param checks.
 * param polls the stored value, so a write that lands a few hundred milliseconds after its tap
 * still passes.
 */
package com.zennevex.wavepump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.SeekBar;

import com.daltenix.Account.AuthorizeInfo;
import com.zennevex.AppTest;
import com.zennevex.ifishtank.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

public class WavePumpActivityTest extends AppTest {

    /**
     * Looks up one named parameter of the device under the "WavePump" group; a name that was never
     * stored gives whatever the map returns for a missing key.
     */
    private String get(String uid, String name) {
        return CloudServer.getParams("WavePump", uid).get(name);
    }

    /** Waits until the cloud stand-in holds value for name, then checks it. */
    private void param(String uid, String name, String value) {
        // Waits at most 50 rounds of 100 ms, about five seconds, before the assertEquals below
        // reports the parameter name together with the expected and found values.
        for (int i = 0; i < 50 && !value.equals(get(uid, name)); i++) run("wait 100");
        assertEquals(name, value, get(uid, name));
    }

    /** Signs in as user (a fresh one owning uid when it is not demo) and opens the pump's screen as the owner's tap does. */
    private void openPump(String user, String uid) {
        // The demo account is used as it is; any other name gets a new account with a fixed
        // password and phone number, and the device is bound to it before sign-in.
        if (!user.equals("demo")) {
            CloudServer.addUser(user, "123456", "13800000002", user);
            CloudServer.device(user, uid);
        }
        signIn(user, "123456");
        run("wait 1000");
        AuthorizeInfo.admin = 0;
        last = phone.startIntent(WavePumpActivity.BuildIntent(RuntimeEnvironment.getApplication(), uid));
        waitFor(uid);
    }

    @Test
    public void powerOnOffModesMasterSlaveFeedTidalAndPeriodAreSentAndShownBack() {
        openPump("demo", "WAVEPUMP0001");
        // Moving the bar to progress 59 stores Power 60, and the bar still reads 59 afterwards, so
        // the stored power is the progress plus one.
        run("seek SeekBar 59");
        param("WAVEPUMP0001", "Power", "60");
        run("wait 300");
        assertEquals(59, ((SeekBar) phone.current().findViewById(R.id.SeekBar)).getProgress());

        // From the checks below, Mode 0 means off; the pump is switched on first so that the next
        // tap on BtnOnOff asks for confirmation before turning it off.
        if (get("WAVEPUMP0001", "Mode").equals("0")) {
            run("click BtnOnOff");
            param("WAVEPUMP0001", "Mode", "1");
        }
        run("click BtnOnOff");
        assertTrue(last, last.contains("您确定要关闭环流泵吗?"));
        run("click Yes");
        param("WAVEPUMP0001", "Mode", "0");
        assertTrue(run("wait 300"), last.contains("BtnOnOff Button \"关闭\""));
        run("click BtnMode2");
        param("WAVEPUMP0001", "Mode", "3");
        assertTrue(run("wait 300"), last.contains("BtnOnOff Button \"启动\""));
        run("click BtnMode4");
        param("WAVEPUMP0001", "Mode", "4");

        // Each tap moves MasterSlave one step through 0, 1 and 2 and wraps around, for example 2
        // becomes (2 + 1) % 3 = 0.
        int ms = Integer.parseInt(get("WAVEPUMP0001", "MasterSlave"));
        run("click BtnMasterSlave");
        param("WAVEPUMP0001", "MasterSlave", "" + (ms + 1) % 3);
        // Picking row 1 of the feed time dialog stores FeedTime 15, and the screen then shows 15
        // minutes.
        run("click BtnSettingFeedTime", "dialog 1");
        param("WAVEPUMP0001", "FeedTime", "15");
        waitFor("喂食时间: 15 分钟");
        String tidal = get("WAVEPUMP0001", "TidalFlg");
        run("click IvTidalOnOff");
        param("WAVEPUMP0001", "TidalFlg", tidal.equals("0") ? "1" : "0");

        // Dragging the period bar to 150 still saves WavePeriod 100, and reopening the editor
        // shows 100.
        run("click LayoutWavePeriod", "seek SeekBar 150", "click btn_save");
        param("WAVEPUMP0001", "WavePeriod", "100");
        run("click LayoutWavePeriod");
        assertTrue(last, last.contains("TvValue TextView \"100\""));
    }

    @Test
    public void alarmsAreAddedEditedAndSavedUpToSixteen() {
        openPump("wavealarm", "WAVEPUMP9001");
        run("click IvSetting", "click LayoutAlarm");
        waitFor("== com.zennevex.wavepump.AlarmActivity");
        run("wait 300", "click Add1", "seek android:id/hour 7", "seek android:id/minute 30", "click LayoutConfig",
                "check CbWeek1", "check CbWeek5", "click BtnWeekOk", "click LayoutAction", "click btn_mode3", "click Save");
        assertTrue(last, last.contains("\"07:30\"") && last.contains("周一 周五") && last.contains("潮汐模式"));
        run("click Add");
        waitFor("保存成功!");
        // One saved alarm is 10 bytes: a leading byte followed by one 9-byte group. Index 6 holds
        // hour 7 and index 7 holds minute 30, as set on the pickers.
        byte[] b = Base64.decode(get("WAVEPUMP9001", "Alarm"), Base64.DEFAULT);
        assertEquals(10, b.length);
        assertEquals((byte) 0x91, b[1]);
        assertEquals(0x22, b[5]);
        assertEquals(7, b[6]);
        assertEquals(30, b[7]);
        assertEquals(2, b[9]);

        run("back", "click LayoutAlarm");
        waitFor("\"07:30\"");
        run("item ListView 0", "seek android:id/hour 8", "click Save", "back");
        assertTrue(last, last.contains("您有修改定时器数据未保存"));
        run("dialog 保存");
        waitFor("== com.zennevex.wavepump.WavePumpInfoActivity");
        // Editing the alarm changes only the hour byte from 7 to 8; leaving with unsaved changes
        // asks for confirmation, and "保存" writes the array.
        param("WAVEPUMP9001", "Alarm", Base64.encodeToString(new byte[]{16, (byte) 0x91, 0, 0, 0, 0x22, 8, 30, 0, 2}, Base64.NO_WRAP));

        // Builds 16 groups of 9 bytes, each starting at 1 + i * 9, with offset 5 holding i. That
        // offset is the hour byte, so the last group, i = 15, is listed as "15:00".
        byte[] full = new byte[1 + 16 * 9];
        full[0] = 16;
        for (int i = 0; i < 16; i++) {
            full[1 + i * 9] = (byte) 0xA1;
            full[1 + i * 9 + 5] = (byte) i;
        }
        CloudServer.setParam("WavePump", "WAVEPUMP9001", "Alarm", Base64.encodeToString(full, Base64.NO_WRAP));
        run("click LayoutAlarm");
        waitFor("\"15:00\"");
        // With 16 groups stored, Add1 is refused with a message and the alarm screen stays open.
        run("click Add1");
        assertTrue(last, last.contains("抱歉,最多只能添加16组定时动作。"));
        assertTrue(last, last.contains("== com.zennevex.wavepump.AlarmActivity"));
    }

    @Test
    public void tidalCurveShowsWhatWasSaved() {
        openPump("wavetidal", "WAVEPUMP9002");
        run("click IvSetting", "click LayoutTidal");
        // A new device shows all 24 hourly points at 50%. Moving the bar to 70 and saving changes
        // only hour 0, as reopening shows.
        assertTrue(waitFor("\"0时\" \"50%\""), last.contains("\"23时\" \"50%\""));
        run("seek SeekBar 70", "click Save");
        waitFor("== com.zennevex.wavepump.WavePumpInfoActivity");
        run("click LayoutTidal");
        assertTrue(waitFor("\"0时\" \"70%\""), last.contains("\"1时\" \"50%\""));
    }
}
