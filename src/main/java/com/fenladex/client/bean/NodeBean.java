/*
 * Response listing line groups: each DataBean has a group, a name and a list of LineBean entries.
 * Each LineBean describes one line with its id, outip, s5 connection fields, end time, type, city
 * and game name. Only s5host and s5port have setters, so they are the only line fields that code
 * can change after the object is built.
 */
package com.fenladex.client.bean;

import java.util.List;

public class NodeBean {
    private String errcode;
    private String msg;
    private List<DataBean> data;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String group;
        private String name;
        /**
         * The list is stored as nodes but returned by getLine, so any mapping by field name has to
         * use nodes.
         */
        private List<LineBean> nodes;

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the stored list itself, so a change made to one of its LineBean entries also
         * shows in this group.
         */
        public List<LineBean> getLine() {
            return nodes;
        }

        /**
         * Has the same set of fields as IPInfoBean.Data, but it is a distinct type.
         */
        public static class LineBean {
            private String mylineid;
            private String outip;
            private String s5host;
            private String s5port;
            private String s5user;
            private String s5pass;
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

            /**
             * Setters exist only for host and port, so a caller can point a line at another host
             * and port while every other field stays as received.
             */
            public void setS5host(String s5host) {
                this.s5host = s5host;
            }

            public String getS5port() {
                return s5port;
            }

            public void setS5port(String s5port) {
                this.s5port = s5port;
            }

            public String getS5user() {
                return s5user;
            }

            public String getS5pass() {
                return s5pass;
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

            public String getEndtime() {
                return endtime;
            }
        }
    }
}
