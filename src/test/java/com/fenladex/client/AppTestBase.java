/*
 * Base class for the app's Robolectric tests. Before each test it starts the API server, takes the
 * application and the "fenladex" preferences, and creates the VPN service so binding to it works.
 * After each test it destroys the activities newest first, then the service, stops the Volley
 * queue and stops the server. The helpers act as a user would, polling the main looper while
 * network threads answer.
 */
package com.fenladex.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenladex.client.service.MyVpnService;
import com.fenladex.client.utils.SPUtil;
import com.fenladex.stubs.ApiServer;
import com.fenladex.stubs.Start;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the stand-in API server, as the start command does, and drives it as a
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The test API server started for this test; its url() prefixes direct requests.
     */
    protected ApiServer server;
    protected Application app;
    protected SPUtil sp;
    protected MyVpnService service;
    /**
     * Every activity built through controller, kept so stopAll can tear each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = Start.serve();
        app = RuntimeEnvironment.getApplication();
        sp = new SPUtil(app, "fenladex");
        service();
    }

    @After
    public void stopAll() {
        // Newest first, the reverse of launch order.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // Stops the service's local HTTP API and closes any tunnel, so nothing carries over to the
        // next test.
        service.onDestroy();
        // The application's shared Volley queue is stopped so its threads do not keep serving
        // requests after the server is gone.
        MyApplication.getInstance().getVolleyQueue().stop();
        server.stop();
    }

    protected <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist and its
        // first requests are sent.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(c);
        return c;
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return controller(screen, new Intent(app, screen)).get();
    }

    /** Idles the main looper until the condition holds, while the network threads answer. */
    protected void waitFor(BooleanSupplier condition) {
        // A ten-second deadline, checked after each poll. The looper is idled before each check so
        // callbacks posted by network threads run first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity the app started, if it is of that class; it is taken off the list. */
    protected Intent started(Class<?> screen) {
        // Only peeks, and consumes only on a class match, so a start of another activity stays
        // queued.
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
            return shadowOf(app).getNextStartedActivity();
        }
        return null;
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the visible view that shows this word. */
    protected static void tap(View root, String word) {
        // A missing word fails the test instead of leaving it to a null pointer.
        View v = find(root, word);
        if (v == null) {
            fail("no " + word);
        }
        v.performClick();
    }

    private static View find(View v, String word) {
        // Depth-first in child order, so the first match wins. contentEquals compares the word
        // against the view's CharSequence text.
        if (v instanceof TextView && word.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in through the login screen. */
    protected void signIn() {
        LoginActivity login = launch(LoginActivity.class);
        // Waits until the screen enables the login button before typing and clicking.
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        type(login, R.id.edit_userid, "demo");
        type(login, R.id.edit_passwd, "demo123");
        login.findViewById(R.id.btnLogin).performClick();
        // Success is seen as a start of MainActivity, which is taken off the started list.
        waitFor(() -> started(MainActivity.class) != null);
    }

    /** Binds a line on the server for this device and saves it, as NodeActivity's result does. */
    protected void useLine(String mylineid) throws Exception {
        // Binds through the API directly, without the UI, using the token and device id the
        // sign-in saved.
        String reply = post("/api/ipuserBind", "token=" + sp.get("token", "") + "&mylineid=" + mylineid
                + "&deviceid=" + sp.get("deviceid", ""));
        sp.put("nodeuser", mylineid);
        // Only the reply's "data" object is saved. Going through a Map turns its numbers into
        // doubles, so a port of 1080 is saved as 1080.0.
        sp.put("lineinfo", new Gson().toJson(new Gson().fromJson(reply, Map.class).get("data")));
    }

    /** The VPN service, created so that binding to it works as the system does for the app. */
    private void service() {
        // Created but not started; starts reach it only through deliverServiceStarts.
        service = Robolectric.buildService(MyVpnService.class).create().get();
        // A bindService call for MyVpnService in the app gets this instance's LocalBinder, because
        // onBind with a plain intent returns it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyVpnService.class), service.onBind(new Intent()));
    }

    /** Hands the service the starts that the app asked for. */
    protected void deliverServiceStarts() {
        Intent i;
        // Robolectric only records startService intents; this loop hands each one to the service
        // in order, each with start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(i, 0, 1);
        }
    }

    protected String post(String path, String form) throws Exception {
        // Setting doOutput makes HttpURLConnection send a POST with the form as its body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Takes a full URL, not a path on the test server.
     */
    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
