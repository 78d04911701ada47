package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

/**
 * Redundancy policy of a storage pool: the Chinese and English labels of the template map to the
 * policy the pool request carries ("replication" keeps only the replica count).
 */
public enum RedundancyEnum {
    // 中文枚举
    REPLICATION("副本", "replication"),
    // 英文枚举
    REPLICATION_EN("Replication", "replication"),
    /**
     * Matching is exact, so the lowercase label needs its own constant. Here name and value are
     * both "replication".
     */
    REPLICATION_EN_LOW("replication", "replication"),
    EC("EC", "ec"),
    EC_EN_LOW("ec", "ec");

    private final String name;

    private final String value;

    private static Map<String, String> standardNameMap;

    RedundancyEnum(String name, String value) {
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
            for (RedundancyEnum redundancyEnum : values()) {
                standardNameMap.put(redundancyEnum.getName(), redundancyEnum.getValue());
            }
        }
        // An unknown or null label gives "", because HashMap accepts a null key.
        return standardNameMap.getOrDefault(name, "");
    }
}
