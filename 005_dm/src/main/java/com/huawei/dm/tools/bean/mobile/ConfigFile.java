/*
 * Holds one configuration file from mobile.xml. There are only getters, so the name, filename and
 * items stay null unless the fields are set directly.
 */
package com.huawei.dm.tools.bean.mobile;

import java.util.List;

/**
 * A configuration file that the docking step writes: {@code <configfile><name/><filename/><items>
 * <item>...</item></items></configfile>}.
 */
public class ConfigFile {
    private String name;

    private String filename;

    private List<ConfigItem> items;

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public List<ConfigItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // The items part is printed through ConfigItem.toString, which shows only item names.
        return "ConfigFile{name='" + name + "', filename='" + filename + "', items=" + items + '}';
    }
}
