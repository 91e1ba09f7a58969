/*
 * Response with an error code, a message and a list of products, each with an id, a name and a
 * monthly price as strings; IPPrdAdapter shows these rows and reports prdid on tap.
 */
package com.fenladex.client.bean;

import java.util.List;

public class IPPrdBean {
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
        private String prdid;
        private String prdName;
        private String monthPrice;

        public String getPrdid() {
            return prdid;
        }

        public String getPrdName() {
            return prdName;
        }

        /**
         * The price is kept as text, and IPPrdAdapter shows it as is, followed by its unit.
         */
        public String getMonthPrice() {
            return monthPrice;
        }
    }
}
