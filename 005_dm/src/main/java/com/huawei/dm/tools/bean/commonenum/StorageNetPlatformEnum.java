/*
 * Maps storage network plane labels, in Chinese and English, to plane codes. getValueByKey builds
 * a key-to-code map on its first call and reuses it afterwards.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

public enum StorageNetPlatformEnum {
    /**
     * 中文
     */
    STORAGE_FRONT_ENUM_CN("存储前端", "storage_front"),
    STORAGE_BACKEND_ENUM_CN("存储后端", "storage_back"),
    STORAGE_CONTROL_ENUM_CN("控制平面", "storage_control"),
    /**
     * 英文
     */
    STORAGE_FRONT_ENUM_EN("Storage front-end plane", "storage_front"),
    STORAGE_BACKEND_ENUM_EN("Storage back-end plane", "storage_back"),
    STORAGE_CONTROL_ENUM_EN("Control plane", "storage_control");
    private String value;
    private static Map<String, String> standardNameMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Holds the display label that getValueByKey matches against; the constructor sets it, as it
     * does value.
     */
    private String key;

    StorageNetPlatformEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The parameter is matched against each constant's key, not its value, exactly and
     * case-sensitively: "Control plane" gives "storage_control", while "control plane" gives an
     * empty string.
     */
    public static String getValueByKey(String name) {
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (StorageNetPlatformEnum storageNetPlatformEnum : values()) {
                standardNameMap.put(storageNetPlatformEnum.getKey(), storageNetPlatformEnum.getValue());
            }
        }
        return standardNameMap.getOrDefault(name, "");
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
