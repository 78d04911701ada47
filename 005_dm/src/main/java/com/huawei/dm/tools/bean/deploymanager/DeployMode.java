package com.huawei.dm.tools.bean.deploymanager;

/**
 * Deploy mode of a cluster (lldmode/deploymode.json): name is the cluster key (float IP and
 * cluster name), mode the requested deploy_mode.
 */
public class DeployMode {
    /**
     * The cluster key is made of the float IP and the cluster name. mode holds a deploy_mode text
     * such as "mini".
     */
    private String name;

    private String mode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
