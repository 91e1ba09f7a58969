/*
 * Settings screen with a proxy-mode switch and a selectable list of installed apps, both persisted
 * through SPUtil in the "fenladex" preferences file. The switch writes "1" or "0" under proxymode
 * as soon as it changes. The app selection is held by AppAdapter and written under applist as a
 * comma-joined string only in onPause. On creation the saved string is split back into a set and
 * passed to the adapter with the scanned apps.
 */
package com.fenladex.client;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenladex.client.adapter.AppAdapter;
import com.fenladex.client.bean.AppInfo;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingActivity extends BaseActivity {
    private Switch switchProxyMode;
    private RecyclerView recyclerView;
    private AppAdapter appAdapter;
    private SPUtil mSPUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar_title);
        TextView title = toolbar.findViewById(R.id.title_name);
        title.setText("设置");

        mSPUtil = new SPUtil(SettingActivity.this, "fenladex");
        switchProxyMode = findViewById(R.id.switch_proxy_mode);
        recyclerView = findViewById(R.id.recycler_view_app);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<AppInfo> installedApps = getInstalledApps();
        Set<String> selectedPackages = loadSelectedPackages();

        appAdapter = new AppAdapter(this, installedApps, selectedPackages);
        recyclerView.setAdapter(appAdapter);

        // Checked state is restored before the listener is attached, so restoring it does not
        // write the preference a second time.
        if (mSPUtil.get("proxymode", "0").toString().equals("1")) {
            switchProxyMode.setChecked(true);
        }
        switchProxyMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSPUtil.put("proxymode", "1");
                } else {
                    mSPUtil.put("proxymode", "0");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause stores the selection however the screen is left; until then the adapter
        // is the only holder of the current selection.
        saveSelectedPackages();
    }

    /**
     * Collects non-system apps except this app and the entries of Common.EXCLUDED_APPS, plus the
     * system-flagged package com.android.chrome. The two conditions disagree on FLAG_SYSTEM, so no
     * package is added twice.
     */
    private List<AppInfo> getInstalledApps() {
        List<AppInfo> apps = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo appInfo : packages) {
            if (!isUserApp(appInfo) && appInfo.packageName.equals("com.android.chrome")) {
                String appName = pm.getApplicationLabel(appInfo).toString();
                String packageName = appInfo.packageName;
                apps.add(new AppInfo(appName, packageName));
            }

            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !isExcludedApp(appInfo.packageName)) {
                String appName = pm.getApplicationLabel(appInfo).toString();
                String packageName = appInfo.packageName;
                apps.add(new AppInfo(appName, packageName));
            }
        }
        return apps;
    }

    /**
     * An app counts as a user app when FLAG_SYSTEM is clear in its flags.
     */
    public static boolean isUserApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private boolean isExcludedApp(String packageName) {
        if (packageName.equals(getApplication().getPackageName())) {
            return true;
        }

        for (String ex_pkg : Common.EXCLUDED_APPS) {
            if (ex_pkg.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void saveSelectedPackages() {
        Set<String> selectedPackages = appAdapter.getSelectedPackages();
        mSPUtil.put("applist", TextUtils.join(",", selectedPackages));
    }

    /**
     * Example: "a.b,c.d" gives {"a.b", "c.d"}. An empty saved value splits into one empty string,
     * so the set then holds "" rather than being empty.
     */
    private Set<String> loadSelectedPackages() {
        String savedPackages = mSPUtil.get("applist", "").toString().trim();
        return new HashSet<>(Arrays.asList(savedPackages.split(",")));
    }
}
