/*
 * Checks the per-kind admin screens, which list other users holding the same uid with their
 * authorisation state. The first test has an owner grant a shared HeaterSg to a second user. That
 * user then signs in and can open the heater, but the admin entry is refused. The second test
 * checks that each kind's settings entry opens that kind's own admin activity. In both tests the
 * owner registers each uid first, so the second registration is the unauthorised one.
 */
package com.zennevex.heater;

import static org.junit.Assert.assertTrue;

import com.zennevex.AppTest;

import org.junit.Test;

import standin.cloud.CloudServer;

public class HeaterAdminActivityTest extends AppTest {

    @Test
    public void ownerGrantsASharedHeaterAndTheShareeThenUsesItWithoutAdminRights() {
        long n = System.nanoTime();
        CloudServer.addUser("own" + n, "123456", "13700000007", "");
        CloudServer.addUser("use" + n, "123456", "13700000008", "");
        CloudServer.device("own" + n, "HTRSG" + n);
        CloudServer.device("use" + n, "HTRSG" + n);
        signIn("own" + n, "123456");
        waitWhile("加载中，请稍候");
        run("click Heater", "click IvSetting");
        String out = run("click Layoutadmin");
        assertTrue(out, out.contains("== com.zennevex.heater.HeaterAdminActivity"));
        // The screen dump writes a newline inside a text as a backslash and n, which is why the
        // pattern contains \\n.
        out = waitFor("用户账号: use" + n + "\\n授权状态：未授权");
        // The button of row 1 grants the sharee; the row text then changes from 未授权 to 已授权.
        run("click item_btn 1");
        out = waitFor("用户账号: use" + n + "\\n授权状态：已授权");
        assertTrue(out, out.contains("用户账号: use" + n + "\\n授权状态：已授权"));

        // Three backs leave the admin, info and heater screens, and Back then opens the drawer for
        // logout.
        run("back", "back", "back", "click Back", "wait 300", "click BtnLogout");
        signIn("use" + n, "123456");
        waitWhile("加载中，请稍候");
        out = run("click Heater");
        // Once granted, the sharee reaches the HeaterSg control screen rather than the admin tip.
        assertTrue(out, out.contains("== com.zennevex.heater.HeaterSgActivity"));
        run("click IvSetting");
        out = run("click Layoutadmin");
        assertTrue(out, out.contains("== com.zennevex.heater.HeaterSgInfoActivity"));
        // A non-owner stays on the info screen with a toast instead of opening the admin list.
        assertTrue(out, out.contains("toast: \"您不是管理员！\""));
    }

    @Test
    public void eachKindsAdminScreenListsTheUsersOfItsOwnProduct() {
        long n = System.nanoTime();
        CloudServer.addUser("kinds" + n, "123456", "13700000009", "");
        CloudServer.addUser("asks" + n, "123456", "13700000010", "");
        // Columns: the home tile to click, the uid prefix to register, and the admin activity's
        // name prefix.
        String[][] kinds = {{"OxygenPump", "OXYGENPUMPHZ", "Oxygen"}, {"WavePump", "WAVEPUMP", "Wave"},
                {"Outlet", "OUTLET", "Outlet"}, {"WaterPump", "WATERPUMP", "Water"}, {"Light", "LIGHT", "Light"}};
        for (String[] k : kinds) {
            CloudServer.device("kinds" + n, k[1] + n);
            CloudServer.device("asks" + n, k[1] + n);
        }
        signIn("kinds" + n, "123456");
        waitWhile("加载中，请稍候");
        for (String[] k : kinds) {
            run("click " + k[0], "click IvSetting");
            String out = run("click Layoutadmin");
            assertTrue(out, out.contains("Admin"));
            out = waitFor("用户账号: asks" + n);
            // Prefixing the tile name to the message shows which kind failed.
            assertTrue(k[0] + out, out.contains(k[2] + "AdminActivity") && out.contains("用户账号: asks" + n + "\\n授权状态：未授权"));
            // Three backs return from the admin, info and control screens to the home page for the
            // next kind.
            run("back", "back", "back");
        }
    }
}
