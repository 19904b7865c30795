/*
 * The tests check both oxygen pump control screens, and the HZ info screen, against the parameter
 * strings that CloudServer stores. Each test signs in, sets AuthorizeInfo.admin to 0 and starts
 * the activity directly by its BuildIntent. param polls the stored value until it matches and then
 * asserts it. The info test registers its own user and device, so renaming and deleting leave the
 * demo user's pumps as they were.
 */
package com.zennevex.oxygenpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltenix.Account.AuthorizeInfo;
import com.zennevex.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

public class OxygenPumpTest extends AppTest {

    /** Waits until the cloud stand-in holds value for name, then checks it. */
    private void param(String pid, String uid, String name, String value) {
        // At most 50 waits of 100 ms; the failure message is the parameter name.
        for (int i = 0; i < 50 && !value.equals(CloudServer.getParams(pid, uid).get(name)); i++) run("wait 100");
        assertEquals(name, value, CloudServer.getParams(pid, uid).get(name));
    }

    private void signInAs(String user) {
        signIn(user, "123456");
        run("wait 1000");
        AuthorizeInfo.admin = 0;
    }

    @Test
    public void hjPowerModeIntervalAndFeedTimeAreSentAndShownBack() {
        signInAs("demo");
        last = phone.startIntent(OxygenPumpHjActivity.BuildIntent(RuntimeEnvironment.getApplication(), "OXYGENPUMPHJ0001"));
        // Seeking SeekBar_ox to 80 must store a Power of 50; the expected values are compared as
        // literal strings.
        run("seek SeekBar_ox 80");
        param("OxygenPumpHj", "OXYGENPUMPHJ0001", "Power", "50");
        run("click oxygenhj_mode1_img");
        param("OxygenPumpHj", "OXYGENPUMPHJ0001", "Mode", "1");
        assertTrue(waitFor("纳米模式"), last.contains("oxygen_workmode Button \"纳米模式\""));
        // Dialog option 2 must store the IntervalParam string shown and make the screen show 45
        // seconds on and 45 off.
        run("click oxygen_intervalparam", "dialog 2");
        param("OxygenPumpHj", "OXYGENPUMPHJ0001", "IntervalParam", "AS0t");
        assertTrue(waitFor("45秒开,45秒关"), last.contains("tv_interal TextView \"45秒\""));
        run("click IvSettingFeedTime", "dialog 3");
        param("OxygenPumpHj", "OXYGENPUMPHJ0001", "FeedTime", "45");
        waitFor("45 分");
    }

    @Test
    public void hzWorkModeAndIntervalStayAsSent() {
        signInAs("demo");
        last = phone.startIntent(OxygenPumpHzActivity.BuildIntent(RuntimeEnvironment.getApplication(), "OXYGENPUMPHZ0001"));
        waitFor("当前档位");
        // The current WorkMode is read first so that the test works from either state: 0 must
        // become 1, and any other value must become 0, with the button label to match.
        String mode = CloudServer.getParams("OxygenPumpHz", "OXYGENPUMPHZ0001").get("WorkMode");
        run("click oxygen_workmode");
        param("OxygenPumpHz", "OXYGENPUMPHZ0001", "WorkMode", mode.equals("0") ? "1" : "0");
        run("click oxygen_intervalparam", "dialog 3", "wait 500");
        param("OxygenPumpHz", "OXYGENPUMPHZ0001", "IntervalParam", "ATw8");
        assertTrue(last, last.contains("oxygen_intervalparam Button \"60秒开,60秒关\""));
        assertTrue(last, last.contains("oxygen_workmode Button \"" + (mode.equals("0") ? "纳米模式" : "节能模式") + "\""));
        run("seek SeekBar_ox 150");
        param("OxygenPumpHz", "OXYGENPUMPHZ0001", "Power", "100");
    }

    @Test
    public void hzInfoRenamesOpensItsOwnAdminAndDeletes() {
        // A new user owning OXYGENPUMPHZ9001 alone, so that the delete at the end touches no
        // shared device.
        CloudServer.addUser("hzinfo", "123456", "13800000003", "hzinfo");
        CloudServer.device("hzinfo", "OXYGENPUMPHZ9001");
        signInAs("hzinfo");
        last = phone.startIntent(OxygenPumpHzActivity.BuildIntent(RuntimeEnvironment.getApplication(), "OXYGENPUMPHZ9001"));
        run("click IvSetting");
        assertTrue(last, last.contains("EtName EditText \"增氧泵HZ\""));
        run("click Layoutadmin");
        // The admin screen must be started with the proId extra OxygenPumpHz.
        assertEquals("OxygenPumpHz", phone.current().getIntent().getStringExtra("proId"));
        run("back", "type EtName 客厅气泵", "click Save");
        waitFor("操作成功");
        run("click IvSetting");
        assertTrue(last, last.contains("EtName EditText \"客厅气泵\""));
        run("click BtnDel");
        assertTrue(waitFor("操作成功"), last.contains("== com.zennevex.oxygenpump.OxygenPumpHzActivity"));
        // After the delete, the device must be gone from that user's devices on CloudServer.
        assertTrue(!CloudServer.devices("hzinfo").containsKey("OXYGENPUMPHZ9001"));
    }
}
