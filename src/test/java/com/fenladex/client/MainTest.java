/*
 * Checks MainActivity after signIn: how it binds or clears a line at start, drops late answers
 * once closed, keeps one set of tab fragments across recreation, and reacts to the update banner,
 * a 1004 heartbeat, the profile rows, logout and quit. Tests change the server's state or
 * Common.API_SERVER before launching, then read back the stored preferences (sp) and the views'
 * text.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.fenladex.client.utils.Common;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class MainTest extends AppTestBase {

    @Test
    public void withNoSavedLineTheServerBindsOne() {
        signIn();
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> text(main, R.id.text_nodename).startsWith("服务器:"));
        // The server chooses the line, so the test reads the chosen id back from the saved
        // nodeuser and builds the expected label from the server's record of that line.
        String line = sp.get("nodeuser", "").toString();
        assertEquals("服务器:" + line + "-" + server.line(line).get("cityname"), text(main, R.id.text_nodename));
        assertEquals(MyApplication.getInstance().getDeviceid(), server.line(line).get("deviceid"));
        assertEquals("设备号:" + sp.get("deviceNo", ""), text(main, R.id.textDeviceNo));
    }

    @Test
    public void leavingWhileTheLineBindIsPendingDropsItsAnswer() throws Exception {
        signIn();
        AtomicInteger open = new AtomicInteger();
        // Counts requests queued minus requests finished on the app's Volley queue, so the test
        // can wait until every request the screen started has ended one way or another.
        MyApplication.getInstance().getVolleyQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.decrementAndGet();
            }
        });
        // This socket never accepts, so connections sit unanswered in its backlog; requests sent
        // to it stay pending until the try block closes it, and then they fail.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Common.API_SERVER = "http://127.0.0.1:" + silent.getLocalPort();
            // Pause, stop and destroy all run while the requests are still pending, so their
            // failures arrive after the activity is gone.
            controller(MainActivity.class, new Intent(app, MainActivity.class)).pause().stop().destroy();
        }
        // The server goes away unanswered, so the requests fail after the screen is gone.
        waitFor(() -> open.get() == 0);
    }

    @Test
    public void recreatedMainHoldsOneSetOfTabs() {
        signIn();
        ActivityController<MainActivity> main = controller(MainActivity.class, new Intent(app, MainActivity.class));
        // recreate() builds a new activity from saved state; restored fragments plus newly added
        // ones would give more than three, and the home tab must be the one shown.
        main.recreate();
        FragmentManager fm = main.get().getSupportFragmentManager();
        assertEquals(3, fm.getFragments().size());
        assertTrue(fm.findFragmentByTag("FM_HOME").requireView().isShown());
    }

    @Test
    public void anExpiredSavedLineIsClearedAtStart() throws Exception {
        signIn();
        useLine("1002");
        sp.put("nodeuser", "1003");
        sp.put("lineinfo", sp.get("lineinfo", "").toString().replace("\"1002\"", "\"1003\""));
        launch(MainActivity.class);
        waitFor(() -> sp.get("nodeuser", "x").toString().isEmpty());
        assertEquals("", sp.get("lineinfo", "x"));
    }

    @Test
    public void updateBannerLeadsToTheLoginScreen() {
        // A latestVersion above the app's 1.1.9 makes the version check offer an update and shows
        // the banner; tapping it must empty the token and open login.
        server.latestVersion = "1.2.0";
        signIn();
        MainActivity main = launch(MainActivity.class);
        View banner = main.findViewById(R.id.layout_update);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertNotNull(started(LoginActivity.class));
        assertEquals("", sp.get("token", "x"));
    }

    @Test
    public void heartbeatAnswered1004LogsOut() {
        signIn();
        MainActivity main = launch(MainActivity.class);
        // dropSessions clears every token on the server, so the next heartbeat gets errcode 1004;
        // idling the main looper for 61 seconds runs any timed work due in that span.
        server.dropSessions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> started(LoginActivity.class) != null);
        assertTrue(main.isFinishing());
        assertEquals("", sp.get("password", "x"));
    }

    @Test
    public void tabsShowTheirFragmentsAndProfileRowsOpenTheAccountScreens() {
        signIn();
        MainActivity main = launch(MainActivity.class);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        FragmentManager fm = main.getSupportFragmentManager();
        nav.setSelectedItemId(R.id.nav_buy);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fm.findFragmentByTag("FM_BUY").isHidden());
        assertTrue(fm.findFragmentByTag("FM_HOME").isHidden());
        nav.setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentByTag("FM_BUY").isHidden());
        View profile = fm.findFragmentByTag("FM_MORE").requireView();
        assertTrue(profile.isShown());
        // Parallel arrays: tapping the row labelled rows[i] must start screens[i].
        Class<?>[] screens = {UserinfoActivity.class, RealnameActivity.class, KefuActivity.class, AboutActivity.class};
        String[] rows = {"个人中心", "实名认证", "联系客服", "关于"};
        for (int i = 0; i < rows.length; i++) {
            tap(profile, rows[i]);
            assertNotNull(rows[i], started(screens[i]));
        }
        nav.setSelectedItemId(R.id.nav_connect);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fm.findFragmentByTag("FM_HOME").isHidden());
    }

    @Test
    public void logoutAndCloseAppFromTheProfileScreen() throws Exception {
        signIn();
        useLine("1002");
        ActivityController<MainActivity> main = controller(MainActivity.class, new Intent(app, MainActivity.class));
        UserinfoActivity userinfo = launch(UserinfoActivity.class);
        assertEquals("用户ID:demo", text(userinfo, R.id.userinfo_userid));
        // Empties the queue of started services so that the next one read after logout is the stop
        // request.
        while (shadowOf(app).getNextStartedService() != null) {
            // the service starts from MainActivity's launch
        }
        tap(userinfo.getWindow().getDecorView(), "退出登录");
        // Logout comes back through MainActivity as a new intent; once it reaches the live
        // controller, login must be started and VPN_STOP sent with quit set.
        main.newIntent(started(MainActivity.class));
        assertNotNull(started(LoginActivity.class));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("VPN_STOP", stop.getAction());
        assertTrue(stop.getBooleanExtra("quit", false));
        for (String key : new String[]{"token", "password", "nodeuser", "lineinfo"}) {
            assertEquals(key, "", sp.get(key, "x"));
        }

        // A fresh main screen and profile screen test the quit row, which must finish MainActivity
        // once its intent arrives.
        ActivityController<MainActivity> again = controller(MainActivity.class, new Intent(app, MainActivity.class));
        UserinfoActivity second = launch(UserinfoActivity.class);
        tap(second.getWindow().getDecorView(), "退出程序");
        again.newIntent(started(MainActivity.class));
        assertTrue(again.get().isFinishing());
    }
}
