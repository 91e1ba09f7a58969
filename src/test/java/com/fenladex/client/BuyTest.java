/*
 * Robolectric tests of the buy tab. They check the product list and balance, the game field's
 * filtering, and that a product needs a chosen game. They also check that a chosen game opens
 * BuyActivity, whose link carries the right path and a signature recomputed here by md5. A last
 * test calls the game adapter's filter directly to check that its passes do not share results.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenladex.client.adapter.GameArrayAdapter;
import com.fenladex.client.bean.OptionItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class BuyTest extends AppTestBase {

    /**
     * Switches the bottom navigation to the buy tab and waits for both products. Measuring and
     * laying out the RecyclerView makes it create child views; without that, getChildAt returns
     * null.
     */
    private RecyclerView openBuyTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_buy);
        RecyclerView products = main.findViewById(R.id.rv_ipprd);
        waitFor(() -> products.getAdapter().getItemCount() == 2);
        products.measure(0, 0);
        products.layout(0, 0, 1000, 1000);
        return products;
    }

    @Test
    public void productsGamesAndBalanceShowAndAProductNeedsAGame() {
        signIn();
        MainActivity main = launch(MainActivity.class);
        RecyclerView products = openBuyTab(main);
        assertEquals("月卡线路 - 30元/月", ((TextView) products.getChildAt(0).findViewById(R.id.tvNamePrice)).getText().toString());
        waitFor(() -> text(main, R.id.text_money).equals("账户余额:100.00"));

        AutoCompleteTextView game = main.findViewById(R.id.actv_game);
        waitFor(() -> game.getAdapter().getCount() == 3);
        // Filtering runs asynchronously, so the test waits for the count to drop to the one game
        // matching the typed text.
        game.setText("和平");
        waitFor(() -> game.getAdapter().getCount() == 1);
        assertEquals("和平精英", game.getAdapter().getItem(0).toString());

        // With no game chosen, a click shows the prompt toast and starts no BuyActivity.
        products.getChildAt(0).performClick();
        assertEquals("请选择游戏项目", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(started(BuyActivity.class));
    }

    @Test
    public void aProductWithAChosenGameOpensTheSignedShopLink() throws Exception {
        signIn();
        MainActivity main = launch(MainActivity.class);
        RecyclerView products = openBuyTab(main);
        AutoCompleteTextView game = main.findViewById(R.id.actv_game);
        waitFor(() -> game.getAdapter().getCount() == 3);
        game.setText("和平精英");
        // Idling lets the work posted by setText finish before the click reads the chosen game.
        shadowOf(Looper.getMainLooper()).idle();
        // The second product has prdid "12", and the chosen game's value is "2".
        products.getChildAt(1).performClick();
        Intent buy = started(BuyActivity.class);
        assertEquals("12", buy.getStringExtra("prdid"));
        assertEquals("2", buy.getStringExtra("gameid"));

        // Builds BuyActivity from the very intent MainActivity produced.
        BuyActivity shop = controller(BuyActivity.class, buy).get();
        // The shadow keeps the last URL given to loadUrl; the WebView itself loads nothing here.
        Uri link = Uri.parse(shadowOf((WebView) shop.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(link.toString().endsWith("&url=" + URLEncoder.encode("/member/ipuserAdd?prdid=12&gameid=2", "UTF-8")));
        assertEquals(sp.get("tid", ""), link.getQueryParameter("tokenid"));
        String expected = link.getQueryParameter("ti") + link.getQueryParameter("nonce") + sp.get("token", "");
        assertEquals(md5(expected), link.getQueryParameter("sign"));
    }

    @Test
    public void aGameFilterPassKeepsItsResultsWhileTheNextPassRuns() throws Exception {
        Filter filter = new GameArrayAdapter(app, android.R.layout.simple_list_item_1,
                List.of(new OptionItem("和平精英", "2"), new OptionItem("王者荣耀", "1"))).getFilter();
        // performFiltering is protected, so it is reached by reflection and called twice in a row
        // on one filter.
        Method pass = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        pass.setAccessible(true);
        Object first = pass.invoke(filter, "和平");
        pass.invoke(filter, "王者");
        // The first pass's result must still hold only its own match after the second pass, so
        // each pass has to build a separate list.
        assertEquals("[和平精英]", first.getClass().getField("values").get(first).toString());
    }

    /**
     * Recomputes MD5 here rather than through MD5Util, so the signature checks do not depend on
     * the code under test.
     */
    static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
