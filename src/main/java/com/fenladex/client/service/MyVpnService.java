/*
 * A VPN service driven by "VPN_START" and "VPN_STOP" intents. A start parses the line JSON, opens
 * a TUN interface and hands the line's SOCKS5 host, port, user and password to Outs5. The outcome
 * comes back later through doCallback, which updates the volatile state and posts VPNStatusEvents
 * on EventBus. onHttpRequestReceived handles the local "switch" command: it asks Outs5 for a new
 * server, then saves the returned host and port into the stored line info. In-process clients bind
 * to LocalBinder to read getState; the system's VPN binding goes to VpnService.
 */
package com.fenladex.client.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.fenladex.client.MyApplication;
import com.fenladex.client.R;
import com.fenladex.client.bean.IPChangeBean;
import com.fenladex.client.bean.NodeBean;
import com.fenladex.client.event.VPNStatusEvent;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.HttpListener;
import com.fenladex.client.utils.MyHttpServer;
import com.fenladex.client.utils.SPUtil;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import outs5.JavaCallback;
import outs5.Outs5;

/**
 * The tunnel: a TUN interface from VpnService.Builder whose traffic the Go library (outs5) sends
 * through the chosen line's SOCKS5 server. The library answers through doCallback; the local
 * HTTP API on port 9080 takes the "switch" command that changes the line's exit IP.
 */
public class MyVpnService extends VpnService implements JavaCallback, HttpListener {
    /**
     * Log tag.
     */
    private final String TAG = getClass().getName();
    private final IBinder binder = new LocalBinder();
    /**
     * Written by doCallback and startVpn and read from the exit-IP thread and by bound clients,
     * hence volatile.
     */
    private volatile int state = Common.STATE_DISCONNECTED;
    /**
     * Null whenever no interface is open; closeTun resets it so a second close does nothing.
     */
    private ParcelFileDescriptor tun;
    private MyHttpServer httpServer;
    private SPUtil mSPUtil;

