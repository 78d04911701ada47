package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

/**
 * Encryption of a storage pool: the Chinese and English labels of the template map to the value
 * the pool request carries.
 */
public enum EncryptionType {
    // 中文枚举
    NONE("不加密", "0"),
    // 英文枚举
    NONE_EN("None", "0"),
    /**
     * Both labels of one level map to the same value. Lookup is by label, so each label needs its
     * own constant.
     */
    SELF_ENCRYPTING("自加密", "1"),
    SELF_ENCRYPTING_EN("Self-encrypting", "1");

    private final String name;

    private final String value;

    private static Map<String, String> standardNameMap;

    EncryptionType(String name, String value) {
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
     * Matching is exact; an unknown label returns an empty string.
     */
    public static String getValueByName(String name) {
        // Built on the first call. Because values() is never empty, it is built only once. There
        // is no locking: two threads may both build it, but with equal content.
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (EncryptionType encryptionType : values()) {
                standardNameMap.put(encryptionType.getName(), encryptionType.getValue());
            }
        }
        // An unknown or null label gives "", because HashMap accepts a null key.
        return standardNameMap.getOrDefault(name, "");
    }
}
