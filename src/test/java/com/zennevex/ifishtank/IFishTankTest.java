package com.zennevex.ifishtank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennevex.AppTest;

import org.junit.Test;

import standin.cloud.CloudServer;

public class IFishTankTest extends AppTest {

    /** Signs in and opens the aquarium from the home page. */
    private String openTank() {
        signIn();
        run("wait 2000", "click IFishTank");
        return waitFor("== com.zennevex.ifishtank.");
    }

    @Test
    public void pushNumberOfferedAfterLoginReachesTheDevice() {
        String out = openTank();
        out = waitFor("NeedPushToPhoneActivity");
        assertTrue(out, out.contains("NeedPushToPhoneActivity"));
        run("click to_set_push_phone_btn", "wait 1000");
        assertEquals("[\"demo\"]", CloudServer.getParams("Aquarium", "X10001").get("Tel"));
    }
}
