/*
 * The tests check the water pump info screen and its tidal curve screen. openPump registers a user
 * owning one pump and reaches the info screen through the control screen's setting icon. The
 * results are checked on CloudServer, on the local UserInfo copy and on the reopened screens. Each
 * test uses its own user and uid, so deleting or editing a pump leaves the other tests' devices
 * unchanged.
 */
package com.zennevex.waterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.UserInfo;
import com.zennevex.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

public class WaterPumpInfoActivityTest extends AppTest {

    /** Signs in as a fresh user owning one water pump uid, and opens its control screen as the owner's tap does. */
    private void openPump(String user, String uid) {
        CloudServer.addUser(user, "123456", "13800000001", user);
        // The new user owns this one uid, which the test is then free to delete or change.
        CloudServer.device(user, uid);
        signIn(user, "123456");
        run("wait 1000");
        AuthorizeInfo.admin = 0;
        last = phone.startIntent(WaterPumpActivity.BuildIntent(RuntimeEnvironment.getApplication(), uid));
        run("click IvSetting");
        waitFor("== com.zennevex.waterpump.WaterPumpInfoActivity");
    }

    @Test
    public void renamesOpensTidalAndAdminAndDeletes() {
        openPump("pumpinfo", "WATERPUMP9001");
        assertTrue(last, last.contains("EtName EditText \"潜水泵\""));
        run("type EtName 鱼缸水泵", "click Save");
        waitFor("操作成功");
        // The new name must also reach the local UserInfo copy of the device, not only the cloud.
        assertEquals("鱼缸水泵", UserInfo.getInstance().GetWaterPumpDev("WATERPUMP9001").getName());

        run("click IvSetting");
        assertTrue(waitFor("鱼缸水泵"), last.contains("EtName EditText \"鱼缸水泵\""));
        run("click LayoutTidal");
        assertTrue(last, last.contains("== com.zennevex.waterpump.TidalActivity"));
        run("back", "click Layoutadmin");
        assertTrue(last, last.contains("== com.zennevex.waterpump.WaterAdminActivity"));
        assertEquals("WaterPump", phone.current().getIntent().getStringExtra("proId"));
        run("back", "click delete_device_btn");
        assertTrue(waitFor("操作成功"), last.contains("== com.zennevex.waterpump.WaterPumpActivity"));
        assertTrue(!CloudServer.devices("pumpinfo").containsKey("WATERPUMP9001"));
    }

    @Test
    public void tidalCurveLoadsEditsRestoresDefaultsAndSaves() {
        openPump("pumptidal", "WATERPUMP9002");
        run("click LayoutTidal");
        // The loaded curve is 50% for every hour shown, from 0 to 23.
        assertTrue(waitFor("\"0时\" \"50%\""), last.contains("\"23时\" \"50%\""));
        run("click BtnDefault", "seek SeekBar 80", "click Save");
        waitFor("== com.zennevex.waterpump.WaterPumpInfoActivity");
        // The decoded CfgTidal starts with a count of 24 followed by 4-byte hourly entries, with
        // the value 2 bytes into each entry, so hour 0 is at index 3 and hour 14 at 1 + 56 + 2 =
        // 59.
        byte[] b = Base64.decode(CloudServer.getParams("WaterPump", "WATERPUMP9002").get("CfgTidal"), Base64.DEFAULT);
        assertEquals(24, b[0]);
        assertEquals(80, b[1 + 2]);
        // Hour 14 reads 100 after the defaults are restored, unlike the 50% the curve was loaded
        // with.
        assertEquals(100, b[1 + 14 * 4 + 2]);
        run("click LayoutTidal");
        assertTrue(waitFor("\"0时\" \"80%\""), last.contains("\"14时\" \"100%\""));
    }
}
