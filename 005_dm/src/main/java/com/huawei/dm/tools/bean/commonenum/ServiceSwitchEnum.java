/*
 * Converts switch labels (on/off, yes/no and enable/disable, in Chinese and English) to booleans
 * through a label-to-boolean map built on the first lookup. Each English word has one capitalized
 * and one lowercase constant, and only those exact spellings match.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

public enum ServiceSwitchEnum {
    /**
     * 开关
     */
    OPEN("开启", true),
    CLOSE("关闭", false),
    YES_CHINESE("是", true),
    NO_CHINESE("否", false),
    /**
     * 英文大写
     */
    YES_EN("YES", true),
    NO_EN("NO", false),
    YES_EN_LOW("yes", true),
    NO_EN_LOW("no", false),
    ENABLE_EN("Enable", true),
    DISABLE_EN("Disable", false),
    ENABLE_EN_LOW("enable", true),
    DISABLE_EN_LOW("disable", false);

    private String name;
    private boolean isTrue;
    private static Map<String, Boolean> standardNameMap;

    /**
     * ServiceSwitchEnum
     *
     * @param name   String
     * @param isTrue boolean
     */
    ServiceSwitchEnum(String name, boolean isTrue) {
        this.name = name;
        this.isTrue = isTrue;
    }

    /**
     * getValueByName
     *
     * @param name String
     * @return boolean
     */
    public static boolean getValueByName(String name) {
        // The map is built only while null or empty, so a setName or setTrue made after the first
        // lookup is not seen here.
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (ServiceSwitchEnum serviceSwitchEnum : ServiceSwitchEnum.values()) {
                standardNameMap.put(serviceSwitchEnum.getName(), serviceSwitchEnum.getTrue());
            }
        }
        // An unlisted label gives false, the same result as an explicit off: "Yes" and "ENABLE"
        // both return false.
        return standardNameMap.getOrDefault(name, false);
    }

    public String getName() {
        return name;
    }

    /**
     * setName
     *
     * @param name String
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * getTrue
     *
     * @return boolean
     */
    public boolean getTrue() {
        return isTrue;
    }

    /**
     * setTrue
     *
     * @param aTrue boolean
     */
    public void setTrue(boolean aTrue) {
        isTrue = aTrue;
    }
}
