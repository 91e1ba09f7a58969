/*
 * Exercises the login screen under Robolectric against the test API server and checks what each
 * outcome leaves in the stored preferences (sp). A correct password opens MainActivity and stores
 * user id, token, tid, device number and the password in encrypted form. A wrong one shows the
 * server's message, stays on the form and stores neither token nor password. Raising the server's
 * latestVersion, then its minVersion, turns the update dialog from cancelable to forced, and a
 * saved token lets SplashActivity skip the form.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import com.fenladex.client.utils.AESUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class LoginTest extends AppTestBase {

    @Test
    public void rightPasswordOpensMainAndSavesTheSession() {
        LoginActivity login = launch(LoginActivity.class);
        Button btn = login.findViewById(R.id.btnLogin);
        // The button may not be enabled right at launch, so the test waits for it before reading
        // its label or clicking it.
        waitFor(btn::isEnabled);
        assertEquals("登录", btn.getText().toString());
        assertEquals("version:1.1.9", text(login, R.id.tv_version));
        assertEquals(32, sp.get("deviceid", "").toString().length());

        type(login, R.id.edit_userid, "demo");
        type(login, R.id.edit_passwd, "demo123");
        btn.performClick();
        waitFor(() -> started(MainActivity.class) != null);
        assertEquals("demo", sp.get("userid", ""));
        // ApiServer.login builds the token from a UUID with its four dashes removed, so 36
        // characters become 32.
        assertEquals(32, sp.get("token", "").toString().length());
        assertFalse(sp.get("tid", "").toString().isEmpty());
        assertFalse(sp.get("deviceNo", "").toString().isEmpty());
        // The password is kept AES-encrypted, not as typed, and must decrypt back to the typed
        // text with the app's key.
        assertEquals("demo123", AESUtil.decrypt("fenladex", sp.get("password", "").toString()));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() {
        LoginActivity login = launch(LoginActivity.class);
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        type(login, R.id.edit_userid, "demo");
        type(login, R.id.edit_passwd, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        waitForToast("用户名或密码错误");
        assertNull(started(MainActivity.class));
        assertFalse(login.isFinishing());
        assertEquals("", sp.get("token", ""));
        assertEquals("", sp.get("password", ""));
    }

    @Test
    public void newVersionOffersAnUpdateThatIsForcedBelowTheMinimum() {
        // With the app at 1.1.9, ApiServer.version finds it not below minVersion 1.0.0 but below
        // latestVersion 1.2.0 and answers result "1", so the dialog must be cancelable and the
        // login button usable.
        server.latestVersion = "1.2.0";
        LoginActivity login = launch(LoginActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(optional).getMessage().toString().contains("新版本 1.2.0"));
        assertTrue(shadowOf(optional).isCancelable());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("下载完成");
        assertTrue(new File(login.getCacheDir(), "fenladex.apk").length() > 0);

        // Now 1.1.9 compares below minVersion 1.2.0, so the answer becomes result "2" and the new
        // dialog must not be cancelable.
        server.minVersion = "1.2.0";
        launch(LoginActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != optional);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    @Test
    public void startingAgainSkipsTheFormOnlyWithASavedSession() {
        // A saved session is user id, encrypted password and a non-empty token; below, only the
        // token is emptied, and that alone sends splash to the login form.
        sp.put("userid", "demo");
        sp.put("password", AESUtil.encrypt("fenladex", "demo123"));
        sp.put("token", "saved-token");
        launch(SplashActivity.class);
        assertNotNull(started(MainActivity.class));

        sp.put("token", "");
        launch(SplashActivity.class);
        assertNotNull(started(LoginActivity.class));
        LoginActivity login = launch(LoginActivity.class);
        assertEquals("demo", text(login, R.id.edit_userid));
    }
}
