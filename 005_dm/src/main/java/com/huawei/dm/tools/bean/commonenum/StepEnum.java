/*
 * Lists deployment steps, each with a step number and a string key. Callers can check whether a
 * key exists or move to the step after it by number. Numbers run from 1 to 13 with no step 7.
 */
package com.huawei.dm.tools.bean.commonenum;

/**
 * 所有现存的步骤枚举
 */
public enum StepEnum {
    DEPLOY_PRECHECK(1, "deploy_precheck"),
    DEPLOY_MANAGER_NODE(2, "deploy_manager_node"),
    ADD_STORAGE_NODE(3, "add_storage_node"),
    CONFIG_STORAGE_NETWORK(4, "config_storage_network"),
    DEPLOY_STORAGE_SOFTWARE(5, "deploy_storage_software"),
    CREATE_CONTROL_CLUSTER(6, "create_control_cluster"),
    IMPORT_LICENSE(8, "import_license"),
    CLOSE_DEDUPLICATION(9, "close_deduplication"),
    CREATE_POOL(10, "create_pool"),
    CLOSE_NTP(11, "close_ntp"),
    CONFIG_DATA_CLUSTER_MODULES(12, "config_data_cluster_modules"),
    CONFIG_EDS_SERVICE(13, "config_eds");

    private String value;
    private int step;

    StepEnum(int step, String value) {
        this.step = step;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Compares each key exactly and case-sensitively; a null type returns false.
     */
    public static boolean contains(String type) {
        for (StepEnum stepEnum : StepEnum.values()) {
            if (stepEnum.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the key's number, adds one and returns the constant with that number. An unknown key
     * starts from 0 and so returns DEPLOY_PRECHECK. create_control_cluster (6) finds no step 7 and
     * returns null, as does config_eds (13).
     */
    public static StepEnum getNextStep(String value) {
        int stepNum = 0;
        for (StepEnum stepEnum : StepEnum.values()) {
            if (stepEnum.getValue().equals(value)) {
                stepNum = stepEnum.getStep();
                break;
            }
        }
        stepNum += 1;
        for (StepEnum stepEnum : StepEnum.values()) {
            if (stepEnum.getStep() == stepNum) {
                return stepEnum;
            }
        }
        return null;
    }
}
