/*
 * Response holding an error code, a message and one Data record that describes a line: its id,
 * outip, the s5 host, port, user and password, the end time, the type, the city and the game name,
 * all as strings. Data has the same fields as NodeBean.DataBean.LineBean, but it is a separate
 * class, so one cannot be passed where the other is expected.
 */
package com.fenladex.client.bean;

public class IPInfoBean {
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
        private String mylineid;
        private String outip;
        private String s5host;
        private String s5port;
        private String s5user;
        private String s5pass;
        /**
         * The end time is kept as raw text, and any date parsing is left to the caller.
         */
        private String endtime;
        private String iptype2;
        private String cityname;
        private String gamename;

        public String getMylineid() {
            return mylineid;
        }

        public String getOutip() {
            return outip;
        }

        public String getS5host() {
            return s5host;
        }

        public String getS5port() {
            return s5port;
        }

        public String getS5user() {
            return s5user;
        }

        public String getS5pass() {
            return s5pass;
        }

        public String getEndtime() {
            return endtime;
        }

        public String getIptype2() {
            return iptype2;
        }

        public String getCityname() {
            return cityname;
        }

        public String getGamename() {
            return gamename;
        }
    }
}
