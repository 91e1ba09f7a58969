/*
 * Shows the server's city page for the current line and lets its script call setRandCity on this
 * activity. setRandCity posts token, the line id and the chosen city. It closes the screen on
 * errcode "0" and otherwise stays so another city can be picked. Requests are tagged with TAG and
 * cancelled in onDestroy.
 */
package com.fenladex.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.CommonBean;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.JSBridge;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the server's page of cities for the current line; a city's button calls setRandCity
 * through JSBridge.
 */
public class RandCityActivity extends BaseActivity {
    /**
     * Volley tag used to cancel only this screen's requests in the shared queue.
     */
    private final String TAG = getClass().getName();
    private RequestQueue mVolleyQueue;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rand_city);

        TextView title = findViewById(R.id.toolbar_title).findViewById(R.id.title_name);
        title.setText("随机城市");

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSBridge(this), "JSBridge");
        // The line id in the page URL is the application's getVpnuser value, the same one
        // setRandCity sends as "mylineid".
        webView.loadUrl(Common.API_SERVER + Common.API_GET_RAND_CITY + "?token=" + MyApplication.getInstance().getToken()
                + "&mylineid=" + MyApplication.getInstance().getVpnuser());
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy so no reply is delivered to a finished activity.
        mVolleyQueue.cancelAll(TAG);
        super.onDestroy();
    }

    /**
     * The server's message is shown whether or not the change worked. Only errcode "0" finishes
     * the activity.
     */
    public void setRandCity(String city) {
        StringRequest request = new StringRequest(Request.Method.POST, Common.API_SERVER + Common.API_SET_RAND_CITY,
                response -> {
                    // A non-JSON reply is reported and nothing is parsed.
                    if (!Common.isJson(response)) {
                        Toast.makeText(RandCityActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    CommonBean commonBean = new Gson().fromJson(response, CommonBean.class);
                    Toast.makeText(RandCityActivity.this, commonBean.getMsg(), Toast.LENGTH_SHORT).show();
                    if (commonBean.getErrcode().equals("0")) {
                        finish();
                    }
                },
                error -> VolleyErrorHelper.showToastShort(RandCityActivity.this, error)) {
            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body, so token and line id are the values current at
                // send time.
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApplication.getInstance().getToken());
                params.put("mylineid", MyApplication.getInstance().getVpnuser());
                params.put("city", city);
                return params;
            }
        };
        // Lets onDestroy's cancelAll find this request.
        request.setTag(TAG);
        mVolleyQueue.add(request);
    }
}
