package com.huawei.dm.tools.bean.mobile;

/**
 * One "name = value" line of a generated configuration file: {@code <item><name/><value/></item>}.
 */
public class ConfigItem {
    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only value can be replaced; name stays as read from the XML.
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // the value may be a password
        return name;
    }
}
