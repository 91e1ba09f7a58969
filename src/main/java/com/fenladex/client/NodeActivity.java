/*
 * Shows the server's line-list page for this account and device, and lets the page's script call
 * bindLine and unbindLine on this activity. Both go through post, which sends token, mylineid and
 * deviceid as a form and passes only JSON replies on to its listener. A successful bind returns
 * the line as the activity result and finishes; a successful unbind reloads the page. Every
 * request is tagged with TAG, so onDestroy cancels whatever is still pending in the shared queue.
 */
package com.fenladex.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.CommonBean;
import com.fenladex.client.bean.IPInfoBean;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.JSBridge;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the server's page of the account's lines; its buttons bind or unbind a line through
 * JSBridge. A bound line goes back to ConnectFragment as "mylineid" and "lineinfo".
 */
public class NodeActivity extends BaseActivity {
    /**
     * The class name, used as the Volley tag so that only this screen's requests are cancelled in
     * the app-wide queue.
     */
    private final String TAG = getClass().getName();
    /**
     * The application's shared queue; this activity adds to it but does not own it.
     */
    private RequestQueue mVolleyQueue;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node);

        TextView title = findViewById(R.id.toolbar_title).findViewById(R.id.title_name);
        title.setText("选择线路");

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The page's script reaches this activity under the name "JSBridge".
        mWebView.addJavascriptInterface(new JSBridge(this), "JSBridge");
        // Token and device id go in the query string, so the server renders the list for this
        // account on this device.
        mWebView.loadUrl(Common.API_SERVER + Common.API_GET_NODELIST + "?token=" + MyApplication.getInstance().getToken()
                + "&deviceid=" + MyApplication.getInstance().getDeviceid());
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy keeps Volley from delivering replies to listeners of a
        // finished activity.
        mVolleyQueue.cancelAll(TAG);
        super.onDestroy();
    }

    /**
     * Errcode "0" means success. The returned data is sent back twice: its mylineid as "mylineid",
     * and the whole object as JSON under "lineinfo". On any other errcode the server's message is
     * shown and the screen stays open.
     */
    public void bindLine(String mylineid) {
        post(Common.API_IPUSER_BIND, mylineid, response -> {
            IPInfoBean ipInfoBean = new Gson().fromJson(response, IPInfoBean.class);
            if (ipInfoBean.getErrcode().equals("0")) {
                Intent data = new Intent();
                data.putExtra("mylineid", ipInfoBean.getData().getMylineid());
                // Gson turns the parsed data back into JSON, so the caller receives only the data
                // object, not the whole reply.
                data.putExtra("lineinfo", new Gson().toJson(ipInfoBean.getData()));
                setResult(RESULT_OK, data);
                finish();
            } else {
                Toast.makeText(NodeActivity.this, ipInfoBean.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The server's message is shown whatever the outcome. The page reloads only on errcode "0", so
     * it redraws the list without the unbound line.
     */
    public void unbindLine(String mylineid) {
        post(Common.API_IPUSER_UNBIND, mylineid, response -> {
            CommonBean commonBean = new Gson().fromJson(response, CommonBean.class);
            Toast.makeText(NodeActivity.this, commonBean.getMsg(), Toast.LENGTH_SHORT).show();
            if (commonBean.getErrcode().equals("0")) {
                mWebView.reload();
            }
        });
    }

    /**
     * Shared POST helper. A reply that is not JSON ends with a toast and never reaches onJson.
     * Network errors are shown through VolleyErrorHelper.
     */
    private void post(String api, String mylineid, com.android.volley.Response.Listener<String> onJson) {
        StringRequest request = new StringRequest(Request.Method.POST, Common.API_SERVER + api,
                response -> {
                    if (!Common.isJson(response)) {
                        Toast.makeText(NodeActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    onJson.onResponse(response);
                },
                error -> VolleyErrorHelper.showToastShort(NodeActivity.this, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApplication.getInstance().getToken());
                params.put("mylineid", mylineid);
                params.put("deviceid", MyApplication.getInstance().getDeviceid());
                return params;
            }
        };
        // The tag is what onDestroy's cancelAll matches.
        request.setTag(TAG);
        mVolleyQueue.add(request);
    }
}
