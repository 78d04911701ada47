package com.huawei.dm.tools.bean.deploymanager;

/**
 * An uploaded deployment package: the HTTPS port it came in on and its file name (package.json).
 */
public class DeployPackage {
    /**
     * 0 until set.
     */
    private int port;

    private String name;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
