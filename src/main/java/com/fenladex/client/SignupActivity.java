/*
 * Registration screen: the user requests an SMS code, then submits mobile, code, user ID,
 * password, optional referrer and QQ to the signup endpoint. Requesting the SMS code goes through
 * a dialog that loads an image captcha for this device ID. The captcha answer and mobile are
 * posted to sendSMS, and only a success reply closes the dialog and locks the send button for 60
 * seconds. Requests share TAG in the application-wide Volley queue and are cancelled in onDestroy,
 * with any running countdown. A non-empty aff_id string resource hides the referrer field and
 * replaces its value.
 */
package com.fenladex.client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.CommonBean;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class SignupActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getName();

    private EditText mEditMobile;
    private EditText mEditVcode;
    private EditText mEditUserid;
    private EditText mEditPassword;
    private EditText mEditReferer;
    private EditText mEditQQ;
    private RequestQueue mVolleyQueue;

    private Button mBtnSendSMS;
    private Button mBtnSignup;
    /**
     * Null until the first successful SMS request, which is why onDestroy checks it before
     * cancelling.
     */
    private CountDownTimer countDownTimer;

    /**
     * Filled from the aff_id resource in onCreate; a non-empty value hides the referrer field and
     * is always sent as the referrer instead of the typed text.
     */
    private String mAgentid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();

        ImageView btnSignback = findViewById(R.id.btn_signup_back);

        mEditMobile = findViewById(R.id.edit_mobile);
        mEditVcode = findViewById(R.id.edit_vcode);
        mEditUserid = findViewById(R.id.edit_signup_userid);
        mEditPassword = findViewById(R.id.edit_signup_passwd);
        mEditReferer = findViewById(R.id.edit_referer);
        mEditQQ = findViewById(R.id.edit_qq);
        mBtnSendSMS = findViewById(R.id.btn_sendSMS);
        mBtnSignup = findViewById(R.id.btn_signup);

        mBtnSendSMS.setOnClickListener(this);
        mBtnSignup.setOnClickListener(this);
        btnSignback.setOnClickListener(this);

        mAgentid = getResources().getString(R.string.aff_id);
        if (mAgentid.length() > 0) {
            LinearLayout layout = findViewById(R.id.layout_referer);
            layout.setVisibility(View.GONE);
        }

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(realDisplayMetrics);
        // heightPixels is measured in physical pixels, not dp; screens shorter than 360 pixels
        // drop the logo image.
        if (realDisplayMetrics.heightPixels < 360) {
            ImageView logo = findViewById(R.id.img_sign_logo);
            logo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        mVolleyQueue.cancelAll(TAG);
        // Cancelling stops onTick and onFinish from touching the button of a destroyed activity.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sendSMS:
                // 显示图形验证码弹出框
                showCaptchaDialog();
                break;
            case R.id.btn_signup:
                registerProc();
                break;
            case R.id.btn_signup_back:
                finish();
                break;
            default:
                break;
        }
    }

    private int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Disables and dims the send button, then counts down 60 seconds in 1-second ticks showing the
     * whole seconds left; onFinish restores it. For example, millisUntilFinished 42,300 shows 42s
     * because integer division truncates.
     */
    private void startCountDown() {
        mBtnSendSMS.setEnabled(false);
        mBtnSendSMS.setAlpha(0.5f);
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mBtnSendSMS.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                mBtnSendSMS.setEnabled(true);
                mBtnSendSMS.setAlpha(1.0f);
                mBtnSendSMS.setText("获取验证码");
            }
        }.start();
    }

    /**
     * Builds a new dialog on each click. Its views are looked up in the inflated dialogView, not
     * the activity layout. Tapping the image reloads the captcha. Submit checks that mobile and
     * captcha are non-empty before calling sendSmsCode.
     */
    private void showCaptchaDialog() {
        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_captcha, null);
        builder.setView(dialogView);

        // 创建并显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();

        // 初始化对话框中的控件
        ImageView captchaImage = dialogView.findViewById(R.id.image_captcha);
        EditText captchaEdit = dialogView.findViewById(R.id.edit_captcha);
        Button submitButton = dialogView.findViewById(R.id.btn_submit_captcha);

        // 加载图形验证码
        getCaptcha(captchaImage);

        // 设置图形验证码点击事件，刷新验证码
        captchaImage.setOnClickListener(v -> getCaptcha(captchaImage));

        // 设置提交按钮点击事件
        submitButton.setOnClickListener(v -> {
            String mobile = mEditMobile.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                Toast.makeText(SignupActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                return;
            }
            String captcha = captchaEdit.getText().toString().trim();
            if (TextUtils.isEmpty(captcha)) {
                Toast.makeText(SignupActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            // 提交图形验证码进行验证，通过后发送短信验证码
            sendSmsCode(mobile, captcha, success -> {
                if (success) {
                    // 验证码验证通过，关闭对话框，启动倒计时
                    dialog.dismiss();
                    startCountDown();
                } else {
                    // 验证码错误
                    Toast.makeText(SignupActivity.this, "验证码错误，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * The current time in ts makes each URL distinct, so Glide fetches a new image instead of
     * reusing a cached one. deviceid ties the image to the same device ID later sent with sendSMS.
     */
    private void getCaptcha(ImageView imageCaptcha) {
        // 设置验证码图片加载URL
        String url = Common.API_SERVER + "/api/getCaptcha?deviceid=" + MyApplication.getInstance().getDeviceid() + "&ts=" + System.currentTimeMillis();
        Glide.with(SignupActivity.this).load(url).into(imageCaptcha);
    }

    /**
     * Posts mobile, captcha answer and device ID. The callback is invoked, with true, only when
     * errcode is "0". A non-zero errcode only toasts the server message, and non-JSON or network
     * failures only toast an error, so the dialog stays open in those cases.
     */
    private void sendSmsCode(final String strMobile, final String strCaptcha, final Consumer<Boolean> callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/sendSMS", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!Common.isJson(response)) {
                    Toast.makeText(SignupActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                CommonBean commonBean = gson.fromJson(response, CommonBean.class);
                if (commonBean.getErrcode().equals("0")) {
                    Toast.makeText(SignupActivity.this, commonBean.getMsg(), Toast.LENGTH_LONG).show();
                    // Volley delivers responses on the main thread by default, so runOnUiThread
                    // here runs the callback straight away.
                    runOnUiThread(() -> {
                        callback.accept(true);
                    });
                } else {
                    Toast.makeText(SignupActivity.this, commonBean.getMsg(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHelper.showToastShort(SignupActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("code", strCaptcha);
                map.put("mobile", strMobile);
                map.put("deviceid", MyApplication.getInstance().getDeviceid());
                return map;
            }
        };

        stringRequest.setTag(TAG);

        // Add the request to the RequestQueue.
        mVolleyQueue.add(stringRequest);
    }

    /**
     * Posts the form to the signup endpoint. The only local check is that the password is
     * non-empty; everything else is left to the server reply. Values are captured as finals before
     * the request, so getParams sends what was typed at click time.
     */
    public void registerProc() {
        final String strMobile = mEditMobile.getText().toString();
        final String strVcode = mEditVcode.getText().toString();
        final String strUserid = mEditUserid.getText().toString();
        final String strPassword = mEditPassword.getText().toString();
        final String strQQ = mEditQQ.getText().toString();
        final String tmpReferer = mEditReferer.getText().toString();
        final String strReferer;
        // For example, with aff_id empty the typed referrer is sent, and with aff_id set the typed
        // text is ignored.
        if (mAgentid.length() > 0) {
            strReferer = mAgentid;
        } else {
            strReferer = tmpReferer;
        }

        if (strPassword.length() < 1) {
            Toast.makeText(SignupActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stays disabled until either callback runs, so the form cannot be submitted twice while a
        // request is pending.
        mBtnSignup.setEnabled(false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/signup", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mBtnSignup.setEnabled(true);

                if (!Common.isJson(response)) {
                    Toast.makeText(SignupActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                CommonBean commonBean = gson.fromJson(response, CommonBean.class);
                // On success only a confirmation dialog with the typed user ID is shown; the
                // activity stays open.
                if (commonBean.getErrcode().equals("0")) {
                    AlertDialog dialog = new AlertDialog.Builder(SignupActivity.this)
                            .setMessage("注册成功，用户ID:" + strUserid)
                            .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();

                } else {
                    Toast.makeText(SignupActivity.this, commonBean.getMsg(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mBtnSignup.setEnabled(true);
                VolleyErrorHelper.showToastShort(SignupActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("mobile", strMobile);
                map.put("vcode", strVcode);
                map.put("userid", strUserid);
                map.put("password", strPassword);
                map.put("referer", strReferer);
                map.put("qq", strQQ);
                // Platform, version, device ID, device name and the app_flag resource are sent
                // with every signup alongside the form values.
                map.put("platform", "android");
                map.put("version", Common.APP_VERSION);
                map.put("deviceid", MyApplication.getInstance().getDeviceid());
                map.put("deviceName", Common.getDeviceName(SignupActivity.this));
                map.put("flag", getResources().getString(R.string.app_flag));
                return map;
            }
        };

        stringRequest.setTag(TAG);

        // Add the request to the RequestQueue.
        mVolleyQueue.add(stringRequest);
    }
}
