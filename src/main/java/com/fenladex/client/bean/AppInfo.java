package com.fenladex.client.bean;

/**
 * An installed app as the per-app proxy list shows it.
 */
public class AppInfo {
    /**
     * Both fields are final and set once. appName is for display; packageName names the app.
     */
    private final String appName;
    private final String packageName;

    public AppInfo(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }
}
