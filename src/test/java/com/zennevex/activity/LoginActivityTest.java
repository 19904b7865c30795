/*
 * Checks sign-in: a good password reaches the main screen and fills the drawer's nickname, and a
 * wrong one is refused with a toast while the login screen stays open.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zennevex.AppTest;
import com.zennevex.ifishtank.R;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

    @Test
    public void signsInAndShowsTheUserInTheDrawer() {
        // signIn() with no arguments uses the default account, whose nickname is expected to be
        // Demo.
        String main = signIn();
        assertTrue(main, main.contains("== com.zennevex.activity.MainActivity"));
        // The 2 s wait gives the nickname time to load into the drawer before it is read directly
        // from the view.
        run("wait 2000");
        assertEquals("Demo", ((TextView) phone.current().findViewById(R.id.TvNickName)).getText().toString());
        // The first Back only warns; a second would leave the app.
        assertTrue(run("back").contains("toast: \"再按一次退出程序\""));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheCodesToast() {
        // Starting with a null intent opens the login screen, and storing the dump in last lets
        // waitFor search from it.
        last = phone.start(null);
        run("type EtUser demo", "type EtPwd wrong1", "click BtnLogin");
        String out = waitFor("toast:");
        assertTrue(out, out.contains("用户名或者密码不对"));
        assertTrue(out, out.contains("== com.zennevex.activity.LoginActivity"));
    }
}
