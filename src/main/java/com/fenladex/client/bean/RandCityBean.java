/*
 * Response with an error code, a message and a list of city entries, each with a province, city,
 * city name and remaining count, all as strings.
 */
package com.fenladex.client.bean;

import java.util.List;

public class RandCityBean {
    private String errcode;
    private String msg;
    private List<DataItem> data;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataItem> getData() {
        return data;
    }

    public static class DataItem {
        private String province;
        private String city;
        private String cityName;
        /**
         * remainCount is text, so counts must be parsed before they are compared; as strings, "10"
         * sorts before "9".
         */
        private String remainCount;

        // Getter方法
        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getCityName() {
            return cityName;
        }

        public String getRemainCount() {
            return remainCount;
        }
    }
}
