/*
 * Builds a signed login link to the shop that, after the token login, lands on the product-add
 * page for the intent's "prdid" and "gameid", then loads it in a WebView. The shop receives the
 * stored token id, a timestamp, a nonce and a signature made from these and the session token.
 */
package com.fenladex.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.MD5Util;
import com.fenladex.client.utils.SPUtil;

/**
 * Opens the shop's signed token-login link for the chosen product and game; paying happens in
 * the shop.
 */
public class BuyActivity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        TextView title = findViewById(R.id.toolbar_title).findViewById(R.id.title_name);
        title.setText("购买");

        String prdid = getIntent().getStringExtra("prdid");
        String gameid = getIntent().getStringExtra("gameid");
        // Seconds, not milliseconds, since the epoch; this is the "ti" value the signature covers.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The token id saved in the "fenladex" preferences, or "" when none is saved.
        String tokenid = new SPUtil(this, "fenladex").get("tid", "").toString();
        String nonce = Common.getUUID();
        // The signature is the MD5 of timestamp, nonce and token joined with no separators. The
        // tests rebuild the same string from the link's "ti" and "nonce" and check it against
        // "sign".
        String sign = MD5Util.digest(timestamp + nonce + MyApplication.getInstance().getToken());
        // The inner path carries its own "?" and "&", so it is encoded to travel as the single
        // "url" parameter. The test expects the URLEncoder form of
        // "/member/ipuserAdd?prdid=12&gameid=2" at the end of the link.
        String strURL = Common.urlEncodeURL("/member/ipuserAdd?prdid=" + prdid + "&gameid=" + gameid);
        strURL = String.format("%s?tokenid=%s&ti=%s&nonce=%s&sign=%s&url=%s", "https://user.shop.example/main/tokenLogin",
                tokenid, timestamp, nonce, sign, strURL);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(strURL);
    }
}
