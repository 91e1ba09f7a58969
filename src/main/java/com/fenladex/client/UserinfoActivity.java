/*
 * Shows the user-center screen with the current user ID, and reacts to four button clicks. The two
 * web handlers build a signed token-login URL from a saved tid, a timestamp in seconds, a random
 * nonce and an MD5 over those plus the app token, then open it with ACTION_VIEW. Logout and
 * close-app start MainActivity with a boolean extra and finish this screen. mSPUtil is only set in
 * onCreate, so the click handlers depend on it having run.
 */
package com.fenladex.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.MD5Util;
import com.fenladex.client.utils.SPUtil;

/**
 * @Title: UserinfoActivity
 * @Desc: 个人中心页
 */

public class UserinfoActivity extends BaseActivity {

    private String TAG = this.getClass().getName();

    /**
     * Preferences store that the web click handlers read "tid" from.
     */
    private SPUtil mSPUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo);

        TextView title_text = findViewById(R.id.toolbar_title).findViewById(R.id.title_name);
        title_text.setText("个人中心");

        mSPUtil = new SPUtil(this, "fenladex");

        ((TextView) findViewById(R.id.userinfo_userid)).setText(
                String.format("用户ID:%s", MyApplication.getInstance().getUserid())
        );

    }

    public void clickKefu(View v) {
        // Whole seconds since the epoch as text, e.g. 123456789 ms becomes "123456".
        String ti = String.valueOf(System.currentTimeMillis() / 1000L);
        // Falls back to an empty string when no tid is stored, leaving tokenid empty in the URL.
        String tid = mSPUtil.get("tid", "").toString();
        String nonce = Common.getUUID();
        // The token is sent only inside this digest, over ti, nonce and token joined with no
        // separator in that order.
        String sign = MD5Util.digest(ti + nonce + MyApplication.getInstance().getToken());
        // Encoded so the target path travels as a single query value.
        String goUrl = Common.urlEncodeURL("/member");
        String url = String.format("%s?tokenid=%s&ti=%s&nonce=%s&sign=%s&url=%s", "https://user.vendor.example/main/tokenLogin", tid, ti, nonce, sign, goUrl);
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Same signed login as clickKefu, differing only in the target path.
     */
    public void clickRenew(View v) {
        String ti = String.valueOf(System.currentTimeMillis() / 1000L);
        String tid = mSPUtil.get("tid", "").toString();
        String nonce = Common.getUUID();
        String sign = MD5Util.digest(ti + nonce + MyApplication.getInstance().getToken());
        String goUrl = Common.urlEncodeURL("/member/ipuserList");
        String url = String.format("%s?tokenid=%s&ti=%s&nonce=%s&sign=%s&url=%s", "https://user.vendor.example/main/tokenLogin", tid, ti, nonce, sign, goUrl);
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Passes the logout request to MainActivity as a boolean extra; finish drops this screen from
     * the back stack.
     */
    public void clickLogout(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("method_logout", true);
        startActivity(intent);
        finish();
    }

    public void clickCloseApp(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("method_close_app", true);
        startActivity(intent);
        finish();
    }

}
