/*
 * Drives the IP camera screens end to end through the AppTest command runner, where run returns a
 * text dump of the screen and also keeps it in last, and waitFor blocks until some text appears.
 * Each test signs in as a freshly named user, so cameras and accounts made by one test stay apart
 * from another's. The helpers build on each other: signInAs registers a user and signs in, addByQr
 * puts a uid into the ifishtank.cameraQr property and goes through Wi-Fi setup, and
 * ownCameraInLiveView combines them to reach the live view. Probe reads the simulated camera's
 * picture state, which is then compared with what the taps should have done.
 */
package com.zennevex.ipcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ToggleButton;

import com.thecamhi.bean.MyCamera;
import com.zennevex.AppTest;
import com.zennevex.ifishtank.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;

public class CameraJobsTest extends AppTest {
    /**
     * Shared counter that keeps the phone numbers from signInAs and the names from fresh distinct
     * within a run, even when nanoTime repeats its low digits.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Reads the simulated camera's position and display switches: {pan, tilt, mirror, flip}. */
    static class Probe extends MyCamera {
        /**
         * Credentials are admin/admin and the context is null; the object is built only to call
         * the inherited getPictureState for this uid.
         */
        Probe(String uid) {
            super(null, "", uid, "admin", "admin");
        }

        int[] state() {
            return getPictureState();
        }
    }

    private String signInAs(String user) {
        // The phone number is 1370000 followed by 1000 plus the next SEQ value, so an SEQ of 3
        // gives 13700001003; the password is always 123456, which signIn reuses.
        CloudServer.addUser(user, "123456", "1370000" + (1000 + SEQ.incrementAndGet()), user);
        return signIn(user, "123456");
    }

    private static String fresh(String prefix) {
        // Keeps at most nine digits of nanoTime and appends SEQ, so a prefix CAMA- with a
        // remainder of 123456789 and an SEQ of 4 gives CAMA-1234567894.
        return prefix + System.nanoTime() % 1000000000L + SEQ.incrementAndGet();
    }

    /** The main screen once its device lists are loaded (the app keeps the last user's lists until then). */
    private String loaded() {
        // Polls at most 100 times with a 200 ms wait while the loading text is still in the dump,
        // then returns last even if that text never cleared, so a later assertion reports the
        // stuck screen.
        for (int i = 0; i < 100 && last.contains("加载中"); i++) {
            run("wait 200");
        }
        return last;
    }

    /** From the main screen: Add, the camera category and model, to the add-camera screen. */
    private void openAddCamera() {
        loaded();
        // Positions 1 and 0 pick the camera category and then the model by index, so a change in
        // the order of either list changes what is added.
        run("click Add", "item dev_name_recycler 1", "item dev_num_recycler 0");
        assertTrue(last, last.contains("== com.zennevex.ipcamera.AddCameraActivity"));
    }

    /** From the main screen: the add screen, the QR stand-in with uid, Wi-Fi setup; returns after it. */
    private String addByQr(String uid) {
        // The property must be set before BtnNext is pressed on the add screen.
        System.setProperty("ifishtank.cameraQr", uid);
        openAddCamera();
        run("click BtnNext");
        assertTrue(last, last.contains("== com.zennevex.ipcamera.WifiOneKeySettingActivity"));
        assertTrue(last, last.contains("TvSsid TextView \"HomeWiFi\""));
        // Returns the dump right after OK, before any result appears; callers wait for the success
        // text themselves.
        return run("type EtPwd wifipass1", "click BtnOk");
    }

    /** Owner with one camera added by QR code, in its live view once connected. */
    private String ownCameraInLiveView(String user, String uid) {
        signInAs(user);
        addByQr(uid);
        waitFor("添加成功");
        loaded();
        // GridView item 0 is this new user's only camera.
        run("click IpCamera", "item GridView 0");
        assertTrue(last, last.contains("== com.zennevex.ipcamera.IpCameraLiveViewActivity"));
        return run("wait 500");
    }

    private static String after(String out, String prefix) {
        int i = out.indexOf(prefix);
        // Fails with the whole dump as its message when prefix is missing; otherwise it returns
        // the text up to the next double quote, so the toast text after the prefix becomes a bare
        // file path.
        assertTrue(out, i >= 0);
        return out.substring(i + prefix.length(), out.indexOf('"', i + prefix.length()));
    }

