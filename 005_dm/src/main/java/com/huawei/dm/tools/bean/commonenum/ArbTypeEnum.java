/*
 * Maps arbitration type labels, in Chinese and several English spellings, to an internal code.
 * getValueByName builds a label-to-code map on first use and reuses it afterwards.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

public enum ArbTypeEnum {
    /**
     * 中文枚举数据
     */
    BMC("BMC", "bmc"),
    LOCAL("本地仲裁", "local"),
    /**
     * 大写英文枚举数据
     */
    LOCAL_EN("Static priority", "local"),
    /**
     * 小写英文枚举数据
     */
    LOCAL_EN_LOW("static priority", "local"),
    /**
     * 英文本地仲裁
     */
    LOCAL_EN_V2("Local Arbitration", "local");

    private final String name;

    private final String value;

    private static Map<String, String> standardNameMap;

    ArbTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The map is filled only while null or empty. Lookups are exact and case-sensitive: "Static
     * priority" and "static priority" both give "local" only because each has its own constant.
     * Any other label gives an empty string.
     */
    public static String getValueByName(String name) {
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (ArbTypeEnum arbTypeEnum : values()) {
                standardNameMap.put(arbTypeEnum.getName(), arbTypeEnum.getValue());
            }
        }
        return standardNameMap.getOrDefault(name, "");
    }
}
