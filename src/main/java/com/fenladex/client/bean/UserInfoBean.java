/*
 * User profile response: an error code, a message and Data with the mobile number, balance,
 * real-name flag, full name, ID card and agent contact handles.
 */
package com.fenladex.client.bean;

public class UserInfoBean {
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
        private String mobile;
        private String money;
        /**
         * realname is the only int field here; the others are strings, so money stays text and
         * must be parsed before any arithmetic.
         */
        private int realname;
        private String fullname;
        private String idcard;
        private String agentQQ;
        private String agentWechat;

        public String getMobile() {
            return mobile;
        }

        public String getMoney() {
            return money;
        }

        public int getRealname() {
            return realname;
        }

        public String getFullname() {
            return fullname;
        }

        public String getIdcard() {
            return idcard;
        }

        public String getAgentQQ() {
            return agentQQ;
        }

        public String getAgentWechat() {
            return agentWechat;
        }
    }
}
