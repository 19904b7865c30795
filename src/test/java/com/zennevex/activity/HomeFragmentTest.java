/*
 * Checks the home page tiles. A tile shows its normal image when the user owns that kind of device
 * and its _dis image when not. Clicking a tile opens one of three screens: the device's own
 * screen, the add-device category screen, or the admin tip for a device the user may not use.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertTrue;

import com.zennevex.AppTest;

import org.junit.Test;

import standin.cloud.CloudServer;

public class HomeFragmentTest extends AppTest {

    @Test
    public void iconsShowWhichKindsTheUserHasAndOpenTheOnlyDevicesScreen() {
        String user = "home" + System.nanoTime();
        CloudServer.addUser(user, "123456", "13700000001", "");
        // The uid uses a second nanoTime call, so it is unique but not tied to the user name.
        CloudServer.device(user, "WATERPUMPHV" + System.nanoTime());
        signIn(user, "123456");
        String home = waitWhile("加载中，请稍候");
        // The trailing newline rejects dev_water_pump_dis, so the tile must show the owned image.
        assertTrue(home, home.contains("WaterPump ImageView image=dev_water_pump\n"));
        assertTrue(home, home.contains("Heater ImageView image=dev_heater_dis"));
        assertTrue(home, home.contains("Outlet ImageView image=dev_outlet_dis"));

        // One high-pressure pump: its own screen, not the plain pump's.
        String out = run("click WaterPump");
        assertTrue(out, out.contains("== com.zennevex.waterpump.WaterPumpHvActivity"));
        run("back");
        // No heater: the add-device category screen.
        out = run("click Heater");
        assertTrue(out, out.contains("== com.zennevex.activity.DevClassifyActivity"));
    }

    @Test
    public void anUnauthorisedSharedDeviceOpensTheAdminTipWithItsOwners() {
        long n = System.nanoTime();
        CloudServer.addUser("owner" + n, "123456", "13700000002", "Owner" + n);
        CloudServer.addUser("sharee" + n, "123456", "13700000003", "");
        // The owner registers the outlet first, so the sharee's registration of the same uid is
        // unauthorised.
        CloudServer.device("owner" + n, "OUTLET" + n);
        CloudServer.device("sharee" + n, "OUTLET" + n);
        signIn("sharee" + n, "123456");
        waitWhile("加载中，请稍候");

        String out = run("click Outlet");
        assertTrue(out, out.contains("== com.zennevex.activity.AdminTipActivity"));
        assertTrue(out, out.contains("toast: \"设备未授权，无法使用\""));
        // Each owner row shows the account and the nickname; the sharee must not be listed as an
        // owner.
        out = waitFor("owner" + n + "     Owner" + n);
        assertTrue(out, out.contains("UID： OUTLET" + n));
        assertTrue(out, !out.contains("sharee" + n));
    }
}
