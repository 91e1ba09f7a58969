/*
 * Login response with an error code, a message and a Data record holding the token, tid, device
 * number and user id.
 */
package com.fenladex.client.bean;

public class LoginBean {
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
     * All four fields are strings with getters only, and nothing here checks that token or userid
     * is present.
     */
    public static class Data {
        private String token;
        private String tid;
        private String deviceNo;
        private String userid;

        public String getUserid() {
            return userid;
        }

        public String getToken() {
            return token;
        }

        public String getTid() {
            return tid;
        }

        public String getDeviceNo() {
            return deviceNo;
        }
    }
}
