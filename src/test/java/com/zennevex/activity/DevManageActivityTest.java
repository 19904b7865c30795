/*
 * Exercises the device-management list, reached from the drawer, across heater, HeaterSg and
 * outlet devices. The test renames one device and deletes another through their info screens. It
 * checks each change in two places: in CloudServer's stored device records, and in the list after
 * it is reopened.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltenix.DeviceProto;
import com.zennevex.AppTest;

import java.util.Base64;

import org.junit.Test;

import standin.cloud.CloudServer;

public class DevManageActivityTest extends AppTest {

    @Test
    public void listsAllDevicesAndRenamesAndDeletesThroughTheInfoScreens() throws Exception {
        long n = System.nanoTime();
        String user = "manage" + n;
        CloudServer.addUser(user, "123456", "13700000006", "");
        CloudServer.device(user, "HEATER" + n);
        CloudServer.device(user, "HTRSG" + n);
        CloudServer.device(user, "OUTLET" + n);
        signIn(user, "123456");
        waitWhile("加载中，请稍候");
        // After the Back control, the 300 ms wait lets the drawer settle before its
        // LayoutDevManage entry is clicked.
        run("click Back", "wait 300", "click LayoutDevManage");
        // waitFor, unlike a run result, keeps polling the dump until the list screen appears.
        String out = waitFor("== com.zennevex.activity.DevManageActivity");
        assertTrue(out, out.contains("image=dev_heater \"加热棒\" \"HEATER" + n + "\""));
        assertTrue(out, out.contains("image=dev_heater \"加热棒SG\" \"HTRSG" + n + "\""));
        assertTrue(out, out.contains("image=dev_outlet \"智能插座\" \"OUTLET" + n + "\""));

        // The plain heater opens its own info screen; rename it.
        out = run("item ListView 0");
        assertTrue(out, out.contains("== com.zennevex.heater.HeaterInfoActivity"));
        run("type EtName 客厅加热棒", "click Save");
        out = waitFor("toast: \"操作成功\"");
        assertTrue(out, out.contains("== com.zennevex.activity.DevManageActivity"));
        // CloudServer keeps each device as Base64 text of a serialized DeviceProto.HeaterDev, so
        // the new name is checked by decoding and parsing that record.
        assertEquals("客厅加热棒", DeviceProto.HeaterDev.parseFrom(
                Base64.getDecoder().decode(CloudServer.devices(user).get("HEATER" + n))).getName());

        // The HeaterSg one opens the HeaterSg info screen; delete it.
        out = run("longitem ListView 1");
        assertTrue(out, out.contains("== com.zennevex.heater.HeaterSgInfoActivity"));
        // A successful delete returns to the list with a success toast and removes the uid key
        // from the user's device map.
        run("click BtnDel");
        out = waitFor("toast: \"操作成功\"");
        assertTrue(out, out.contains("== com.zennevex.activity.DevManageActivity"));
        assertFalse(CloudServer.devices(user).containsKey("HTRSG" + n));

        // The Info screens close before their reply updates the lists: the next visit shows both changes.
        run("back", "click Back", "wait 300");
        out = run("click LayoutDevManage");
        assertTrue(out, out.contains("image=dev_heater \"客厅加热棒\" \"HEATER" + n + "\""));
        assertFalse(out, out.contains("HTRSG" + n));
    }
}
