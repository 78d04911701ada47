/*
 * Has no setter or constructor, so configFileList stays null unless the field is set directly.
 */
package com.huawei.dm.tools.bean.mobile;

import java.util.List;

/**
 * Root of config/mobile.xml: {@code <root><configFileList><configfile>...</configfile></configFileList></root>}.
 */
public class MobileConfig {
    private List<ConfigFile> configFileList;

    public List<ConfigFile> getConfigFileList() {
        return configFileList;
    }
}
