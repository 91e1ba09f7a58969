/*
 * Serves the client's HTTP API from in-memory maps on a loopback port, answering JSON with
 * errcode, msg and data, plus HTML list pages, a captcha PNG and a package body. It opens one
 * SOCKS5 listener per line, and an accepted login on a listener marks that line as the exit that
 * /json reports. Every request is handled under the object's lock.
 */
package com.fenladex.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's API server (Common.API_SERVER), which can't be had here. It runs on a
 * free loopback port and keeps its accounts, lines, games, products and cities in memory. Each
 * line's s5host:s5port is a SOCKS5 listener of this server (greeting and username/password step,
 * RFC 1928/1929), and GET /json answers the caller's exit address: the line whose SOCKS5 session
 * is open, else the connection's own address. GET /download/ serves a placeholder for the
 * package that /api/version offers (no real APK is built). The SMS gateway and the identity
 * service behind real-name checks are not rebuilt: SMS codes are printed.
 */
public class ApiServer {
    /** Settings: the version that the app is offered, and the lowest version still allowed. */
    public volatile String latestVersion = "1.1.9";
    public volatile String minVersion = "1.0.0";

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> deviceNos = new HashMap<>();
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final Map<String, Integer> cities = new LinkedHashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Map<String, String>> games = new ArrayList<>();
    private final List<Map<String, String>> products = new ArrayList<>();
    private volatile Line activeLine;
    private int nextTid = 1;

    static class Account {
        String userid, password, mobile, money = "100.00", fullname = "", idcard = "";
        String agentQQ = "800100200", agentWechat = "fenladex_kefu";
        int realname;
    }

