/*
 * Holds the client's shared constants and a few static helpers for dates, JSON checks, URL
 * encoding, device details and random identifiers. The constants are server base addresses,
 * endpoint paths, user-centre pages, connection state codes and preference keys. The class cannot
 * be instantiated. API_SERVER is the only field that can be reassigned; it starts as the second
 * server and code can change it at runtime.
 */
package com.fenladex.client.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Common {

    public static final String PLATFORM = "android";
    public static final String APP_VERSION = "1.1.9";
    /**
     * Six Android package names; final fixes only the array reference, so its elements can still
     * be overwritten.
     */
    public static final String[] EXCLUDED_APPS = {
            "com.tencent.mobileqq", "com.tencent.mm", "com.eg.android.AlipayGphone",
            "com.p1.mobile.putong", "com.immomo.momo", "com.immomo.young" };

    public static final String API_SERVER_1 = "https://api.service.example";
    public static final String API_SERVER_2 = "https://api2.mirror.example";
    /**
     * Not final, so it can switch between the two base addresses while the app runs; the relative
     * API_ paths below are appended to whatever it holds.
     */
    public static String API_SERVER = API_SERVER_2;

    public static final String API_GET_CAPTCHA = "/api/getCaptcha";
    public static final String API_SEND_SMS = "/api/sendSMS";
    public static final String API_SIGN_UP = "/api/signup";
    public static final String API_LOGIN = "/api/clientLogin";
    public static final String API_HEARTBEAT = "/api/heartbeat";
    public static final String API_VERSION = "/api/version";
    public static final String API_STATUS = "/api/status";
    public static final String API_GET_USERINFO = "/api/getUserInfo";
    public static final String API_GET_NODELIST = "/api/mylineList2";
    public static final String API_IPUSER_INFO = "/api/ipuserInfo";
    public static final String API_IPUSER_BIND = "/api/ipuserBind";
    public static final String API_IPUSER_UNBIND = "/api/ipuserUnbind";
    public static final String API_REALNAME_REQUEST = "/api/realnameRequest";
    public static final String API_GET_RAND_CITY = "/api/getRandCity";
    public static final String API_SET_RAND_CITY = "/api/setRandCity";
    /**
     * Unlike the other API_ constants, this is a complete URL and must not be prefixed with
     * API_SERVER.
     */
    public static final String API_GET_IP = "http://ip.service.example/json";
    public static final String API_GET_GAMELIST = "/api/getGameList";
    public static final String API_GET_IPPRDLIST = "/api/getIPPrdList";

    public static final String DOWN_APK_NAME = "fenladex.apk";

    public static final String UC_DOMAIN = "https://user.service.example";
    /**
     * Built once, when the class initialises, from UC_DOMAIN plus a fixed path.
     */
    public static final String URL_SIGN_UP = UC_DOMAIN + "/main/register";
    public static final String URL_FORGOT_PASSWORD = UC_DOMAIN + "/main/forgotPassword";
    public static final String URL_TOKEN_LOGIN = UC_DOMAIN + "/main/tokenLogin";

    /**
     * The four connection states are the distinct codes 0 to 3.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    public static final String SPKEY_FILENAME = "fenladex";
    public static final String SPKEY_USERID = "userid";
    public static final String SPKEY_PASSWORD = "password";
    public static final String SPKEY_TID = "tid";
    public static final String SPKEY_DEVICEID = "deviceid";
    public static final String SPKEY_TOKEN = "token";
    public static final String SPKEY_APPLIST = "applist";
    public static final String SPKEY_PROXY_MODE = "proxymode";
    public static final String SPKEY_LINEINFO = "lineinfo";
    public static final String SPKEY_NODEUSER = "nodeuser";
    public static final String SPKEY_DEVICENO = "deviceNo";

    private Common() { }

    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
     * text is read in the device's default time zone. The result is true only when that time is
     * strictly earlier than now.
     */
    public static boolean isTimeBeforeNow(String timeString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        boolean b = false;
        try {
            // Parsing is lenient by default, so out-of-range fields roll over: "2020-13-01
            // 00:00:00" is read as January 2021.
            Date time1 = dateFormat.parse(timeString);
            Date time2 = new Date();
            if (time1 != null) {
                b = time1.before(time2);
            }
        } catch (ParseException e) {
            // Unparseable text is logged and falls through, leaving b false.
            e.printStackTrace();
        }
        return b;
    }
    public static boolean isJson(String strJson) {
        // An empty string is rejected before parsing. A null string throws NullPointerException
        // here.
        if (strJson.length() < 1) {
            return false;
        }

        try {
            new JSONObject(strJson);
        } catch (JSONException ex) {
            // 如果扔出异常，则不是 JSONObject，尝试 JSONArray
            try {
                // Reached only when object parsing failed; for example, "[1,2]" fails as an object
                // but parses as an array, so the method returns true.
                new JSONArray(strJson);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
    /**
     * URL 编码
     *
     */
    public static String urlEncodeURL(String str) {
        String encode = "";
        try {
            // Uses form encoding, so a space becomes "+" rather than "%20". If the encoding fails,
            // the method returns an empty string.
            encode = URLEncoder.encode(str,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encode;
    }
    /**
     * 固定格式API JSON输出字符串
     *
     * @param errcode 错误代码
     * @param msg     错误消息
     * @param content 返回内容
     * @return 输出字符串
     */
    public static String httpApiJson(String errcode, String msg, String content) {
        // Values are inserted without escaping, so they must not contain quotes or backslashes.
        // content is always emitted as a quoted string: ("0","ok","x") gives
        // {"errcode":"0","msg":"ok","content":"x"}.
        return String.format("{\"errcode\":\"%s\",\"msg\":\"%s\",\"content\":\"%s\"}", errcode, msg, content);
    }

    /**
     * 获取Android版本
     * 
     */
    public static String getSdkVersion() {
        // Returns the release name as text, not the numeric API level.
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取设备名称
     *
     */
    public static String getDeviceName(Context context) {
        // Reads the global "device_name" setting. When it is absent or empty, only the model is
        // returned; otherwise the result is "model:name".
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");

        if (name == null || name.isEmpty()) {
            return android.os.Build.MODEL;
        }
        return android.os.Build.MODEL + ":" + name;
    }

    public static String getUUID() {
        // 创建 GUID 对象
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        // Removing the four hyphens from the 36-character form leaves 32 hex characters.
        str = str.replaceAll("-", "");
        // 返回此 GUID 的字符串表现形式
        return str;
    }
}
