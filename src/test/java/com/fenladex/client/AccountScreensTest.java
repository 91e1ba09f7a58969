/*
 * Robolectric tests for the account screens reached from the profile tab, each run after a real
 * sign-in against the test API server. They cover the real-name form, the support and about texts,
 * and the signed links behind the user-info rows.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;

public class AccountScreensTest extends AppTestBase {

    @Test
    public void realnameSubmitsShowsTheQrCodeAndThenStaysLocked() {
        signIn();
        RealnameActivity first = launch(RealnameActivity.class);
        ImageView qr = first.findViewById(R.id.image_realname_qrcode);
        type(first, R.id.et_fullname, "张三");
        type(first, R.id.et_idcard, "12345");
        first.findViewById(R.id.btn_realname_certify).performClick();
        waitForToast("请填写姓名和18位身份证号码");
        type(first, R.id.et_idcard, "11010119900101123X");
        first.findViewById(R.id.btn_realname_certify).performClick();
        // The QR bitmap arrives only after the network reply, so the test polls for it.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);

        // A new instance of the screen reloads the state from the server; nothing carries over
        // from the first one.
        RealnameActivity again = launch(RealnameActivity.class);
        waitFor(() -> text(again, R.id.btn_realname_certify).equals("已实名认证"));
        assertEquals("张三", text(again, R.id.et_fullname));
        assertEquals("11010119900101123X", text(again, R.id.et_idcard));
        assertFalse(again.findViewById(R.id.et_fullname).isEnabled());
        assertFalse(again.findViewById(R.id.btn_realname_certify).isEnabled());
    }

    @Test
    public void supportShowsTheServerContactsAndAboutTheVersion() {
        signIn();
        KefuActivity kefu = launch(KefuActivity.class);
        // The expected QQ and WeChat texts are those the test server returns.
        waitFor(() -> text(kefu, R.id.kefu_qq).equals("客服QQ：800100200"));
        assertEquals("客服微信：fenladex_kefu", text(kefu, R.id.kefu_weixin));
        assertEquals("version:1.1.9", text(launch(AboutActivity.class), R.id.about_version));
    }

    @Test
    public void memberCentreAndRenewOpenSignedLinks() throws Exception {
        signIn();
        UserinfoActivity userinfo = launch(UserinfoActivity.class);
        String[][] rows = {{"会员中心", "/member"}, {"续费", "/member/ipuserList"}};
        for (String[] row : rows) {
            tap(userinfo.getWindow().getDecorView(), row[0]);
            // getNextStartedActivity removes the intent it returns, so the next row's check sees
            // that row's intent.
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            Uri link = browser.getData();
            assertEquals(row[1], link.getQueryParameter("url"));
            assertEquals(sp.get("tid", ""), link.getQueryParameter("tokenid"));
            String signed = link.getQueryParameter("ti") + link.getQueryParameter("nonce") + sp.get("token", "");
            assertEquals(BuyTest.md5(signed), link.getQueryParameter("sign"));
        }
    }
}
