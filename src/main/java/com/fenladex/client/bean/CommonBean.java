/*
 * Holds a response's error code and message as strings, read through getters only.
 */
package com.fenladex.client.bean;

public class CommonBean {
    private String msg;
    private String errcode;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }
}