    /**
     * Lets a client in the same process reach this instance and call getState.
     */
    public class LocalBinder extends Binder {
        public MyVpnService getService() {
            return MyVpnService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSPUtil = new SPUtil(this, "fenladex");
        // Registered before any start, so the library's callbacks reach this instance.
        Outs5.registerCB(this);
        httpServer = new MyHttpServer(this);
        httpServer.setHttpListener(this);
        // If the local API fails to start, this is only logged; the tunnel can still be started.
        try {
            httpServer.start();
        } catch (IOException e) {
            Log.e(TAG, "local API not started", e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the local API first, then closes any open interface.
        httpServer.stop();
        closeTun();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService's SERVICE_INTERFACE action and must get VpnService's
        // own binder. Every other binding, including the tests' plain intent, gets LocalBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is accepted and ignored. START_NOT_STICKY means the system does not
        // restart the service by itself after killing it.
        String action = intent == null ? null : intent.getAction();
        if ("VPN_START".equals(action)) {
            startVpn(intent.getStringExtra("lineinfo"));
        } else if ("VPN_STOP".equals(action)) {
            // The library is stopped before the interface is closed. The service keeps running
            // after a stop unless the "quit" extra is true.
            Outs5.serverStop();
            closeTun();
            if (intent.getBooleanExtra("quit", false)) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    public int getState() {
        return state;
    }

    /** An empty or non-JSON line, as MainActivity sends at launch, only starts the service. */
    private void startVpn(String lineinfo) {
        if (lineinfo == null || !Common.isJson(lineinfo)) {
            return;
        }
        NodeBean.DataBean.LineBean line = new Gson().fromJson(lineinfo, NodeBean.DataBean.LineBean.class);
        // Set and posted before the interface is built so the UI shows connecting straight away.
        // It only becomes connected when doCallback gets CODE_CONNECT.
        state = Common.STATE_CONNECTING;
        post(state, getString(R.string.connecting), "");

        // A single-host address (prefix 32) and a prefix-0 route send all IPv4 traffic into the
        // interface; DNS also goes to an address on the tunnel side.
        Builder builder = new Builder().setSession(getString(R.string.app_name))
                .addAddress("10.8.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("10.8.0.1");
        try {
            // In mode "1" only the listed packages use the tunnel. In any other mode every app
            // except this one does, so this app's own traffic stays outside it.
            if (mSPUtil.get("proxymode", "0").toString().equals("1")) {
                // The list is comma-separated and blank entries are skipped, so "a, ,b" adds a and
                // b.
                for (String pkg : mSPUtil.get("applist", "").toString().split(",")) {
                    if (pkg.trim().length() > 0) {
                        builder.addAllowedApplication(pkg.trim());
                    }
                }
            } else {
                builder.addDisallowedApplication(getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "app list", e);
        }
        // establish returns null when the app is not prepared for VPN use. The state then falls
        // back to disconnected.
        tun = builder.establish();
        if (tun == null) {
            state = Common.STATE_DISCONNECTED;
            post(state, getString(R.string.disconnected), "");
            return;
        }
        // Sets the line's server as "host:port" in "connect" mode, then starts the library with
        // the line's SOCKS5 credentials.
        Outs5.changeSocks5Server(line.getS5host() + ":" + line.getS5port(), "connect", line.getS5user());
        Outs5.serverStart(0, "tun", line.getS5user(), line.getS5pass());
    }

    /**
     * Safe to call repeatedly, for example by VPN_STOP, by a disconnect callback and by onDestroy
     * in turn.
     */
    private void closeTun() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.e(TAG, "close tun", e);
            }
            tun = null;
        }
    }

    private void post(int iState, String msg, String data) {
        // Every status change goes out on the default EventBus as one VPNStatusEvent.
        EventBus.getDefault().post(new VPNStatusEvent(iState, msg, data));
    }

    /** Asks for the exit IP off the main thread and posts its JSON while still connected. */
    private void fetchOutIp() {
        // The request blocks, so it runs on its own thread. The state is checked after the reply
        // so an IP that arrives after a disconnect is not posted.
        new Thread(() -> {
            String json = Outs5.httpGetRequest(Outs5.GETIP_URL, 10);
            if (state == Common.STATE_CONNECTED && Common.isJson(json)) {
                post(state, getString(R.string.connected), json);
            }
        }).start();
    }

    @Override
    public String doCallback(int code, String data) {
        // The returned string goes back to the library. Only CODE_VPNSTATE returns something other
        // than "", namely the state as decimal text.
        switch (code) {
            case (int) Outs5.CODE_CONNECT:
                state = Common.STATE_CONNECTED;
                post(state, getString(R.string.connected), "");
                fetchOutIp();
                return "";
            case (int) Outs5.CODE_DISCONNECT:
                // The interface is closed on disconnect so a later start builds a fresh one.
                closeTun();
                state = Common.STATE_DISCONNECTED;
                post(state, getString(R.string.disconnected), "");
                return "";
            case (int) Outs5.CODE_VPNSTATE:
                return String.valueOf(state);
            case (int) Outs5.CODE_SWITCH:
                // A switch report keeps the current state and carries the library's data with an
                // empty message.
                post(state, "", data);
                return "";
            default:
                return "";
        }
    }

    @Override
    public String onHttpRequestReceived(String cmd) {
        // Only the "switch" command is served, and only while the stored line info is JSON;
        // anything else answers errcode "1".
        String lineinfo = MyApplication.getInstance().getLineinfo();
        if (!"switch".equals(cmd) || !Common.isJson(lineinfo)) {
            return Common.httpApiJson("1", "不支持的操作", "");
        }
        Gson gson = new Gson();
        NodeBean.DataBean.LineBean line = gson.fromJson(lineinfo, NodeBean.DataBean.LineBean.class);
        // Asks the library to switch servers in "switch" mode, passing the application's
        // getVpnuser value as the user.
        String reply = Outs5.changeSocks5Server(line.getS5host() + ":" + line.getS5port(), "switch",
                MyApplication.getInstance().getVpnuser());
        if (!Common.isJson(reply)) {
            return Common.httpApiJson("1", "服务器返回信息出错", "");
        }
        IPChangeBean change = gson.fromJson(reply, IPChangeBean.class);
        // On errcode "0" only host and port change, and the rest of the line is kept. It is saved
        // both in preferences and in the application so the next start and the next switch use the
        // new server. The exit IP is then fetched again.
        if ("0".equals(change.getErrcode())) {
            line.setS5host(change.getData().getS5host());
            line.setS5port(change.getData().getS5port());
            String json = gson.toJson(line);
            mSPUtil.put("lineinfo", json);
            MyApplication.getInstance().setLineinfo(json);
            fetchOutIp();
        }
        // The server's errcode and message are echoed to the local caller in either case.
        return Common.httpApiJson(change.getErrcode(), change.getMsg(), "");
    }
}
