/*
 * Version-check response: an error code, a message and Data with a result, the latest version, the
 * APK size, content text and a url, all as strings.
 */
package com.fenladex.client.bean;

public class VersionBean {
    private String errcode;
    private String msg;
    private Data data;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Versions are strings, so comparing them needs parsing; as plain text, "1.10" sorts
         * before "1.9".
         */
        private String result;
        private String lastVersion;
        private String apkSize;
        private String content;
        private String url;

        public String getResult() {
            return result;
        }

        public String getLastVersion() {
            return lastVersion;
        }

        public String getApkSize() {
            return apkSize;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }
    }
}
