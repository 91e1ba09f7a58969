/*
 * Holds an ip and city pair as strings.
 */
package com.fenladex.client.bean;

public class IPBean {
    private String ip;
    private String city;

    public String getIp() {
        return ip;
    }

    /**
     * Returns ip unchanged, the same value as getIp.
     */
    public String getHiddenIp() {
        return ip;
    }

    public String getCity() {
        return city;
    }
}
