/*
 * Launch screen that picks the first real screen from saved credentials. Userid, password and
 * token are read from the "fenladex" preferences, and a non-empty password is decrypted with
 * AESUtil. All three are stored in MyApplication before routing to MainActivity when each is
 * non-empty, or to LoginActivity otherwise. The splash then finishes so it is not left in the back
 * stack.
 */
package com.fenladex.client;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;

import com.fenladex.client.utils.AESUtil;
import com.fenladex.client.utils.SPUtil;

public class SplashActivity extends BaseActivity {
    private SPUtil mSPUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        mSPUtil = new SPUtil(SplashActivity.this, "fenladex");
        String userid = mSPUtil.get("userid", "").toString().trim();
        String password = mSPUtil.get("password", "").toString().trim();
        // Decryption runs only for a non-empty stored value; an empty one stays empty and sends
        // the user to login.
        if (password.length() > 0) {
            password = AESUtil.decrypt("fenladex", password);
        }
        String token = mSPUtil.get("token", "").toString().trim();

        MyApplication.getInstance().setUserid(userid);
        MyApplication.getInstance().setPassword(password);
        MyApplication.getInstance().setToken(token);

        // All three values must be non-empty; for example, a token with a blank userid routes to
        // LoginActivity.
        if (token.length() > 0 && userid.length() > 0 && password.length() > 0) {
            MainActivity.actionStart(this, "");
        } else {
            LoginActivity.actionStart(this, "");
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling for the key-down
        // event; other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
