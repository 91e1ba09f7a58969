/*
 * Covers the two web pages that change a line: NodeActivity loads the server's line list and
 * RandCityActivity its city list. The test calls the pages' JSBridge methods directly instead of
 * clicking the HTML buttons. It checks the results on the server, in the stored line JSON and on
 * the main screen.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.fenladex.client.utils.JSBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class NodeTest extends AppTestBase {

    private static JSBridge bridge(Activity a) {
        // Fetches the object registered on the screen's WebView under the name JSBridge.
        return (JSBridge) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("JSBridge");
    }

    @Test
    public void theServerPageBindsALineForTheConnectTab() throws Exception {
        signIn();
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> text(main, R.id.text_nodename).startsWith("服务器:"));
        main.findViewById(R.id.layout_select_node).performClick();
        // The recorded intent is used both to build NodeActivity and to pass its result back to
        // main, as Android's result delivery would.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        NodeActivity node = controller(NodeActivity.class, forResult.intent).get();
        String page = shadowOf((WebView) node.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page.startsWith(server.url() + "/api/mylineList2?token=" + sp.get("token", "")));
        assertTrue(get(page).contains("JSBridge.bindLine('1002')"));

        bridge(node).bindLine("1003");
        waitForToast("线路已到期，请续费");
        assertFalse(node.isFinishing());
        bridge(node).unbindLine("1002");
        waitForToast("解绑成功");
        bridge(node).bindLine("1002");
        waitFor(node::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(node).getResultCode());

        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(node).getResultIntent());
        assertEquals("服务器:1002-北京", text(main, R.id.text_nodename));
        assertEquals("游戏项目:和平精英", text(main, R.id.text_gamename));
        assertTrue(text(main, R.id.text_endtime).startsWith("到期日期:20"));
        assertEquals("1002", sp.get("nodeuser", ""));
        assertTrue(sp.get("lineinfo", "").toString().contains("\"s5user\":\"u1002\""));
    }

    @Test
    public void randomCityMovesAThreeTypeLine() throws Exception {
        signIn();
        useLine("1001");
        MainActivity main = launch(MainActivity.class);
        View randCity = main.findViewById(R.id.btnRandCity);
        assertEquals(View.VISIBLE, randCity.getVisibility());
        randCity.performClick();
        Intent open = started(RandCityActivity.class);
        RandCityActivity city = controller(RandCityActivity.class, open).get();
        String page = shadowOf((WebView) city.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page.endsWith("&mylineid=1001"));
        assertTrue(get(page).contains("JSBridge.setRandCity('广州')"));

        // ApiServer lists 杭州 with 0 IPs left and 广州 with 1, so the first choice fails and the
        // second succeeds, taking the last IP and setting the line's city.
        bridge(city).setRandCity("杭州");
        waitForToast("该城市暂无可用IP");
        assertFalse(city.isFinishing());
        bridge(city).setRandCity("广州");
        waitFor(city::isFinishing);
        assertEquals("广州", server.line("1001").get("cityname"));
    }
}
