/*
 * Walks registration end to end against the test server: captcha dialog, SMS code, signup form,
 * then a login with the new account; a second test checks the forgot-password link. The client
 * reports empty fields with its own messages before anything is sent. Codes are read from the
 * server, the way a user reads the picture and the phone.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenladex.client.utils.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignupTest extends AppTestBase {

    @Test
    public void captchaSmsCodeAndRegisterCreateAnAccountThatCanLogIn() {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.link_register).performClick();
        assertNotNull(started(SignupActivity.class));
        SignupActivity signup = launch(SignupActivity.class);
        Button sendSms = signup.findViewById(R.id.btn_sendSMS);
        sendSms.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String device = MyApplication.getInstance().getDeviceid();
        // The captcha is generated when the image for this device id is fetched, so the test waits
        // until the server has one to read.
        waitFor(() -> server.captchaFor(device) != null);

        Button submit = dialog.findViewById(R.id.btn_submit_captcha);
        // An empty mobile is reported before an empty captcha, so the fields are filled one at a
        // time to reach each message.
        submit.performClick();
        waitForToast("请输入手机号码");
        type(signup, R.id.edit_mobile, "13900000001");
        submit.performClick();
        waitForToast("请输入验证码");
        ((EditText) dialog.findViewById(R.id.edit_captcha)).setText("0000".equals(server.captchaFor(device)) ? "1111" : "0000");
        // The typed value differs from the real code (1111 if the real one is 0000, else 0000), so
        // the server answers with its wrong-captcha error.
        submit.performClick();
        waitForToast("图形验证码错误");
        ((EditText) dialog.findViewById(R.id.edit_captcha)).setText(server.captchaFor(device));
        submit.performClick();
        // Once the server accepts, the dialog closes and the send button is disabled while its
        // label counts down.
        waitFor(() -> sendSms.getText().toString().startsWith("重新获取("));
        assertFalse(dialog.isShowing());
        assertFalse(sendSms.isEnabled());

        type(signup, R.id.edit_vcode, server.smsFor("13900000001"));
        type(signup, R.id.edit_signup_userid, "newuser");
        signup.findViewById(R.id.btn_signup).performClick();
        waitForToast("密码不能为空");
        type(signup, R.id.edit_signup_passwd, "pw123456");
        signup.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("注册成功，用户ID:newuser", message.getText().toString());

        LoginActivity again = launch(LoginActivity.class);
        waitFor(() -> again.findViewById(R.id.btnLogin).isEnabled());
        type(again, R.id.edit_userid, "newuser");
        type(again, R.id.edit_passwd, "pw123456");
        again.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> started(MainActivity.class) != null);
    }

    @Test
    public void forgotPasswordOpensItsPage() {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.link_forgot_password).performClick();
        Intent browser = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/main/forgotPassword"));
    }
}
