/*
 * Response with an error code, a message and a list of game entries, each with an id, a first
 * character and a name.
 */
package com.fenladex.client.bean;

import java.util.List;

public class GameBean {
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

    /**
     * The fields have no setters, so only whatever deserializes this class fills them.
     */
    public static class DataBean {
        private String id;
        private String firstChar;
        private String gameName;    // JSON中实际字段是gameName

        // Getter方法
        public String getId() {
            return id;
        }

        public String getGameName() {
            return gameName;
        }

        public String getFirstChar() {
            return firstChar;
        }
    }
}
