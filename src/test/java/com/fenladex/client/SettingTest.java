/*
 * Checks that SettingActivity lists only some installed apps and saves the proxy-mode switch and
 * the chosen apps to preferences on pause. On the next launch both come back, and the main
 * screen's proxy button shows the mode.
 */
package com.fenladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class SettingTest extends AppTestBase {

    /**
     * Registers a package with the Robolectric package manager; flags carries ApplicationInfo bits
     * such as FLAG_SYSTEM.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The rows of the app list, by package name. */
    private static Map<String, Switch> rows(SettingActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_app);
        // A RecyclerView has no child rows until it is measured and laid out; 1000 by 4000 pixels
        // leaves room for every row of the few packages here.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        Map<String, Switch> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.tv_package_name)).getText().toString(),
                    list.getChildAt(i).findViewById(R.id.switch_save));
        }
        return rows;
    }

    @Test
    public void switchAndChosenAppsAreSavedAndComeBack() {
        install("com.example.game", 0);
        install("com.tencent.mm", 0);
        install("com.android.settings", ApplicationInfo.FLAG_SYSTEM);
        ActivityController<SettingActivity> first = controller(SettingActivity.class, new Intent(app, SettingActivity.class));
        Map<String, Switch> rows = rows(first.get());
        // Of the three installed packages only com.example.game may be listed: the system app, the
        // other ordinary package and the app itself must all be left out.
        assertTrue(rows.containsKey("com.example.game"));
        assertFalse(rows.containsKey("com.tencent.mm"));
        assertFalse(rows.containsKey("com.android.settings"));
        assertFalse(rows.containsKey(app.getPackageName()));

        ((Switch) first.get().findViewById(R.id.switch_proxy_mode)).setChecked(true);
        rows.get("com.example.game").setChecked(true);
        // Saving happens on pause: the switch is stored as "1" and the package goes into applist.
        first.pause();
        assertEquals("1", sp.get("proxymode", ""));
        assertTrue(sp.get("applist", "").toString().contains("com.example.game"));

        SettingActivity again = launch(SettingActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.switch_proxy_mode)).isChecked());
        assertTrue(rows(again).get("com.example.game").isChecked());

        signIn();
        assertEquals("指定应用(开)", text(launch(MainActivity.class), R.id.btnProxyMode));
    }
}
