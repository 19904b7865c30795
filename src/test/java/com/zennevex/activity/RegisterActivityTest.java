/*
 * Covers registration, password reset and their refusals. Each flow follows the same steps: type
 * the user and phone, request an SMS code, read that code back from CloudServer.smsCode, then set
 * the password on the confirm screen. The confirm screen checks the length and that both entries
 * match before the cloud is asked. Names and phones come from nanoTime, so each run makes new
 * accounts.
 */
package com.zennevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zennevex.AppTest;
import com.zennevex.ifishtank.R;

import org.junit.Test;

import standin.cloud.CloudServer;

public class RegisterActivityTest extends AppTest {

    /** Asks for the SMS code on the register or forget screen and types the code the cloud sent. */
    private void verifyCode(String user, String tel) {
        // CloudServer records the code per phone number, so the code is only readable after the
        // 验证码已发送 toast.
        run("type EtUser " + user, "type EtTel " + tel, "click BtnGetVerifyCode");
        assertTrue(last, waitFor("toast:").contains("验证码已发送"));
        run("type EtVerifyCode " + CloudServer.smsCode(tel), "click BtnNext");
    }

    @Test
    public void registersANewAccountThatSignsIn() {
        // Each value takes at most eight digits from nanoTime after its prefix, so both stay short
        // and unique per run.
        String user = "reg" + System.nanoTime() % 100000000, tel = "137" + System.nanoTime() % 100000000;
        signIn(); // a remembered account must not take the new account's place on the login screen
        run("click Back", "click BtnLogout", "click TvRegister");
        verifyCode(user, tel);
        // Three letters fail the six-character minimum before the mismatch check is reached.
        run("type confirm_edit abc", "type confirm_again_edit abc", "click password_confirm_btn");
        assertTrue(last, last.contains("toast: \"密码位数不能少于六位\""));
        run("type confirm_edit abcdef", "type confirm_again_edit abcdeg", "click password_confirm_btn");
        assertTrue(last, last.contains("toast: \"两次输入的密码不一致\""));
        run("type confirm_again_edit abcdef", "click password_confirm_btn");
        String login = waitFor("toast:");
        assertTrue(login, login.contains("toast: \"注册成功\"") && login.contains("== com.zennevex.activity.LoginActivity"));
        // After registering, the login screen is prefilled with the new account and its password,
        // so clicking BtnLogin alone signs in.
        assertTrue(login, login.contains("EtUser EditText \"" + user + "\"") && login.contains("EtPwd EditText \"abcdef\""));
        run("click BtnLogin");
        waitFor("== com.zennevex.activity.MainActivity");
        assertEquals(user, ((TextView) phone.current().findViewById(R.id.TvUser)).getText().toString());
    }

    @Test
    public void resetsAForgottenPassword() {
        String user = "fgt" + System.nanoTime() % 100000000, tel = "136" + System.nanoTime() % 100000000;
        // The account exists with oldpw1, and its phone matches tel, so the reset code reaches it.
        CloudServer.addUser(user, "oldpw1", tel, user);
        phone.start(null);
        run("click TvForgetPwd");
        verifyCode(user, tel);
        run("type confirm_edit newpw1", "type confirm_again_edit newpw1", "click password_confirm_btn");
        assertTrue(last, waitFor("toast:").contains("toast: \"重置密码成功\""));
        // After the reset the old password must be refused and the new one accepted.
        run("type EtPwd oldpw1", "click BtnLogin");
        assertTrue(last, waitFor("toast:").contains("用户名或者密码不对"));
        run("type EtPwd newpw1", "click BtnLogin");
        assertTrue(last, waitFor("== com.zennevex.activity.MainActivity").contains("== com.zennevex.activity.MainActivity"));
    }

    @Test
    public void refusesATakenNameAndAWrongCode() {
        String tel = "135" + System.nanoTime() % 100000000;
        phone.start(null);
        run("click TvRegister", "type EtUser demo", "type EtTel " + tel, "click BtnGetVerifyCode");
        // demo already exists, so the code request is refused and no code is stored for the phone.
        assertTrue(last, waitFor("toast:").contains("用户名已存在"));
        assertNull(CloudServer.smsCode(tel));
        // Appending the phone number makes the name unique, so this request succeeds.
        run("type EtUser demo2" + tel, "click BtnGetVerifyCode");
        waitFor("toast:");
        // Putting six zeros before the real code makes it wrong, so the failure only shows on
        // ConfirmPasswordActivity after the password is submitted.
        run("type EtVerifyCode 000000" + CloudServer.smsCode(tel), "click BtnNext",
                "type confirm_edit abcdef", "type confirm_again_edit abcdef", "click password_confirm_btn");
        String out = waitFor("toast:");
        assertTrue(out, out.contains("toast: \"注册失败") && out.contains("ConfirmPasswordActivity"));
    }
}