    /** Serialised as the app's line JSON; the transient fields stay on the server. */
    static class Line {
        String mylineid, outip, s5host = "127.0.0.1", s5port, s5user, s5pass, endtime, iptype2, cityname, gamename;
        transient String owner, authPass, deviceid = "";
        transient ServerSocket listener;
    }

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        Account demo = new Account();
        demo.userid = "demo";
        demo.password = "demo123";
        demo.mobile = "13800000000";
        accounts.put(demo.userid, demo);
        addLine("1001", "3", "上海", "王者荣耀", 30, true);
        addLine("1002", "1", "北京", "和平精英", 30, true);
        addLine("1003", "1", "广州", "王者荣耀", -1, true);
        addLine("1004", "1", "成都", "英雄联盟", 30, false);
        cities.put("上海", 3);
        cities.put("广州", 1);
        cities.put("杭州", 0);
        games.add(Map.of("id", "1", "gameName", "王者荣耀", "firstChar", "W"));
        games.add(Map.of("id", "2", "gameName", "和平精英", "firstChar", "H"));
        games.add(Map.of("id", "3", "gameName", "英雄联盟", "firstChar", "Y"));
        products.add(Map.of("prdid", "11", "prdName", "月卡线路", "monthPrice", "30"));
        products.add(Map.of("prdid", "12", "prdName", "动态IP线路", "monthPrice", "50"));
    }

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        synchronized (this) {
            for (Line line : lines.values()) {
                close(line.listener);
            }
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The code that the captcha picture for this device shows, as a user reads it. */
    public synchronized String captchaFor(String deviceid) {
        return captchas.get(deviceid);
    }

    /** The SMS code sent to this mobile, as the user's phone receives it. */
    public synchronized String smsFor(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Ends every session, as the server does when the accounts sign in elsewhere. */
    public synchronized void dropSessions() {
        tokens.clear();
    }

    public synchronized Map<String, String> line(String mylineid) {
        Line l = lines.get(mylineid);
        return Map.of("cityname", l.cityname, "s5port", l.s5port, "outip", l.outip, "deviceid", l.deviceid);
    }

    private void addLine(String id, String iptype2, String city, String game, int days, boolean rightPass) throws IOException {
        Line l = new Line();
        l.mylineid = id;
        l.owner = "demo";
        l.iptype2 = iptype2;
        l.cityname = city;
        l.gamename = game;
        l.endtime = new SimpleDateFormat(TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis() + days * 86400000L));
        l.s5user = "u" + id;
        l.s5pass = "p" + id;
        l.authPass = rightPass ? l.s5pass : "changed" + id;
        l.outip = randomIp();
        listen(l);
        lines.put(id, l);
    }

    private String randomIp() {
        return "203.0.113." + (1 + random.nextInt(254));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        byte[] body;
        synchronized (this) {
            Object reply;
            switch (path) {
                case "/api/version": reply = version(p.getOrDefault("version", "")); break;
                case "/api/clientLogin": reply = login(p); break;
                case "/api/heartbeat": reply = tokens.containsKey(p.get("token")) ? ok("ok", null) : err("1004", "登录已失效"); break;
                case "/api/getUserInfo": reply = userInfo(p); break;
                case "/api/sendSMS": reply = sendSms(p); break;
                case "/api/signup": reply = signup(p); break;
                case "/api/getGameList": reply = ok("ok", games); break;
                case "/api/getIPPrdList": reply = ok("ok", products); break;
                case "/api/ipuserBind": reply = bind(p); break;
                case "/api/ipuserInfo": reply = lineInfo(p); break;
                case "/api/ipuserUnbind": reply = unbind(p); break;
                case "/api/setRandCity": reply = setRandCity(p); break;
                case "/api/realnameRequest": reply = realname(p); break;
                case "/api/ipuserChange": reply = change(p); break;
                case "/json": reply = exitAddress(ex); break;
                default: reply = null;
            }
            if (reply != null) {
                body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/getCaptcha")) {
                type = "image/png";
                body = captcha(p.getOrDefault("deviceid", ""));
            } else if (path.equals("/api/mylineList2") || path.equals("/api/getRandCity")) {
                type = "text/html; charset=utf-8";
                body = page(path, p).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(packagePath())) {
                type = "application/vnd.android.package-archive";
                body = ("placeholder for the package of version " + latestVersion).getBytes(StandardCharsets.UTF_8);
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", "0");
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> err(String code, String msg) {
        Map<String, Object> m = ok(msg, null);
        m.put("errcode", code);
        return m;
    }

    /** Compares dotted versions number by number. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object version(String v) {
        String result = compare(v, minVersion) < 0 ? "2" : compare(v, latestVersion) < 0 ? "1" : "0";
        return ok("ok", Map.of("result", result, "lastVersion", latestVersion, "apkSize", "12.5MB",
                "content", "新版本 " + latestVersion, "url", url() + packagePath()));
    }

    /** Where the offered version's package is served. */
    private String packagePath() {
        return "/download/fenladex-" + latestVersion + ".apk";
    }

    private Object login(Map<String, String> p) {
        Account a = accounts.get(p.getOrDefault("userid", ""));
        if (a == null || !a.password.equals(p.get("password"))) {
            return err("1", "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.userid);
        String device = p.getOrDefault("deviceid", "");
        deviceNos.computeIfAbsent(device, d -> String.format(Locale.ROOT, "%06d", deviceNos.size() + 1));
        return ok("登录成功", Map.of("token", token, "tid", String.valueOf(nextTid++), "deviceNo", deviceNos.get(device), "userid", a.userid));
    }

    private Account user(Map<String, String> p) {
        String userid = tokens.get(p.getOrDefault("token", ""));
        return userid == null ? null : accounts.get(userid);
    }

    private Object userInfo(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return err("1004", "登录已失效");
        }
        Map<String, Object> d = new HashMap<>();
        d.put("mobile", a.mobile);
        d.put("money", a.money);
        d.put("realname", a.realname);
        d.put("fullname", a.fullname);
        d.put("idcard", a.idcard);
        d.put("agentQQ", a.agentQQ);
        d.put("agentWechat", a.agentWechat);
        return ok("ok", d);
    }

    private Object sendSms(Map<String, String> p) {
        String code = captchas.get(p.getOrDefault("deviceid", ""));
        String mobile = p.getOrDefault("mobile", "");
        if (code == null || !code.equalsIgnoreCase(p.getOrDefault("code", ""))) {
            return err("1", "图形验证码错误");
        }
        if (!mobile.matches("1\\d{10}")) {
            return err("1", "手机号码格式错误");
        }
        captchas.remove(p.get("deviceid"));
        String sms = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, sms);
        System.out.println("[sms " + mobile + "] " + sms);
        return ok("短信验证码已发送", null);
    }

    private Object signup(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", ""), userid = p.getOrDefault("userid", "").trim();
        String sms = smsCodes.get(mobile);
        if (sms == null || !sms.equals(p.get("vcode"))) {
            return err("1", "短信验证码错误");
        }
        if (userid.isEmpty() || accounts.containsKey(userid)) {
            return err("1", userid.isEmpty() ? "用户ID不能为空" : "用户ID已存在");
        }
        if (p.getOrDefault("password", "").isEmpty()) {
            return err("1", "密码不能为空");
        }
        Account a = new Account();
        a.userid = userid;
        a.password = p.get("password");
        a.mobile = mobile;
        a.money = "0.00";
        accounts.put(userid, a);
        smsCodes.remove(mobile);
        return ok("注册成功", Map.of("userid", userid));
    }

    // ---------------------------------------------------------------- lines

    private static boolean expired(Line l) {
        try {
            return new SimpleDateFormat(TIME, Locale.getDefault()).parse(l.endtime).before(new Date());
        } catch (java.text.ParseException e) {
            return true;
        }
    }

    /** The account's line, or null with the reason in why[0]. */
    private Line ownLine(Account a, String mylineid, String[] why) {
        Line l = lines.get(mylineid == null ? "" : mylineid);
        if (l == null || !l.owner.equals(a.userid)) {
            why[0] = "线路不存在";
            return null;
        }
        if (expired(l)) {
            why[0] = "线路已到期，请续费";
            return null;
        }
        return l;
    }

    private Object bind(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return err("1004", "登录已失效");
        }
        String device = p.getOrDefault("deviceid", "");
        String[] why = {""};
        Line l;
        if ("0".equals(p.get("mylineid"))) {
            List<Line> free = new ArrayList<>();
            for (Line c : lines.values()) {
                if (c.owner.equals(a.userid) && !expired(c) && (c.deviceid.isEmpty() || c.deviceid.equals(device))) {
                    free.add(c);
                }
            }
            if (free.isEmpty()) {
                return err("1", "没有可用的线路");
            }
            l = free.get(random.nextInt(free.size()));
        } else {
            l = ownLine(a, p.get("mylineid"), why);
            if (l == null) {
                return err("1", why[0]);
            }
            if (!l.deviceid.isEmpty() && !l.deviceid.equals(device)) {
                return err("1", "线路已绑定其他设备");
            }
        }
        l.deviceid = device;
        return ok("绑定成功", l);
    }

    private Object lineInfo(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return err("1004", "登录已失效");
        }
        String[] why = {""};
        Line l = ownLine(a, p.get("mylineid"), why);
        if (l != null && !l.deviceid.equals(p.getOrDefault("deviceid", ""))) {
            why[0] = "线路未绑定本设备";
            l = null;
        }
        return l == null ? err("1", why[0]) : ok("ok", l);
    }

    private Object unbind(Map<String, String> p) {
        Account a = user(p);
        Line l = a == null ? null : lines.get(p.getOrDefault("mylineid", ""));
        if (l == null || !l.owner.equals(a.userid)) {
            return err("1", "线路不存在");
        }
        l.deviceid = "";
        return ok("解绑成功", null);
    }

    private Object setRandCity(Map<String, String> p) {
        Account a = user(p);
        String[] why = {"登录已失效"};
        Line l = a == null ? null : ownLine(a, p.get("mylineid"), why);
        if (l == null) {
            return err("1", why[0]);
        }
        String city = p.getOrDefault("city", "");
        if (!"3".equals(l.iptype2)) {
            return err("1", "该线路不支持随机城市");
        }
        if (cities.getOrDefault(city, 0) < 1) {
            return err("1", "该城市暂无可用IP");
        }
        cities.put(city, cities.get(city) - 1);
        l.cityname = city;
        l.outip = randomIp();
        return ok("已切换到" + city, null);
    }

    private Object change(Map<String, String> p) throws IOException {
        Account a = user(p);
        String[] why = {"登录已失效"};
        Line l = a == null ? null : ownLine(a, p.get("mylineid"), why);
        if (l == null) {
            return err("1", why[0]);
        }
        if (!"3".equals(l.iptype2)) {
            return err("1", "该线路不支持更换IP");
        }
        close(l.listener);
        listen(l);
        l.outip = randomIp();
        return ok("更换成功", Map.of("s5host", l.s5host, "s5port", l.s5port, "s5pass", l.s5pass, "outip", l.outip));
    }

    private Object realname(Map<String, String> p) {
        Account a = user(p);
        if (a == null) {
            return err("1004", "登录已失效");
        }
        String fullname = p.getOrDefault("fullname", "").trim(), idcard = p.getOrDefault("idcard", "").trim();
        if (a.realname == 1) {
            return err("1", "已实名认证");
        }
        if (fullname.isEmpty() || !idcard.matches("\\d{17}[\\dXx]")) {
            return err("1", "请填写姓名和18位身份证号码");
        }
        a.fullname = fullname;
        a.idcard = idcard;
        a.realname = 1;
        return ok("ok", Map.of("certUrl", url() + "/cert?userid=" + a.userid + "&nonce=" + UUID.randomUUID()));
    }

    private Object exitAddress(HttpExchange ex) {
        Line l = activeLine;
        String ip = l != null ? l.outip : ex.getRemoteAddress().getAddress().getHostAddress();
        return Map.of("ip", ip, "city", l != null ? l.cityname : "");
    }

    private String page(String path, Map<String, String> p) {
        Account a = user(p);
        StringBuilder html = new StringBuilder("<html><body><ul>");
        if (a == null) {
            html.append("<li>登录已失效</li>");
        } else if (path.equals("/api/mylineList2")) {
            for (Line l : lines.values()) {
                if (l.owner.equals(a.userid)) {
                    html.append(String.format("<li>%s %s %s 到期:%s <button onclick=\"JSBridge.bindLine('%s')\">绑定</button>"
                            + "<button onclick=\"JSBridge.unbindLine('%s')\">解绑</button></li>",
                            l.mylineid, l.cityname, l.gamename, l.endtime, l.mylineid, l.mylineid));
                }
            }
        } else {
            for (Map.Entry<String, Integer> c : cities.entrySet()) {
                html.append(String.format("<li>%s 剩余:%d <button onclick=\"JSBridge.setRandCity('%s')\">选择</button></li>",
                        c.getKey(), c.getValue(), c.getKey()));
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** A PNG of four digits drawn as seven-segment figures (no font is needed). */
    private byte[] captcha(String deviceid) throws IOException {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        captchas.put(deviceid, code);
        int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{2, 0, 12, 3}, {13, 2, 3, 12}, {13, 16, 3, 12}, {2, 27, 12, 3}, {0, 16, 3, 12}, {0, 2, 3, 12}, {2, 14, 12, 3}};
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0x1565C0));
        for (int i = 0; i < 4; i++) {
            int bits = segs[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits >> s & 1) == 1) {
                    g.fillRect(8 + i * 23 + rects[s][0], 5 + rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- SOCKS5

    private void listen(Line l) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        l.listener = listener;
        l.s5port = String.valueOf(listener.getLocalPort());
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    Thread session = new Thread(() -> socks(l, s));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Greeting and username/password step; an accepted session stays the exit until it closes. */
    private void socks(Line l, Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            byte[] methods = new byte[2];
            if (in.readNBytes(methods, 0, 2) < 2 || methods[0] != 5) {
                return;
            }
            boolean userPass = false;
            for (byte m : in.readNBytes(methods[1])) {
                userPass |= m == 2;
            }
            out.write(new byte[]{5, (byte) (userPass ? 2 : 0xFF)});
            if (!userPass) {
                return;
            }
            // The version byte of the username/password request is read and dropped without the
            // RFC 1929 check that it equals 1.
            in.read();
            String user = new String(in.readNBytes(in.read()), StandardCharsets.UTF_8);
            String pass = new String(in.readNBytes(in.read()), StandardCharsets.UTF_8);
            boolean ok = user.equals(l.s5user) && pass.equals(l.authPass);
            if (ok) {
                activeLine = l;
            }
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            if (!ok) {
                return;
            }
            // After authentication no RFC 1928 request such as CONNECT is read or answered and
            // nothing is relayed; the connection is only held open until the client closes it.
            while (in.read() >= 0) {
                // the session carries the tunnel until the client closes it
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            if (activeLine == l) {
                activeLine = null;
            }
        }
    }

    private static void close(ServerSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
