package com.fenladex.client.bean;

/**
 * One entry of a drop-down: the label shown and the value sent. toString gives the label, since
 * an ArrayAdapter shows each item by toString.
 */
public class OptionItem {
    private final String label;
    private final String value;

    /**
     * value is what gets sent: OptionItem("和平精英", "2") shows 和平精英 and sends gameid "2".
     */
    public OptionItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