    @Test
    public void addsACameraByQrCodeAndWifiSetupRefusingABadUid() {
        signInAs(fresh("camadd"));
        // A uid containing '@' must be refused with a toast and leave the app on the add screen,
        // which is why the retry below presses BtnNext again without reopening that screen.
        String bad = addByQr("CAM@" + fresh(""));
        assertTrue(bad, bad.contains("toast: \"UID不合法\""));
        assertTrue(bad, bad.contains("== com.zennevex.ipcamera.AddCameraActivity"));

        String uid = fresh("CAMA-");
        // The property is replaced with a valid uid before Next is pressed a second time.
        System.setProperty("ifishtank.cameraQr", uid);
        run("click BtnNext", "type EtPwd wifipass1", "click BtnOk");
        String added = waitFor("添加成功");
        assertTrue(added, added.contains("== com.zennevex.activity.MainActivity"));
        loaded();
        String list = run("click IpCamera");
        assertTrue(list, list.contains("== com.zennevex.activity.DevListActivity"));
        assertTrue(list, list.contains(uid));
    }

    @Test
    public void liveViewPansTiltsSetsPresetsMirrorsSnapsAndRecords() throws Exception {
        String uid = fresh("CAML-");
        ownCameraInLiveView(fresh("camlive"), uid);
        // Two Left taps and one Up tap should move the simulated camera to pan -2 and tilt 1, with
        // mirror and flip still off; the 200 ms wait lets the commands arrive.
        run("click Left", "click Left", "click Up", "wait 200");
        assertArrayEquals(new int[]{-2, 1, 0, 0}, new Probe(uid).state());

        // Stores the -2 pan in preset slot 2, then three Right taps move pan from -2 to 1, which
        // the next assertion checks; calling preset 2 afterwards must bring pan back to -2 before
        // Mirror sets the third value.
        run("click PreSet", "check RbPos2", "click btn_preset_set", "back", "click Right", "click Right",
                "click Right", "wait 200");
        assertEquals(1, new Probe(uid).state()[0]);
        run("click PreSet", "check RbPos2", "click btn_preset_call", "back", "click Mirror", "wait 200");
        assertArrayEquals(new int[]{-2, 1, 1, 0}, new Probe(uid).state());

        String snap = run("click SnapShot");
        // The path from the snapshot toast must name a non-empty file.
        assertTrue(new File(after(snap, "toast: \"照片已经保存:")).length() > 0);
        run("click VideoRec", "wait 300");
        // The second VideoRec tap stops the recording; the saved file is read as text and must
        // contain a frames= entry.
        String file = after(run("click VideoRec"), "toast: \"录像已经保存:");
        assertTrue(new String(Files.readAllBytes(new File(file).toPath())).contains("frames="));

        String full = run("click FullScreen");
        assertTrue(full, full.contains("image=nofullscreen") && !full.contains("Left Button"));
    }

    @Test
    public void infoSwitchesAutoRecordingRenamesDeletesAndWrongPasswordIsRefused() {
        String uid = fresh("CAMI-");
        ownCameraInLiveView(fresh("caminfo"), uid);
        String info = run("click IvSetting", "wait 500");
        // Auto recording starts off, and one tap must turn its image on once the settings-success
        // text shows.
        assertTrue(info, info.contains("IvAutoVideoRec ImageView image=fish_light_off"));
        run("click IvAutoVideoRec");
        assertTrue(waitFor("设置成功"), last.contains("image=fish_light_on"));

        // The wrong password is saved together with the new name, so the open live view still
        // shows, but reconnecting from the list later must fail with the credentials error.
        run("type EtName Tank cam", "type pwd_txt wrongpw", "click Save");
        assertTrue(waitFor("操作成功"), last.contains("== com.zennevex.ipcamera.IpCameraLiveViewActivity"));
        run("back", "back", "wait 500");
        loaded();
        String list = run("click IpCamera");
        assertTrue(list, list.contains("\"Tank cam\""));
        run("item GridView 0");
        assertTrue(waitFor("toast:"), last.contains("连接失败,用户名或者密码错误!"));

        // A long press opens the info screen again, where auto recording must still be on;
        // deleting the camera then leaves the grid with no rows.
        run("back", "longitem GridView 0", "wait 500");
        assertTrue(last, last.contains("IvAutoVideoRec ImageView image=fish_light_on"));
        String gone = run("click delete_device_btn", "wait 300");
        assertTrue(gone, gone.contains("GridView GridView rows=0"));
    }

