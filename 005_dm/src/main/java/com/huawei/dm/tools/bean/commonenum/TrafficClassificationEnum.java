/*
 * Maps the wording of a traffic classification method, in two Chinese variants and one English
 * variant, to a numeric code: every PCP constant carries 1 and every DSCP constant carries 2. On
 * first use, getValueByName fills a static map from each constant's key to its value, then answers
 * lookups from that map.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

/**
 * 流量分类方法枚举
 */
public enum TrafficClassificationEnum {
    /**
     * PCP
     */
    PCP("使用VLAN头部的PCP域", 1),
    /**
     * DSCP
     */
    DSCP("使用IP头部的DSCP域", 2),
    /**
     * PCP
     */
    PCP_NEW("使用VLAN头部的PCP位", 1),
    /**
     * DSCP
     */
    DSCP_NEW("使用IP头部的DSCP位", 2),
    /**
     * PCP
     */
    PCP_EN("By using PCP bits on the VLAN header", 1),
    /**
     * DSCP
     */
    DSCP_EN("By using DSCP bits on the IP header", 2);

    private String key;

    private int value;

    private static Map<String, Integer> standardNameMap;

    TrafficClassificationEnum(String key, int value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 获取当前流量分类name的code，如果传入名称错误，则返回流量分类方法默认code
     *
     * @param name 流量分类方法name
     * @return code
     */
    public static int getValueByName(String name) {
        // The map is rebuilt whenever it is null or empty. All six keys differ, so no put replaces
        // another and the map ends with six entries.
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (TrafficClassificationEnum trafficClassificationEnum : TrafficClassificationEnum.values()) {
                standardNameMap.put(trafficClassificationEnum.getKey(), trafficClassificationEnum.getValue());
            }
        }
        // A name that matches no key, null included, gets PCP's code 1; for example "By using DSCP
        // bits on the IP header" gives 2, and "DSCP" gives 1.
        return standardNameMap.getOrDefault(name, PCP.getValue());
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
