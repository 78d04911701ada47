/*
 * Names worksheets. Each constant holds the sheet name string that getValue returns. Most
 * constants carry their own name as their value, but CLUSTER_INFO holds "ClUSTER_INFO",
 * STORAGE_NODE_INFO holds "CLUSTE_NODE_INFO", EDS_NODE_SERVICE holds
 * "CONVERGE_NODE_SERVICE_CONFIG" and STORGAE_POOL_CONFIG_INFO holds "STORAGE_POOL_CONFIG_INFO".
 * Sheet names must come from getValue, not name().
 */
package com.huawei.dm.tools.bean.commonenum;

public enum SheetEnum {
    // 工作表名
    STORAGE_DEPLOY("STORAGE_DEPLOY"),
    STORAGE_POOL("STORAGE_POOL"),
    STORAGE_NETWORK_CONFIG("STORAGE_NETWORK_CONFIG"),
    STORAGE_NETWORK("STORAGE_NETWORK"),
    MINI_STORAGE_NODE("MINI_STORAGE_NODE"),
    MINI_COMPUTE_NODE("MINI_COMPUTE_NODE"),
    STORAGE_IP("STORAGE_IP"),
    MANAGEMENT_IP("MANAGEMENT_IP"),
    FUSION_SPHERE_STORAGE("FUSION_SPHERE_STORAGE"),
    NTP_CONFIG("NTP_CONFIG"),
    TIME_CONFIG("TIME_CONFIG"),
    STORAGE_ACCOUNT("STORAGE_ACCOUNT"),
    CLUSTER_INFO("ClUSTER_INFO"),
    MANAGER_NODE_INFO("MANAGER_NODE_INFO"),
    SECONDARY_MANAGER_IP("SECONDARY_MANAGER_IP"),
    CONTROL_CLUSTER_INFO("CONTROL_CLUSTER_INFO"),
    STORAGE_IP_SEGMENT("STORAGE_IP_SEGMENT"),
    STORGAE_POOL_CONFIG_INFO("STORAGE_POOL_CONFIG_INFO"),
    DISK_POOL_CONFIG_INFO("DISK_POOL_CONFIG_INFO"),
    STATIC_ROUTE_STRATEGY("STATIC_ROUTE_STRATEGY"),
    STORAGE_NODE_INFO("CLUSTE_NODE_INFO"),
    NETWORK_PLAN("NETWORK_PLAN"),
    MULTI_IP_NETWORK("MULTI_IP_NETWORK"),
    EDS_NODE_SERVICE("CONVERGE_NODE_SERVICE_CONFIG"),
    DATA_CLUSTER_CONFIG("DATA_CLUSTER_CONFIG"),
    OBS_SINGLE_OBS_CLUSTER("OBS_SINGLE_OBS_CLUSTER"),
    OBS_MULTI_OBS_CLUSTER("OBS_MULTI_OBS_CLUSTER"),
    NTP_SERVICE_CONFIG("NTP_SERVICE_CONFIG"),
    ISCSI_NETWORK_INFO("ISCSI_NETWORK_INFO"),
    ACTION_STEP_INFO("ACTION_STEP_INFO");

    private String value;

    SheetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changing the value affects every user of the constant for the rest of the run.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
