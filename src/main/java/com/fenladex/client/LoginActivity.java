/*
 * Runs the login screen: on start it restores the saved user id and password, gets or creates a
 * persistent device id, and posts a version check that can open an optional or forced update
 * download. The login button stays disabled while a request is pending. Login posts the typed
 * credentials to the server. On success it stores the returned token and ids both app-wide and in
 * the "fenladex" preferences, then opens the main screen and closes this one. Every request is
 * tagged with the activity class name so that they can all be cancelled when the activity is
 * destroyed.
 */
package com.fenladex.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.azhon.appupdate.manager.DownloadManager;
import com.fenladex.client.bean.LoginBean;
import com.fenladex.client.bean.VersionBean;
import com.fenladex.client.utils.AESUtil;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.SPUtil;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {

    /**
     * Used as the Volley request tag for both requests, so the cancelAll call in onDestroy drops
     * any reply still pending for this screen.
     */
    private String TAG = getClass().getName();

    private Button mBtnLogin;
    private EditText mEditUserid, mEditPassword;
    private RequestQueue mVolleyQueue;

    private SPUtil mSPUtil;

    /**
     * Comes from the aff_id string resource. It is also sent with the version check, so the server
     * can answer differently for each agent build.
     */
    private String agentid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        TextView tv_version = findViewById(R.id.tv_version);
        mEditUserid = findViewById(R.id.edit_userid);
        mEditPassword = findViewById(R.id.edit_passwd);
        mBtnLogin = findViewById(R.id.btnLogin);

        mSPUtil = new SPUtil(LoginActivity.this, "fenladex");

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();

        mEditUserid.setText(MyApplication.getInstance().getUserid());
        mEditPassword.setText(MyApplication.getInstance().getPassword());

        // An agentid of "0" hides both the register and forgot-password links. A value longer than
        // one character hides only the forgot link, so "12" hides forgot only. Any other single
        // character, such as "5", or an empty value hides neither link.
        agentid = getResources().getString(R.string.aff_id);
        if(agentid.equals("0")) {
            TextView tv_register = findViewById(R.id.link_register);
            tv_register.setVisibility(View.INVISIBLE);
            TextView tv_forget = findViewById(R.id.link_forgot_password);
            tv_forget.setVisibility(View.INVISIBLE);
        }
        if(agentid.length()>1) {
            TextView tv_forget = findViewById(R.id.link_forgot_password);
            tv_forget.setVisibility(View.INVISIBLE);
        }

        // A stored id is reused only if it is longer than one character. Otherwise a new UUID is
        // made and saved, so the same device id is sent on every later launch.
        String deviceid = mSPUtil.get("deviceid","").toString().trim();
        if(deviceid.length()>1) {
            MyApplication.getInstance().setDeviceid(deviceid);
        } else {
            String guid = Common.getUUID();
            MyApplication.getInstance().setDeviceid(guid);
            mSPUtil.put("deviceid", guid);
        }

        tv_version.setText(String.format("%s:%s", getString(R.string.version), Common.APP_VERSION));

        // Runs last because it disables mBtnLogin, which must already have been found above.
        versionCheck();
    }

    @Override
    protected void onDestroy() {
        mVolleyQueue.cancelAll(TAG);
        super.onDestroy();
    }

    /**
     * Starts this screen from another context, passing param1 as an intent extra.
     */
    public static void actionStart(Context context, String param1) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("param1", param1);
        context.startActivity(intent);
    }

    /**
     * Takes a View so that it fits the android:onClick handler signature.
     */
    public void signUp(View view) {
        Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the password-recovery page in an external browser through an ACTION_VIEW intent.
     */
    public void forgotPassword(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.vendor.example/main/forgotPassword"));
        startActivity(intent);
    }

    //版本检测
    private void versionCheck() {
        // The button text and disabled state keep the user from logging in until the version reply
        // or error arrives.
        mBtnLogin.setText("检测新版本中...");
        setLoginButtonEnable(false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/version",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //无论返回何种结果，只要请求过去，把按钮返回可用状态
                        mBtnLogin.setText("登录");
                        setLoginButtonEnable(true);

                        if (Common.isJson(response)) {
                            Gson gson = new Gson();
                            VersionBean resp = gson.fromJson(response, VersionBean.class);
                            // Only errcode "0" is handled. For any other code the check ends
                            // silently, with the button already re-enabled.
                            switch (resp.getErrcode()) {
                                case "0":
                                    String result = resp.getData().getResult();
                                    String content = resp.getData().getContent();
                                    String last = resp.getData().getLastVersion();
                                    String apkSize = resp.getData().getApkSize();
                                    String downUrl = resp.getData().getUrl();
                                    // A result of "1" offers an optional update and "2" a forced
                                    // one. Any other result means no update dialog is shown.
                                    if (result.equals("1")) {
                                        showUpdateDialog(false, content, last, apkSize, downUrl);
                                    }
                                    if (result.equals("2")) {
                                        showUpdateDialog(true, content, last, apkSize, downUrl);
                                    }
                                    break;
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            // A network failure is ignored here, so login can still go ahead when the version
            // check cannot reach the server.
            @Override
            public void onErrorResponse(VolleyError error) {
                //无论返回何种结果，只要请求过去，把按钮返回可用状态
                mBtnLogin.setText("登录");
                setLoginButtonEnable(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("version", Common.APP_VERSION);
                params.put("flag", getResources().getString(R.string.app_flag));
                params.put("agentid", agentid);
                return params;
            }
        };

        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    public void userLogin(View view) {
        // Disabled until the callbacks below re-enable it, so repeated taps can't queue duplicate
        // logins.
        setLoginButtonEnable(false);

        //获取用户名跟密码
        final String strUserid = mEditUserid.getText().toString();
        final String strPassword = mEditPassword.getText().toString();
        // The typed id is saved before the request goes out, so it survives a failed login. On
        // success it is overwritten with the id the server returns.
        mSPUtil.put("userid", strUserid);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/clientLogin",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (Common.isJson(response)) {
                            Gson gson = new Gson();
                            LoginBean loginBean = gson.fromJson(response, LoginBean.class);
                            switch (loginBean.getErrcode()) {
                                case "0":
                                    // The plain password is kept in MyApplication for this
                                    // session, while the stored copy is passed through
                                    // AESUtil.encrypt first.
                                    MyApplication.getInstance().setUserid(strUserid);
                                    MyApplication.getInstance().setPassword(strPassword);
                                    MyApplication.getInstance().setToken(loginBean.getData().getToken());

                                    //在本地保持所需要的信息
                                    mSPUtil.put("userid", loginBean.getData().getUserid());
                                    mSPUtil.put("password", AESUtil.encrypt("fenladex", strPassword));
                                    mSPUtil.put("token", loginBean.getData().getToken());
                                    mSPUtil.put("tid", loginBean.getData().getTid());
                                    mSPUtil.put("deviceNo", loginBean.getData().getDeviceNo());

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.actionStart(LoginActivity.this, "");
                                            //关闭已经存在的用户登录页面
                                            finish();
                                        }
                                    });
                                    break;
                                default:
                                    // A non-zero errcode shows the server's own message instead of
                                    // a fixed text.
                                    Toast.makeText(LoginActivity.this, loginBean.getMsg(), Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                        }

                        //无论返回何种结果，只要请求过去，把按钮返回可用状态
                        setLoginButtonEnable(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyErrorHelper turns the Volley error into a short toast for the user.
                VolleyErrorHelper.showToastShort(LoginActivity.this, error);

                //无论返回何种结果，只要请求过去，把按钮返回可用状态
                setLoginButtonEnable(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", strUserid);
                params.put("password", strPassword);
                params.put("platform", "android");
                params.put("version", Common.APP_VERSION);
                params.put("deviceid", MyApplication.getInstance().getDeviceid());
                params.put("deviceName", Common.getDeviceName(LoginActivity.this));
                params.put("flag", getResources().getString(R.string.app_flag));
                return params;
            }
        };

        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    /**
     * Takes a boxed Boolean, so passing null would throw when it is unboxed. The alpha of 0.5 dims
     * the button while it is disabled.
     */
    private void setLoginButtonEnable(Boolean enable) {
        if (enable) {
            mBtnLogin.setEnabled(true);
            mBtnLogin.setAlpha(1.0f);
        } else {
            mBtnLogin.setEnabled(false);
            mBtnLogin.setAlpha(0.5f);
        }
    }

    private void showUpdateDialog(boolean forceUpdate, String content, String last, String apkSize, String downUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The DownloadManager library shows the update prompt and downloads the APK from
                // downUrl. forceUpdate is true only for result "2", and the server's last version
                // name and size fill in the dialog.
                new DownloadManager.Builder(LoginActivity.this)
                        .apkUrl(downUrl).apkName("fenladex.apk").smallIcon(R.mipmap.ic_launcher)
                        .enableLog(false).forcedUpgrade(forceUpdate).apkVersionCode(999).apkVersionName(last)
                        .apkSize(apkSize).apkDescription(content)
                        .build().download();
            }
        });
    }

    /**
     * Reads the "channel" meta-data entry from this package's manifest. It returns "" if the
     * package lookup throws NameNotFoundException.
     */
    private String getChannel(Context context) {
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appinfo.metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }
}
