package com.fenladex.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import outs5.JavaCallback;
import outs5.Outs5;

/**
 * Stand-in for the Go library behind outs5.Outs5 (its native code can't be had here): a
 * Robolectric shadow of the native methods that the app calls, keeping state as the library
 * does. serverStart opens the SOCKS5 session to the upstream (greeting and username/password)
 * and tells the registered callback CODE_CONNECT, or CODE_DISCONNECT with the reason; moving
 * the device's packets through it is the TUN device's part and is not rebuilt.
 */
@Implements(value = Outs5.class, isInAndroidSdk = false)
public class ShadowOuts5 {
    private static JavaCallback callback;
    private static String apiServer = "", token = "", line = "", device = "";
    private static String upstream = "", upstreamUser = "";
    private static volatile boolean vpnGranted;
    private static volatile Socket session;

    @Resetter
    public static void reset() {
        closeSession();
        callback = null;
        apiServer = token = line = device = upstream = upstreamUser = "";
        vpnGranted = false;
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static void registerCB(JavaCallback cb) {
        callback = cb;
    }

    @Implementation
    protected static void setVpnGranted(boolean b) {
        vpnGranted = b;
    }

    @Implementation
    protected static void setApiInfo(String host, String port, String proto, String url) {
        apiServer = host;
        token = port;
        line = proto;
        device = url;
    }

    /** Keeps the upstream; on "switch" asks the API server for a new exit and returns its reply. */
    @Implementation
    protected static String changeSocks5Server(String cpport, String method, String username) {
        upstream = cpport;
        upstreamUser = username;
        if (!"switch".equals(method)) {
            return "";
        }
        String form = "token=" + enc(token) + "&mylineid=" + enc(line) + "&deviceid=" + enc(device);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(apiServer + "/api/ipuserChange").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Implementation
    protected static void serverStart(long bytesCounterMeterEnable, String listenMode, String user, String pwd) {
        String target = upstream;
        new Thread(() -> {
            String reason = connect(target, user, pwd);
            if (callback != null) {
                callback.doCallback((int) (reason == null ? Outs5.CODE_CONNECT : Outs5.CODE_DISCONNECT), reason == null ? "" : reason);
            }
        }).start();
    }

    @Implementation
    protected static void serverStop() {
        closeSession();
        if (callback != null) {
            callback.doCallback((int) Outs5.CODE_DISCONNECT, "stopped");
        }
    }

    @Implementation
    protected static String httpGetRequest(String uri, int timeout) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(timeout * 1000);
            c.setReadTimeout(timeout * 1000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** RFC 1928 greeting and RFC 1929 username/password; null when the upstream accepts. */
    private static String connect(String hostPort, String user, String pwd) {
        closeSession();
        int colon = hostPort.lastIndexOf(':');
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 5000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(new byte[]{5, 1, 2});
            byte[] reply = in.readNBytes(2);
            if (reply.length < 2 || reply[1] != 2) {
                s.close();
                return "socks5: no username/password method";
            }
            byte[] u = user.getBytes(StandardCharsets.UTF_8), p = pwd.getBytes(StandardCharsets.UTF_8);
            out.write(1);
            out.write(u.length);
            out.write(u);
            out.write(p.length);
            out.write(p);
            reply = in.readNBytes(2);
            if (reply.length < 2 || reply[1] != 0) {
                s.close();
                return "socks5: authentication failed";
            }
            session = s;
            return null;
        } catch (Exception e) {
            closeSession(s);
            return "socks5: " + e.getMessage();
        }
    }

    private static void closeSession() {
        closeSession(session);
        session = null;
    }

    private static void closeSession(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception ignored) {
            // already closed
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
