/*
 * Maps each cluster state to its code string through value(); the code "1" belongs to both
 * PACIFIC_OFFLINE and ONLINE.
 */
package com.huawei.rest.model.constant;

/**
 * 集群状态.
 */
public enum ClusterStatus {

    /**
     * 在线.
     */
    PACIFIC_ONLINE("0"),

    /**
     * 离线.
     */
    PACIFIC_OFFLINE("1"),

    ONLINE("1"),

    OFFLINE("2"),

    UNKNOWN("3");

    private String value;

    private ClusterStatus(String value) {
        this.value = value;
    }

    public String value(){
        return value;
    }
}
