/*
 * Keeps process-wide session state in one instance reached through getInstance: device id, token,
 * selected node, line info, exit IP, consent and API flags, plus the shared Volley queue. onCreate
 * sets the static instance and context, so getInstance and getAppContext return null until it has
 * run. It also probes two servers at the same time, and the first valid reply sets
 * Common.API_SERVER.
 */
package com.fenladex.client;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenladex.client.utils.Common;

public class MyApplication extends Application {

    /**
     * Set once in onCreate; the activities read and write the session fields through it.
     */
    private static MyApplication myApp;

    public static MyApplication getInstance(){
        return myApp;
    }

    private static Context context;
    private RequestQueue mVolleyQueue;

    private String deviceid = "";
    private String userid = "";
    private String password = "";
    private String token = "";
    private String vpnuser = "";
    private String lineinfo = "";
    private String outip = "";
    /**
     * Mirrors the VPN consent as seen by MainActivity.
     */
    private boolean vpnGranted = false;
    /**
     * Becomes true when a server probe succeeds, after which later probe replies are ignored.
     */
    private boolean apiState = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        myApp = this;
        mVolleyQueue = Volley.newRequestQueue(getApplicationContext());
        // The probes are asynchronous; until one succeeds, Common.API_SERVER keeps whatever value
        // it had.
        checkApiState();
    }
    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }
    @Override
    public void onLowMemory() {
        // 低内存的时候执行
        super.onLowMemory();
    }
    @Override
    public void onTrimMemory(int level) {
        // 程序在内存清理的时候执行
        super.onTrimMemory(level);
    }

    public void checkApiState() {
        checkOne("https://api.vpn-service.example");
        checkOne("https://api2.vpn-service.example");
    }
    /**
     * The apiState check makes the first accepted reply win; a later accepted reply from the other
     * server changes nothing. Errors are dropped, so if neither server answers, API_SERVER is left
     * unchanged.
     */
    private void checkOne(String strServer) {
        String url = strServer+"/api/status";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Accepts only a five-digit reply above 10000, e.g. "10001".
                    if(response.matches("\\d{5}")) {
                        // Five ASCII digits always fit in an int, so parseInt cannot throw here;
                        // "10000" fails this test and "10001" passes.
                        if (Integer.parseInt(response) > 10000) {
                            if (!MyApplication.getInstance().getApiState()) {
                                Common.API_SERVER = strServer;
                                MyApplication.getInstance().setApiState(true);
                            }
                        }
                    }
                },
                error -> {
                });
        mVolleyQueue.add(stringRequest);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    public String getDeviceid() { return deviceid; }
    public void setDeviceid(String deviceid) { this.deviceid = deviceid; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getVpnuser() { return vpnuser; }
    public void setVpnuser(String vpnuser) { this.vpnuser = vpnuser; }
    public String getLineinfo() { return lineinfo; }
    public void setLineinfo(String lineinfo) { this.lineinfo = lineinfo; }
    public String getOutip() { return outip; }
    public void setOutip(String outip) { this.outip = outip; }
    public Boolean getApiState() { return apiState; }
    public void setApiState(Boolean state) { this.apiState = state; }
    public Boolean getVpnGranted() { return vpnGranted; }
    public void setVpnGranted(Boolean granted) { this.vpnGranted = granted; }
    public RequestQueue getVolleyQueue() { return mVolleyQueue; }
    public static Context getContext() {
        return context;
    }
}
