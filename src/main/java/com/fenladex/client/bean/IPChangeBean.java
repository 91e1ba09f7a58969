/*
 * Response to a line change: an error code and a message, plus a Data payload with s5host, s5port,
 * s5pass and outip, all kept as strings.
 */
package com.fenladex.client.bean;

public class IPChangeBean {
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

    /**
     * The port is a String, so callers must parse it before using it as a number.
     */
    public static class Data {
        private String s5host;
        private String s5port;
        private String s5pass;
        private String outip;

        public String getS5host() {
            return s5host;
        }

        public String getS5port() {
            return s5port;
        }

        public String getS5pass() {
            return s5pass;
        }

        public String getOutip() {
            return outip;
        }
    }
}
