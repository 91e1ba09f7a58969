/*
 * Signup response holding an error code, a message and a Data object.
 */
package com.fenladex.client.bean;

public class SignupBean {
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
     * Data has one field, userid, and no accessors.
     */
    public static class Data {
        private String userid;
    }
}
