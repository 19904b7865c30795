/*
 * Covers the drawer entries of the main screen, each reached by clicking Back and then a Layout
 * entry. These include the nickname, password change with logout, nearby shops, the web pages, the
 * calculator and the update offer. Tests that change account data first create a fresh CloudServer
 * user through signInFresh so that shared accounts stay untouched. Other tests use the default
 * account.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.zennevex.AppTest;
import com.zennevex.ifishtank.R;

import org.junit.Test;

import standin.cloud.CloudServer;

public class MainActivityTest extends AppTest {

    /** A fresh user of the cloud stand-in, signed in; returns the user name. */
    private String signInFresh(String pwd) {
        // The modulo keeps the name to at most nine digits after "u", and the phone to "134" plus
        // at most eight digits.
        String user = "u" + System.nanoTime() % 1000000000;
        CloudServer.addUser(user, pwd, "134" + System.nanoTime() % 100000000, "Nick");
        signIn(user, pwd);
        return user;
    }

    /**
     * Reads the current text of a TextView on the screen in front, looked up by resource id.
     */
    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    @Test
    public void userCentreNicknameShowsInTheDrawer() {
        signInFresh("123456");
        // The 修改成功 toast appears first; only after it is the main screen waited for and its drawer
        // nickname read.
        run("click Back", "click LayoutUserCenter", "type EtNickName Fishy", "click BtnSave");
        assertTrue(last, waitFor("toast:").contains("toast: \"修改成功\""));
        waitFor("== com.zennevex.activity.MainActivity");
        assertEquals("Fishy", text(R.id.TvNickName));
    }

    @Test
    public void changesThePasswordRefusingAWrongOldOneThenLogsOut() {
        String user = signInFresh("123456");
        run("click Back", "click LayoutModifyPwd", "type EtOldPwd wrong1", "type EtNewPwd 654321",
                "type EtConfirmPwd 654321", "click BtnConfirm");
        String out = waitFor("toast:");
        // A wrong old password keeps the user on SetUserPwdActivity, so the same form is retried
        // with the right one.
        assertTrue(out, out.contains("修改失败，原密码不对") && out.contains("SetUserPwdActivity"));
        run("type EtOldPwd 123456", "click BtnConfirm");
        assertTrue(last, waitFor("toast:").contains("toast: \"密码修改成功\""));
        waitFor("== com.zennevex.activity.MainActivity");
        assertTrue(CloudServer.signedIn(user));
        run("click Back", "click BtnLogout");
        waitFor("== com.zennevex.activity.LoginActivity");
        // Logout reaches CloudServer asynchronously, so this polls up to 50 times 100 ms, about 5
        // s, before asserting the session is gone.
        for (int i = 0; i < 50 && CloudServer.signedIn(user); i++) run("wait 100");
        assertFalse(CloudServer.signedIn(user));
        run("click BtnLogin"); // the remembered password is the new one
        assertTrue(last, waitFor("== com.zennevex.activity.MainActivity").contains("MainActivity"));
    }

    @Test
    public void nearbyListsTheShopsTheCloudReturns() {
        signIn();
        run("click Back", "click LayoutNearby");
        String out = waitFor("rows=");
        // CloudServer returns four shops, and each row joins the name, a newline, then the address
        // and phone.
        assertTrue(out, out.contains("LvShop ListView rows=4"));
        assertTrue(out, out.contains("\"Reef Corner\\n1 Harbour Road  020-5550101\""));
    }

    @Test
    public void manualAboutAndAgreementPagesLoadTheirUrls() {
        signIn();
        run("click Back", "click LayoutManual");
        assertTrue(last, last.contains("url=http://manual.example/app/test/instructions/android/index.html"));
        run("back", "click Back", "click LayoutAbout");
        assertTrue(last, last.contains("TvVersion TextView \"iFishTank " + IFishTankApp.APP_VER_NAME + "\""));
        run("click TvAgreement");
        assertTrue(last, last.contains("== com.zennevex.activity.DocActivity")
                && last.contains("url=http://app.example/doc/user_agreement.htm"));
        assertTrue(run("click Back").contains("== com.zennevex.activity.AboutActivity"));
    }

    @Test
    public void calculatorLeavesOnBackButNotOnOtherKeys() {
        signIn();
        run("click Calculator");
        assertTrue(last, last.contains("url=http://h5.example/app/ifishtank/counter/index.html"));
        // A volume-up press and release must not close the calculator; only the back action does.
        phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(last, run("wait 50").contains("== com.zennevex.activity.CalculatorActivity"));
        assertTrue(last, run("back").contains("== com.zennevex.activity.MainActivity"));
    }

    @Test
    public void offersANewVersionAtMostOnceIn15Days() {
        // One above the app's version code makes CloudServer report a newer build; the finally
        // block sets it back to 0 so other tests see no offer.
        CloudServer.setLatestVersion(Integer.parseInt(IFishTankApp.APP_VER_CODE) + 1, "http://app.example/new.apk");
        try {
            signIn();
            String out = waitFor("新版本");
            assertTrue(out, out.contains("-- dialog AlertDialog") && out.contains("检测到新版本"));
            run("dialog 立即下载");
            // Choosing 立即下载 hands the APK link to something outside the app.
            assertTrue(last, last.contains("started outside the app") && last.contains("http://app.example/new.apk"));
            run("click Back", "click BtnLogout", "click BtnLogin");
            waitFor("== com.zennevex.activity.MainActivity");
            // Signing in again right away must not offer the version again within the next 1.5 s.
            assertFalse(run("wait 1500").contains("新版本"));
        } finally {
            CloudServer.setLatestVersion(0, "");
        }
    }
}
