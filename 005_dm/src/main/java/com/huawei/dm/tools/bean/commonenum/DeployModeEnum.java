package com.huawei.dm.tools.bean.commonenum;

/**
 * The deploy_mode of an install request; the minimal mode must name a cluster of the uploaded
 * template.
 */
public enum DeployModeEnum {
    /**
     * The only mode defined; "mini" is the deploy_mode text of a request.
     */
    MINI_MODE("mini");

    private String value;

    DeployModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
