/*
 * Runs the connect button through to the VPN service and checks status text, button drawable and
 * shown IP at each stage. The test server's SOCKS5 listener for the chosen line decides the
 * outcome: the shown IP matches the line's outip only while an authenticated session is open.
 * ShadowVpnBuilder.last records the builder's routes and its allowed or disallowed apps.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fenladex.stubs.ShadowVpnBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

public class VpnTest extends AppTestBase {

    private MainActivity main;

    @Before
    public void grantVpn() {
        // A null prepare result makes VpnService.prepare report permission as already given, so no
        // consent screen comes between the tap and the connection.
        ShadowVpnService.setPrepareResult(null);
    }

    private MainActivity connect(String mylineid) throws Exception {
        signIn();
        useLine(mylineid);
        main = launch(MainActivity.class);
        deliverServiceStarts();
        main.findViewById(R.id.btn_connect).performClick();
        // These are read right after the click, before any further service start is delivered, so
        // they show the connecting stage.
        assertEquals("状态:连接中", text(main, R.id.textStatus));
        assertEquals(R.drawable.btn_cricle_3, background());
        return main;
    }

    private int background() {
        return shadowOf(main.findViewById(R.id.btn_connect).getBackground()).getCreatedFromResId();
    }

    private void waitForStatus(String status) {
        waitFor(() -> {
            deliverServiceStarts();
            return text(main, R.id.textStatus).equals(status);
        });
    }

    @Test
    public void connectShowsTheExitIpAndTappingAgainDisconnects() throws Exception {
        connect("1002");
        waitFor(() -> {
            deliverServiceStarts();
            return text(main, R.id.textIP).equals("当前IP:" + server.line("1002").get("outip"));
        });
        assertEquals("状态:已连接", text(main, R.id.textStatus));
        assertEquals(R.drawable.btn_cricle_2, background());
        assertEquals(List.of(app.getPackageName()), ShadowVpnBuilder.last.disallowed);
        assertEquals(List.of("0.0.0.0/0"), ShadowVpnBuilder.last.routes);

        main.findViewById(R.id.btn_connect).performClick();
        waitForStatus("状态:未连接");
        assertEquals(R.drawable.btn_circle, background());
        assertEquals("", text(main, R.id.textIP));
    }

    @Test
    public void aLineWhosePasswordTheServerRefusesEndsDisconnected() throws Exception {
        connect("1004");
        waitForStatus("状态:未连接");
        assertEquals(R.drawable.btn_circle, background());
    }

    @Test
    public void changeIpStoresTheNewUpstreamOrShowsTheServerMessage() throws Exception {
        connect("1001");
        waitFor(() -> {
            deliverServiceStarts();
            // Server outips have the form 203.0.113.x, so a shown IP starting with 2 means the
            // first one has arrived.
            return text(main, R.id.textIP).startsWith("当前IP:2");
        });
        String oldPort = server.line("1001").get("s5port");
        View change = main.findViewById(R.id.btnChangeIP);
        assertEquals(View.VISIBLE, change.getVisibility());
        // ApiServer.change closes the line's listener, opens a new one on a fresh port and draws a
        // new outip, so the test waits for both changes.
        change.performClick();
        waitFor(() -> text(main, R.id.textIP).equals("当前IP:" + server.line("1001").get("outip"))
                && !server.line("1001").get("s5port").equals(oldPort));
        String port = server.line("1001").get("s5port");
        assertNotEquals(oldPort, port);
        assertTrue(sp.get("lineinfo", "").toString().contains("\"s5port\":\"" + port + "\""));
        assertTrue(MyApplication.getInstance().getLineinfo().contains("\"s5port\":\"" + port + "\""));
        // The local API that took the switch answers this device alone, not another address.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 9080).close());
    }

    @Test
    public void changeIpOnAnotherLineShowsTheServerMessage() throws Exception {
        connect("1002");
        waitForStatus("状态:已连接");
        main.findViewById(R.id.btnChangeIP).performClick();
        waitForToast("该线路不支持更换IP");
    }

    @Test
    public void withChosenAppsOnlyThoseAreRouted() throws Exception {
        sp.put("proxymode", "1");
        sp.put("applist", "com.example.game,com.example.chat");
        connect("1002");
        waitForStatus("状态:已连接");
        // In chosen-app mode exactly the apps in applist are allowed, in that order, and nothing
        // is disallowed, not even the app itself.
        assertEquals(List.of("com.example.game", "com.example.chat"), ShadowVpnBuilder.last.allowed);
        assertTrue(ShadowVpnBuilder.last.disallowed.isEmpty());
    }
}
