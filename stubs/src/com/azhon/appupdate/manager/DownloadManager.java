package com.azhon.appupdate.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the app-update library's DownloadManager (not served by the registry), with the
 * Builder members that LoginActivity calls. download() shows the new version, its size and its
 * description; the confirm button downloads apkUrl into the app's cache as apkName off the main
 * thread. A forced upgrade can't be dismissed.
 */
public class DownloadManager {
    private final Builder b;

    private DownloadManager(Builder b) {
        this.b = b;
    }

    public void download() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(b.activity)
                .setTitle("发现新版本 " + b.versionName)
                .setMessage("大小:" + b.apkSize + "\n" + b.description)
                .setCancelable(!b.forced)
                .setPositiveButton("升级", (d, w) -> new Thread(this::fetch).start());
        if (!b.forced) {
            dialog.setNegativeButton("取消", null);
        }
        dialog.show();
    }

    private void fetch() {
        File apk = new File(b.activity.getCacheDir(), b.apkName);
        String result = "下载完成";
        try (InputStream in = new URL(b.apkUrl).openStream(); OutputStream out = new FileOutputStream(apk)) {
            // The file is only saved and no installation follows, unlike the library, which opens
            // the installer when the download ends.
            in.transferTo(out);
        } catch (Exception e) {
            result = "下载失败";
        }
        String msg = result;
        b.activity.runOnUiThread(() -> Toast.makeText(b.activity, msg, Toast.LENGTH_SHORT).show());
    }

    public static class Builder {
        private final Activity activity;
        private String apkUrl = "", apkName = "update.apk", versionName = "", apkSize = "", description = "";
        private boolean forced;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String v) { apkUrl = v; return this; }
        public Builder apkName(String v) { apkName = v; return this; }
        public Builder smallIcon(int v) { return this; }
        public Builder enableLog(boolean v) { return this; }
        public Builder forcedUpgrade(boolean v) { forced = v; return this; }
        /**
         * The version code is ignored here, while the library compares it with the installed
         * version before offering the update.
         */
        public Builder apkVersionCode(int v) { return this; }
        public Builder apkVersionName(String v) { versionName = v; return this; }
        public Builder apkSize(String v) { apkSize = v; return this; }
        public Builder apkDescription(String v) { description = v; return this; }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