    @Test
    public void ownerGrantsACameraSharedWithAnotherUserOnTheAdminScreen() {
        String uid = fresh("CAMS-");
        String owner = fresh("camown");
        ownCameraInLiveView(owner, uid);
        String other = fresh("camoth");
        signInAs(other);
        openAddCamera();
        // The device search must list the owner's camera; the loop finds the row whose item text
        // starts with this uid, because cameras from other tests can be listed as well.
        String search = run("click DevList");
        assertTrue(search, search.contains(uid));
        int row = 0;
        while (!((android.widget.ListView) phone.current().findViewById(R.id.LvCamera)).getItemAtPosition(row)
                .toString().startsWith(uid)) {
            row++;
        }
        // Adding the owner's camera here makes this user a sharer that is not yet granted.
        run("item LvCamera " + row);
        waitFor("添加成功");

        signInAs(owner);
        loaded();
        run("click IpCamera", "item GridView 0", "wait 300", "click IvSetting", "click Layoutadmin", "wait 500");
        assertTrue(last, last.contains("== com.zennevex.ipcamera.IpCameraAdminActivity"));
        // The expected text contains a backslash followed by n, which is how the dump writes the
        // line break inside the row; there must also be no separate grant button.
        assertTrue(last, last.contains("用户账号: " + other + "\\n授权状态：未授权"));
        assertFalse(last, last.contains("\"授权\""));
        RecyclerView rv = phone.current().findViewById(R.id.search_device_recycler);
        // Adapter position 1 is expected to be the other user's row; its toggle is clicked on the
        // view itself, with the pressed state held around performClick, instead of through a run
        // command.
        ToggleButton toggle = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.TbEnable);
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        assertTrue(waitFor(other + "\\n授权状态：已授权"), last.contains(other + "\\n授权状态：已授权"));
    }

    @Test
    public void thePasswordScreenKeepsItsCameraWhenItIsRecreated() {
        Context app = RuntimeEnvironment.getApplication();
        MyCamera camera = new MyCamera(app, "", "CAMR-00001", "admin", "admin");
        // Throws from onCreate if the first instance's onDestroy dropped the camera.
        Robolectric.buildActivity(PasswordSettingActivity.class, PasswordSettingActivity.BuildIntent(app, "CAMR-00001", camera))
                .setup().recreate();
    }

    @Test
    public void passwordChangeChecksItsInputAndOnlyTheNewPasswordConnects() {
        String uid = fresh("CAMP-");
        ownCameraInLiveView(fresh("campwd"), uid);
        // The camera is renamed first so that it can be found by name in the list later.
        run("click IvSetting", "wait 300", "type EtName Tank cam", "click Save");
        waitFor("操作成功");
        run("click IvSetting", "wait 300", "click LayoutAdvance");
        assertTrue(last, last.contains("== com.zennevex.ipcamera.PasswordSettingActivity"));
        // Three attempts fail in this order: a wrong current password, a new password containing
        // '+', and then a mismatch, because only the new field is retyped to abc123 while the
        // confirmation still holds abc+123.
        run("type edt_current_password nope", "type edt_new_password abc123", "type edt_confirm_password abc123",
                "click update_password_btn");
        assertTrue(last, last.contains("toast: \"老密码不对\""));
        run("type edt_current_password admin", "type edt_new_password abc+123", "type edt_confirm_password abc+123",
                "click update_password_btn");
        assertTrue(last, last.contains("toast: \"密码不能包含"));
        run("type edt_new_password abc123", "click update_password_btn");
        assertTrue(last, last.contains("toast: \"两次输入的新密码不一致\""));
        run("type edt_confirm_password abc123", "click update_password_btn");
        assertTrue(waitFor("密码修改成功"), last.contains("== com.zennevex.ipcamera.IpCameraInfoActivity"));

        // After the change, both the open live view and a reconnect from the list must connect
        // without a failure toast, since the app now uses abc123.
        String live = run("wait 500", "back", "wait 500");
        assertFalse(live, live.contains("连接失败"));
        assertTrue(last, run("back", "wait 300").contains("\"Tank cam\""));
        run("item GridView 0", "wait 500");
        assertTrue(last, last.contains("== com.zennevex.ipcamera.IpCameraLiveViewActivity"));
        assertFalse(last, last.contains("连接失败"));
        // Saving the old password admin as the connection password must make the next connect
        // fail, because the camera now accepts only the new one.
        run("click IvSetting", "wait 300", "type pwd_txt admin", "click Save");
        waitFor("操作成功");
        run("back", "back", "wait 500");
        loaded();
        run("click IpCamera", "item GridView 0");
        assertTrue(waitFor("toast:"), last.contains("连接失败,用户名或者密码错误!"));
    }
}
