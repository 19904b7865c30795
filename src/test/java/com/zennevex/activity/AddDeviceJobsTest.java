/*
 * Each test signs in as a new cloud user, starts from the home screen and adds devices the ways a
 * person would: AP mode, SmartLink, LAN search and QR code. Success is judged from what the
 * console prints, such as toasts, dialogs, pages and home-screen rows. Some tests also check the
 * cloud's records, the simulated devices or UserInfo. Several tests also add the same device twice
 * and expect the already-added answer.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.daltenix.Account.UserInfo;
import com.daltenix.SharedPreferencesUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zennevex.AppTest;
import com.zennevex.StandIns;
import com.zennevex.ifishtank.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.cloud.CloudServer;

/** The ways to add a device, each from the home screen of a fresh user, as the app joins the screens. */
public class AddDeviceJobsTest extends AppTest {

    private String signInFresh() {
        // A name made from the clock gives each test its own account with no devices, so one
        // test's adds do not show up in another's.
        String user = "add" + System.nanoTime() % 100000000;
        CloudServer.addUser(user, "123456", "13900000000", user);
        signIn(user, "123456");
        // This pause gives the home screen time to settle after sign-in before the first click.
        run("wait 1000");
        return user;
    }

    /** Category row, then model row, on the add-device screens. */
    private String choose(int kind, int model) {
        run("click Add", "item dev_name_recycler " + kind, "item dev_num_recycler " + model);
        return run("wait 200");
    }

    /** The row of the LAN list that shows uid. */
    private void tapRow(String uid) {
        String out = waitFor("\"" + uid + "\"");
        // The printed row index is the last bracketed number before the first quoted uid. For
        // example, output reading [2] "Light" "X10001" gives item 2.
        String row = out.substring(0, out.indexOf("\"" + uid + "\""));
        run("item search_device_recycler " + row.substring(row.lastIndexOf('[') + 1, row.lastIndexOf(']')));
    }

    /**
     * Category 5, model 0 opens the setup page for the oxygenpumphz SmartLink. Pressing the AP
     * button there only shows a toast saying the device has no AP mode.
     */
    @Test
    public void choosesTheModelsSetupPageAndRefusesApModeForTheHzPump() {
        signInFresh();
        String page = choose(5, 0);
        assertTrue(page, page.contains("== com.zennevex.activity.AddDeviceActivity"));
        assertTrue(page, page.contains("url=http://h5.example/app/ifishtank/oxygenpumphz/wificonfig/smartlink/android/index.html"));
        String out = run("click BtnApLink");
        assertTrue(out, out.contains("toast: \"该设备无AP模式配网！\""));
    }

    @Test
    public void apModeSendsTheRouterToTheDeviceWhichComesOnlineAndIsAddedOnce() {
        signInFresh();
        choose(0, 0);
        run("click BtnApLink", "click BtnNext");
        String out = waitFor("搜索到多个符合的设备");
        // The hotspot list offers the device's own network IFT-X1-0002 and does not offer
        // HomeWiFi-5G.
        assertTrue(out, out.contains("\"IFT-X1-0002\"") && !out.contains("HomeWiFi-5G"));
        run("dialog IFT-X1-0002", "type EtPwd wifi1234", "click BtnNext");
        out = waitFor("设备配置及添加成功");
        assertTrue(out, out.contains("设备配置及添加成功"));
        // After a successful setup, the simulated devices include X10002, the device that received
        // the router settings.
        assertTrue(StandIns.devices.Devs.stream().anyMatch(d -> d.Uid.equals("X10002")));
        run("dialog 确定");
        assertTrue(waitFor("IFishTank ImageView image=dev_ifishtank\n"), last.contains("image=dev_ifishtank\n"));

        // The same AP flow is run a second time for the same device, and it must end in the
        // already-added message.
        choose(0, 0);
        run("click BtnApLink", "click BtnNext");
        waitFor("搜索到多个符合的设备");
        run("dialog IFT-X1-0002", "type EtPwd wifi1234", "click BtnNext");
        out = waitFor("您已经添加过这个设备了");
        assertTrue(out, out.contains("配置成功!您已经添加过这个设备了!"));
    }

