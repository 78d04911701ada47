package com.huawei.dm.tools.bean.commonenum;

/**
 * Status of a deploy step or of a whole phase, as the status files hold it, and the task statuses
 * that the cluster's deploy manager answers ("failure", "executing").
 */
public enum DeployStatusEnum {
    WAITING("waiting"),
    RUNNING("running"),
    SUCCESS("success"),
    FAILED("failed"),
    IGNORE("ignore"),
    NOT_SUCCESS("not_success"),
    /**
     * FAILURE and EXECUTING are task statuses from the deploy manager. FAILED and RUNNING are
     * status-file values.
     */
    FAILURE("failure"),
    EXECUTING("executing");

    private String value;

    DeployStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changes the constant for the whole JVM: every later getValue returns the new text.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
