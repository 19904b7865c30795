/*
 * Checks the device list that opens from the home page's water-pump tile when the user has more
 * than one pump. CloudServer is seeded with two users and four pumps, and one pump id is
 * registered to another user first. The test then reads the grid and opens each row by plain and
 * long press. Each run() returns the screen dump that the assertions search.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertTrue;

import com.zennevex.AppTest;

import org.junit.Test;

import standin.cloud.CloudServer;

public class DevListActivityTest extends AppTest {

    @Test
    public void gridShowsOneKindWithMarksAndOpensControlAndInfoScreens() {
        // nanoTime makes the user names and device ids unique, so repeated runs never collide on
        // the shared CloudServer.
        long n = System.nanoTime();
        String user = "list" + n;
        CloudServer.addUser(user, "123456", "13700000004", "");
        CloudServer.addUser("other" + n, "123456", "13700000005", "");
        CloudServer.device(user, "WATERPUMP" + n);
        CloudServer.device(user, "WATERPUMPHV" + n);
        // The other user registers WATERPUMP(n+1) before this user does, so this user's copy
        // becomes the unauthorised row [2].
        CloudServer.device("other" + n, "WATERPUMP" + (n + 1));
        CloudServer.device(user, "WATERPUMP" + (n + 1));
        signIn(user, "123456");
        waitWhile("加载中，请稍候");

        // With three pumps the tile opens the list instead of a control screen, unlike the single
        // pump in HomeFragmentTest.
        String out = run("click WaterPump");
        assertTrue(out, out.contains("== com.zennevex.activity.DevListActivity"));
        // The trailing newline makes sure row 0 carries no extra mark after its uid.
        assertTrue(out, out.contains("[0] image=dev_water_pump \"潜水泵\" \"WATERPUMP" + n + "\"\n"));
        assertTrue(out, out.contains("[1] image=dev_water_pump \"高压水泵\" \"WATERPUMPHV" + n + "\"\n"));
        assertTrue(out, out.contains("[2] image=dev_water_pump \"潜水泵\" \"WATERPUMP" + (n + 1) + "\" \"设备未授权\""));

        // The device is offline: its screen marks the uid after Device/Get.
        run("item GridView 0");
        out = waitFor("(离线)");
        assertTrue(out, out.contains("== com.zennevex.waterpump.WaterPumpActivity"));
        assertTrue(out, out.contains("TvUid TextView \"WATERPUMP" + n + "(离线)\""));
        run("back");
        out = run("item GridView 1");
        assertTrue(out, out.contains("== com.zennevex.waterpump.WaterPumpHvActivity"));
        run("back");
        out = run("item GridView 2");
        assertTrue(out, out.contains("== com.zennevex.activity.AdminTipActivity"));
        run("back");
        // A long press opens the device's info screen rather than its control screen.
        out = run("longitem GridView 1");
        assertTrue(out, out.contains("== com.zennevex.waterpump.WaterPumpInfoActivity"));
        assertTrue(out, out.contains("EtName EditText \"高压水泵\""));
    }
}
