/*
 * The tests check the two water pump control screens against the parameters that CloudServer
 * stores for each uid. Each test signs in, sets AuthorizeInfo.admin to 0 and starts the screen
 * directly, then taps controls and polls with param until the value arrives. The first test also
 * calls WaterPumpApi directly to check how an empty alarm is stored.
 */
package com.zennevex.waterpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.WaterPump.WaterPumpApi;
import com.zennevex.AppTest;
import com.zennevex.ifishtank.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

public class WaterPumpActivityTest extends AppTest {

    /** Waits until the cloud stand-in holds value for name, then checks it. */
    private void param(String uid, String name, String value) {
        // At most 50 waits of 100 ms; the failure message is the parameter name.
        for (int i = 0; i < 50 && !value.equals(CloudServer.getParams("WaterPump", uid).get(name)); i++) run("wait 100");
        assertEquals(name, value, CloudServer.getParams("WaterPump", uid).get(name));
    }

    @Test
    public void statusComesFromTheCloudAndEachSettingIsSentAndShownBack() {
        signIn();
        // Set before the screen opens, so the status must show 33W on arrival.
        CloudServer.setParam("WaterPump", "WATERPUMP0001", "RealTimePower", "33");
        AuthorizeInfo.admin = 0;
        last = phone.startIntent(WaterPumpActivity.BuildIntent(RuntimeEnvironment.getApplication(), "WATERPUMP0001"));
        waitFor("实时功率 33W");

        run("seek SeekBar 69");
        // A bar progress of 69 must be stored and shown as 70, while the bar itself stays at 69.
        param("WATERPUMP0001", "Power", "70");
        param("WATERPUMP0001", "TidalFlg", "0");
        run("wait 300");
        assertEquals(69, ((SeekBar) phone.current().findViewById(R.id.SeekBar)).getProgress());
        assertTrue(last, last.contains("TvCurLevel TextView \"70\""));

        run("click IvTidalOnOff");
        param("WATERPUMP0001", "TidalFlg", "1");
        assertTrue(run("wait 300"), last.contains("IvTidalOnOff ImageView image=dingshi_turnon"));

        // The lock value is read first so the expected toggled value fits either starting state: 0
        // becomes 1, and anything else becomes 0.
        String lock = CloudServer.getParams("WaterPump", "WATERPUMP0001").get("KeyLock");
        run("click IvKeyLock");
        param("WATERPUMP0001", "KeyLock", "0".equals(lock) ? "1" : "0");

        run("click BtnSettingFeedTime", "dialog 2");
        param("WATERPUMP0001", "FeedTime", "30");
        waitFor("喂食时间: 30 分钟");

        WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
        cmd.Alarm = new WaterPumpApi.ALARM();
        // An empty ALARM is sent with no callback, and the stored Alarm is compared with a literal
        // string.
        WaterPumpApi.getInstance().SetParam("WATERPUMP0001", cmd, null);
        param("WATERPUMP0001", "Alarm", "AA==");
    }

    @Test
    public void highPressurePumpIsOnlineAndItsPowerStopsAtOneHundred() {
        signIn();
        AuthorizeInfo.admin = 0;
        last = phone.startIntent(WaterPumpHvActivity.BuildIntent(RuntimeEnvironment.getApplication(), "WATERPUMPHV0001"));
        assertTrue(waitFor("WATERPUMPHV0001(在线)"), last.contains("WATERPUMPHV0001(在线)"));

        // A seek past the end must store a Power of 100, no higher.
        run("seek SeekBar 150");
        param("WATERPUMPHV0001", "Power", "100");

        String lock = CloudServer.getParams("WaterPump", "WATERPUMPHV0001").get("KeyLock");
        run("click IvKeyLock");
        param("WATERPUMPHV0001", "KeyLock", "0".equals(lock) ? "1" : "0");
        // Dialog option 4 must store a FeedTime of 60.
        run("click IvSettingFeedTime", "dialog 4");
        param("WATERPUMPHV0001", "FeedTime", "60");
        waitFor("喂食时间: 60 分钟");
    }
}