    @Test
    public void apModeAddsALightThatComesOnline() {
        signInFresh();
        // BuildIntent starts the AP setup screen directly for kind 6, without going through the
        // category and model lists.
        phone.startIntent(ApLinkActivity.BuildIntent(RuntimeEnvironment.getApplication(), 6));
        run("click BtnNext");
        waitFor("搜索到多个符合的设备");
        run("dialog IFT-LIGHT-0002", "type EtPwd wifi1234", "click BtnNext");
        String out = waitFor("设备添加成功");
        assertTrue(out, out.contains("设备添加成功"));
        // The added light is stored in UserInfo under this name.
        assertEquals("鳞影灯", UserInfo.getInstance().GetLightDev("LIGHT0002").getName());
    }

    /**
     * Category 2, model 1 is a heater. An empty SSID is refused with a toast before the real setup
     * runs, and then the LAN search reports HTRSG.
     */
    @Test
    public void smartLinkChecksTheSsidThenAddsTheHeaterSgItFindsOnTheLan() {
        signInFresh();
        choose(2, 1);
        run("click BtnNext", "type EtSsid");
        String out = run("click BtnNext");
        assertTrue(out, out.contains("toast: \"请输入WIFI名称\""));
        run("type EtSsid HomeWiFi", "type EtPwd wifi1234", "click BtnNext");
        out = waitFor("设备添加成功");
        assertTrue(out, out.contains("设备添加成功") && out.contains("找到设备:HTRSG"));
        run("dialog 确定");
        assertTrue(waitFor("Heater ImageView image=dev_heater\n"), last.contains("image=dev_heater\n"));
    }

    @Test
    public void smartLinkAddsTheHighPressurePumpAsOne() {
        // A user with the other pumps already: the SmartLink's LAN search can only find WATERPUMPHV0002.
        String user = "hv" + System.nanoTime() % 100000000;
        CloudServer.addUser(user, "123456", "13900000000", user);
        // With the three other pumps already bound to this user, the only new pump the search can
        // find is WATERPUMPHV0002, and it must be added and listed as one entry.
        for (String uid : new String[]{"WATERPUMP0001", "WATERPUMPHV0001", "WATERPUMP0002"}) CloudServer.device(user, uid);
        signIn(user, "123456");
        run("wait 1000");
        choose(3, 0);
        run("click BtnNext", "type EtSsid HomeWiFi", "type EtPwd wifi1234", "click BtnNext");
        waitFor("设备添加成功");
        run("dialog 确定", "click WaterPump");
        assertTrue(last, waitFor("WATERPUMPHV0002").contains("\"高压水泵\" \"WATERPUMPHV0002\""));
    }

    @Test
    public void lanSearchAddsTheTappedWaterPumpUnderItsOwnProduct() {
        String user = signInFresh();
        choose(3, 0);
        run("click DevList");
        // The high-pressure pump answers the same search after the plain one.
        waitFor("\"WATERPUMPHV0001\"");
        tapRow("WATERPUMP0001");
        String out = waitFor("toast:");
        assertTrue(out, out.contains("toast: \"添加成功\""));
        assertTrue(CloudServer.devices(user).containsKey("WATERPUMP0001"));
        assertTrue(waitFor("WaterPump ImageView image=dev_water_pump\n"), last.contains("image=dev_water_pump\n"));
        // The pump is stored with sub-type 1, the product of the row that was tapped.
        assertEquals(1, UserInfo.getInstance().GetWaterPumpDev("WATERPUMP0001").getSubType());
    }

    private static void writeQr(String text, File file) throws Exception {
        // ZXing gives a 200 by 200 module matrix. Set modules become black pixels and the rest
        // white, and ImageIO saves the image as a PNG for the scanner to read.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        javax.imageio.ImageIO.write(img, "png", file);
    }

