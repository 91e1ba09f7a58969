/*
 * Exposes methods that page script in a WebView can call through @JavascriptInterface. The device
 * id comes from the application singleton, and toasts use the stored context. The city and line
 * calls are passed on only when that context is the matching activity; in any other host they do
 * nothing.
 */
package com.fenladex.client.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.fenladex.client.MyApplication;
import com.fenladex.client.NodeActivity;
import com.fenladex.client.RandCityActivity;

/**
 *
 * JS API
 */
public class JSBridge {
    /**
     * Must be the hosting activity for the forwarding methods to have any effect.
     */
    private Context context;

    public JSBridge(Context context) {
        this.context = context;
    }

    /**
     * 获取deviceid
     *
     * @return deviceid
     */
    @JavascriptInterface
    public String getDeviceid(){
        return MyApplication.getInstance().getDeviceid();
    }

    /**
     * 弹出消息
     *
     * @param message 消息
     */
    @JavascriptInterface
    public void toastMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Forwards the chosen city only when hosted by RandCityActivity.
     */
    @JavascriptInterface
    public void setRandCity(String city) {
        if (context instanceof RandCityActivity) {
            ((RandCityActivity) context).setRandCity(city);
        }
    }

    /**
     * 绑定线路
     * @param mylineid 线路mylineid
     */
    @JavascriptInterface
    public void bindLine(String mylineid) {
        // Passes the line id through unchanged; it has no effect unless hosted by NodeActivity.
        if (context instanceof NodeActivity) {
            ((NodeActivity) context).bindLine(mylineid);
        }
    }

    @JavascriptInterface
    public void unbindLine(String mylineid) {
         if (context instanceof NodeActivity) {
            ((NodeActivity) context).unbindLine(mylineid);
         }
    }

}
