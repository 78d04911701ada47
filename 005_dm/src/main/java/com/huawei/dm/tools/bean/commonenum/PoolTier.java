/*
 * Maps storage pool tier labels, in Chinese and English, to tier codes through a label-to-code map
 * built on the first lookup. Unrecognized input yields an empty string.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 存储池层级
 */
public enum PoolTier {
    /**
     * 中文枚举数据
     */
    WARM_TIER("温", "0"),
    WARM_TIER_EN("warm", "0"),
    COLD_TIER("冷", "4"),
    COLD_TIER_EN("cold", "4"),
    HOT_TIER("热", "1"),
    HOT_TIER_EN("hot", "1"),
    DEFAULT_TIER("默认", "-1"),
    BLANK("", "-1");

    private String name;
    private String value;
    private static Map<String, String> standardNameMap;

    PoolTier(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static String getValueByName(String name) {
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (PoolTier poolTier : values()) {
                standardNameMap.put(poolTier.getName(), poolTier.getValue());
            }
        }
        // Purely alphabetic input is lowercased with the root locale, so "HOT" or "Cold" match the
        // English labels. Chinese labels skip this step. The empty name does not match the pattern
        // and gives "-1" through BLANK. A null name throws here.
        if (name.matches("[a-zA-Z]+")) {
            name = name.toLowerCase(Locale.ROOT);
        }
        return standardNameMap.getOrDefault(name, "");
    }

}
