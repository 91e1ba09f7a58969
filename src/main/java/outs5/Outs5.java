package outs5;

import go.Seq;

/** Outs5 implements our lightweight smart Socks5 client! */
public abstract class Outs5 {
    static {
        // Seq must load the native library before _init, which is itself native.
        Seq.touch(); // for loading the native library
        // Runs once per class load, before any native function or proxy class in this package is
        // used.
        _init();
    }

    private Outs5() {} // uninstantiable

    private static native void _init();

    /**
     * Empty on purpose: calling it only triggers the static initializer above.
     */
    public static void touch() {}

    // ////////////////// Constants
    public static final long CODE_SWITCH = 101L;
    /**
     * Event codes sent to JavaCallback.doCallback, which takes an int, so they are narrowed from
     * long there.
     */
    public static final long CODE_CONNECT = 102L;
    public static final long CODE_DISCONNECT = 103L;
    public static final long CODE_VPNSTATE = 104L;
    public static final String LIB_VERSION = "1.0.1";
    // Smart dns params
    public static final String BIND_IP = "127.0.0.1";
    /**
     * Plain numbers whose unit is set by the native side, not by this class.
     */
    public static final long DNS_TIMEOUT = 3L;
    public static final long UDP_TIMEOUT = 60L;
    public static final String GETIP_URL = "http://geoip.example/json";

    // registerCB saves the callback function.
    public static native void registerCB(JavaCallback cb);

    // sendCB calls the registered callback function.
    public static native String sendCB(int eventcode, String emsg);

    ////////////////// Smart dns
// dnsStart start the dns server
    public static native void dnsStart(int udpport, String dns1, String dns2);

    // dnsStop stop the dns server.
    public static native void dnsStop();

    ////////////////// socks5 server
// serverStart starts a socks5 server to bridge packets.
// user and pwd are used for basic auth.
    public static native void serverStart(long bytesCounterMeterEnable, String listenMode, String user, String pwd);

    // serverStop stop the smart socks5
    public static native void serverStop();

    // sleepMillisecond sleeps for the given number of milliseconds.
    public static native void sleepMillisecond(int msec);

    ////////////////// spproxy api function
// newMyChannel returns a new safe channel.
    public static native MyChannel newMyChannel();

    ////////////////// vpn functions
// Expose to java.
    public static native void setVpnGranted(boolean b);

    // setApiInfo sets callback /api params
// Host ip <br> e.g. 127.0.0.1
// Port api port <br> e.g. 80
// Protocol api protocol <br> e.g. http
// Url api url <br> e.g. http://127.0.0.1:80
    public static native void setApiInfo(String host, String port, String proto, String url);

    // changeSocks5Server changes server params
    public static native String changeSocks5Server(String cpport, String method, String username);

    // getSocks5Host returns the socks5 host.
    public static native String getSocks5Host();

    // apiStart starts the api server on the given port.
    public static native void apiStart(int port);

    ////////////////// public functions
// checkSocks5 checks socks5 version, auth and udp associate.
    public static native String checkSocks5(String addr, String userid, String useremail, String uagent);

    // httpGetRequest do a http get request with timeout.
    public static native String httpGetRequest(String uri, int timeout);

    /**
     * Java-side proxy for a JavaCallback implemented in Go; doCallback calls into that Go object
     * by refnum.
     */
    private static final class proxyJavaCallback implements Seq.Proxy, JavaCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Tracking ties the Go object's lifetime to this proxy until it is garbage collected.
         */
        proxyJavaCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native String doCallback(int code, String msg);
    }

}
