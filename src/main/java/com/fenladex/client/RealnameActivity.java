/*
 * Shows the account's real-name verification state and lets the user submit a full name and ID
 * number for verification. On creation it shows a progress dialog and posts the stored token to
 * the user-info endpoint. A verified account (realname equal to 1) gets both fields filled in and
 * locked and the button disabled. Pressing the button posts name, ID number and token; on success
 * the returned certificate URL is drawn as a QR code into the image view. Each request is tagged
 * with TAG so onDestroy can cancel those still pending in the shared Volley queue.
 */
package com.fenladex.client;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.RealnameRequestBean;
import com.fenladex.client.bean.UserInfoBean;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.MaskUtil;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class RealnameActivity extends BaseActivity {
    /**
     * Tag set on every request this activity queues; it is the class name, so cancelAll in
     * onDestroy removes only this screen's requests.
     */
    private final String TAG = this.getClass().getName();
    private RequestQueue mVolleyQueue;

    //UI references
    private TextView mTextFullname;
    private TextView mTextIDCard;
    private Button mBtnRealnameCertify;
    private TextView mTextRealnameTip;
    /**
     * Created in onCreate before the first request, then dismissed on each outcome of getUserInfo
     * and again in onDestroy.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realname);

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();

        Toolbar toolbar = findViewById(R.id.toolbar_title);
        TextView title = toolbar.findViewById(R.id.title_name);
        title.setText("实名认证");

        mTextFullname = findViewById(R.id.et_fullname);
        mTextIDCard = findViewById(R.id.et_idcard);
        mBtnRealnameCertify = findViewById(R.id.btn_realname_certify);
        mTextRealnameTip = findViewById(R.id.tv_realname_tip);
        mBtnRealnameCertify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realnameRequest();
            }
        });

        // The dialog is shown before the request is queued so it covers the whole lookup; each
        // branch of getUserInfo's callbacks dismisses it.
        progressDialog = MaskUtil.showProgressDialog("实名状态查询中...", RealnameActivity.this);
        getUserInfo();
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag keeps late responses from reaching views of a destroyed activity; the
        // dialog is dismissed too so its window is not left attached.
        mVolleyQueue.cancelAll(TAG);
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Posts the session token. Only when errcode is "0" and realname equals 1 are the stored name
     * and ID number shown read-only. Any other errcode or realname value leaves the form editable
     * and shows no message.
     */
    private void getUserInfo() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/getUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Non-JSON bodies are rejected before Gson parses them; the dialog still has to be
                // dismissed on this early return.
                if (!Common.isJson(response)) {
                    Toast.makeText(RealnameActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    return;
                }
                Gson gson = new Gson();
                UserInfoBean userInfoBean = gson.fromJson(response, UserInfoBean.class);
                if (userInfoBean.getErrcode().equals("0")) {
                    if (1 == userInfoBean.getData().getRealname()) {
                        mTextFullname.setText(userInfoBean.getData().getFullname());
                        mTextIDCard.setText(userInfoBean.getData().getIdcard());
                        mTextFullname.setEnabled(false);
                        mTextIDCard.setEnabled(false);
                        mBtnRealnameCertify.setText("已实名认证");
                        mBtnRealnameCertify.setEnabled(false);
                        mTextRealnameTip.setVisibility(View.GONE);
                    }
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHelper.showToastShort(RealnameActivity.this, error);
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", MyApplication.getInstance().getToken());
                return map;
            }
        };

        stringRequest.setTag(TAG);

        // Add the request to the RequestQueue.
        mVolleyQueue.add(stringRequest);
    }

    /**
     * Both fields are read at click time, so edits made while the request is pending do not change
     * what getParams sends. The button stays disabled until either callback runs, blocking a
     * second submission meanwhile.
     */
    private void realnameRequest() {
        final String strFullname = mTextFullname.getText().toString();
        final String strIDCard = mTextIDCard.getText().toString();

        mBtnRealnameCertify.setEnabled(false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/realnameRequest", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Re-enabled first so every branch below, including the non-JSON early return,
                // leaves the button usable.
                mBtnRealnameCertify.setEnabled(true);
                if (!Common.isJson(response)) {
                    Toast.makeText(RealnameActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                RealnameRequestBean realnameRequestBean = gson.fromJson(response, RealnameRequestBean.class);
                // errcode "0" means the server accepted the data and returned a certificate URL;
                // otherwise the server's msg text is shown as is.
                if (realnameRequestBean.getErrcode().equals("0")) {
                    String certUrl = realnameRequestBean.getData().getCertUrl();
                    ImageView imageView = findViewById(R.id.image_realname_qrcode);

                    // A null bitmap means ZXing could not encode the URL.
                    Bitmap bitmap = generateQRCode(certUrl);
                    if (null != bitmap) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(RealnameActivity.this, "二维码生成失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RealnameActivity.this, realnameRequestBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mBtnRealnameCertify.setEnabled(true);
                VolleyErrorHelper.showToastShort(RealnameActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", MyApplication.getInstance().getToken());
                map.put("fullname", strFullname);
                map.put("idcard", strIDCard);
                return map;
            }
        };

        stringRequest.setTag(TAG);

        mVolleyQueue.add(stringRequest);
    }

    /**
     * Encodes text into a 500 by 500 QR matrix and copies it pixel by pixel into a bitmap: set
     * cells become black and the rest white. For example, cell (10, 20) set gives a black pixel at
     * x 10, y 20. Returns null when encoding throws WriterException.
     */
    public Bitmap generateQRCode(String text) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 500, 500);
            // RGB_565 stores two bytes per pixel, enough for pure black and white: 500 × 500 × 2 =
            // 500,000 bytes.
            Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.RGB_565);
            for (int x = 0; x < 500; x++) {
                for (int y = 0; y < 500; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
