/*
 * Response to a real-name request: an error code, a message and a Data payload holding one certUrl
 * string.
 */
package com.fenladex.client.bean;

public class RealnameRequestBean {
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
         * The URL is returned as received, and nothing here checks its form.
         */
        private String certUrl;

        public String getCertUrl() {
            return certUrl;
        }
    }
}
