package com.huawei.dm.tools.bean.commonenum;

/**
 * The two phases of a cluster deployment, each with its own status file: deploying the storage
 * software (deploy_status.json) and configuring its resources (config_resource_status.json).
 */
public enum PhaseEnum {
    DEPLOYMENT_PHASE("deployment_phase"),
    CONFIG_STORAGE_RESOURCE("config_storage_resource");

    private String value;

    PhaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static boolean contains(String type) {
        for (PhaseEnum phaseEnum : PhaseEnum.values()) {
            if (phaseEnum.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