    @Test
    public void qrCodeAddsAnOnlineDeviceOnceAndSendsAnOfflineOneToItsSetup() throws Exception {
        signInFresh();
        // The scan screen reads its code from the image file named by this property. The first
        // scan of OUTLET0001 adds it; the second scan gets the already-added toast.
        System.setProperty("ifishtank.qrImage", "target/qr/OUTLET0001.png");
        run("click Add", "click scan_qrcode_add_dev");
        String out = waitFor("toast:");
        assertTrue(out, out.contains("toast: \"添加成功\""));
        run("click Add", "click scan_qrcode_add_dev");
        out = waitFor("toast:");
        assertTrue(out, out.contains("toast: \"您已经添加过这个设备了\""));

        // A code the cloud does not know: the rescan button; the screen's generator makes the next code to read.
        File unknown = new File("target/qr-unknown.png");
        writeQr("NOT-A-DEVICE", unknown);
        System.setProperty("ifishtank.qrImage", unknown.getPath());
        run("click Add", "click scan_qrcode_add_dev");
        out = waitFor("toast:");
        // An unknown code ends in a failure toast and leaves the test button showing for a rescan.
        assertTrue(out, out.contains("toast: \"添加失败\"") && out.contains("test Button"));
        CloudServer.registerQr("IFT:WAVEPUMP9999", 1, "WavePump", "WAVEPUMP9999");
        // The text is registered with the cloud first, then typed in and turned into a code image
        // in logo_icon, which is saved as the next file to scan.
        run("type edit_edit IFT:WAVEPUMP9999", "click btn_clogo_null");
        Bitmap code = ((BitmapDrawable) ((ImageView) phone.current().findViewById(R.id.logo_icon)).getDrawable()).getBitmap();
        File made = new File("target/qr-made.png");
        try (FileOutputStream os = new FileOutputStream(made)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.setProperty("ifishtank.qrImage", made.getPath());
        run("click test");
        out = waitFor("toast:");
        // The cloud knows WAVEPUMP9999 but it is offline, so the app says so and then opens the
        // wavepump SmartLink setup page.
        assertTrue(out, out.contains("toast: \"设备不在线，请配置!\""));
        out = run("wait 200");
        assertTrue(out, out.contains("url=http://h5.example/app/ifishtank/wavepump/wificonfig/smartlink/android/index.html"));
    }

    /** The product table as an older cloud answer without productId's setup page. */
    private static void dropProduct(String productId) throws Exception {
        JSONObject all = new JSONObject(SharedPreferencesUtil.getString(RuntimeEnvironment.getApplication(), "All_dev_info"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.getJSONArray("Data").length(); i++) {
            JSONObject p = all.getJSONArray("Data").getJSONObject(i);
            // Entries whose ProductId matches are skipped and every other entry is kept in order,
            // so a missing id changes nothing.
            if (!p.getString("ProductId").equals(productId)) kept.put(p);
        }
        SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), "All_dev_info", all.put("Data", kept).toString());
    }

    /**
     * With the Aquarium and OxygenPumpHz entries removed from the cached product table, the same
     * category choices open AddIFishTankActivity and AddOxygenPumpHzActivity instead. A LAN add
     * from each of them succeeds.
     */
    @Test
    public void withoutTheirSetupPageTheAquariumAndHzPumpHaveTheirOwnAddScreens() throws Exception {
        signInFresh();
        dropProduct("Aquarium");
        dropProduct("OxygenPumpHz");
        String out = choose(0, 0);
        assertTrue(out, out.contains("== com.zennevex.ifishtank.AddIFishTankActivity"));
        run("click DevList");
        tapRow("X10001");
        out = waitFor("toast:");
        assertTrue(out, out.contains("toast: \"添加成功\""));
        out = choose(5, 0);
        assertTrue(out, out.contains("== com.zennevex.oxygenpump.AddOxygenPumpHzActivity"));
        run("click DevList");
        tapRow("OXYGENPUMPHZ0001");
        out = waitFor("toast:");
        assertTrue(out, out.contains("toast: \"添加成功\""));
    }
}
