/*
 * Shows support contact details. On create it POSTs the saved token to /api/getUserInfo on the API
 * server, and when errcode is "0" it fills the QQ and WeChat labels from the returned data. The
 * request goes on the shared Volley queue and is cancelled by tag in onDestroy, so no reply
 * reaches a finished activity.
 */
package com.fenladex.client;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.UserInfoBean;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class KefuActivity extends AppCompatActivity {
    /**
     * Class name used as the request tag, so cancelAll with it affects only requests tagged by
     * this class.
     */
    private final String TAG = getClass().getName();
    private ProgressDialog progressDialog;
    private TextView mTextQQ;
    private TextView mTextWeChat;
    private RequestQueue mVolleyQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kefu);

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();

        Toolbar toolbar = findViewById(R.id.toolbar_title);
        TextView title = toolbar.findViewById(R.id.title_name);
        title.setText("联系客服");

        mTextQQ = findViewById(R.id.kefu_qq);
        mTextWeChat = findViewById(R.id.kefu_weixin);

        // Called after both labels are found, since the response writes into them.
        getUserInfo();
    }

    @Override
    protected void onDestroy() {
        mVolleyQueue.cancelAll(TAG);

        super.onDestroy();
    }

    private void getUserInfo() {
        StringRequest sRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/getUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A non-JSON reply shows a generic error toast. A JSON reply with an errcode other
                // than "0" leaves the labels unchanged and shows no message.
                if (!Common.isJson(response)) {
                    Toast.makeText(KefuActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                    return;
                }

                UserInfoBean userInfoBean = new Gson().fromJson(response, UserInfoBean.class);

                if (userInfoBean.getErrcode().equals("0")) {
                    mTextQQ.setText("客服QQ：" + userInfoBean.getData().getAgentQQ());
                    mTextWeChat.setText("客服微信：" + userInfoBean.getData().getAgentWechat());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHelper.showToastShort(KefuActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads this when it builds the body, so the token sent is the one current
                // at send time.
                Map<String, String> paramMap = new HashMap<>();

                paramMap.put("token", MyApplication.getInstance().getToken());

                return paramMap;
            }
        };

        sRequest.setTag(TAG);
        mVolleyQueue.add(sRequest);
    }
}
