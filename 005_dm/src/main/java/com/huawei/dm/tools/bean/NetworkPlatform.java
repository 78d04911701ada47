/*
 * Holds the platform's network settings, which are a primary port, a standby port, a floating IP
 * and a default gateway, and reads them by HA mode. In "single" mode the standby view falls back
 * to the primary port, and the floating IP is returned only in "double" mode.
 */
package com.huawei.dm.tools.bean;

/**
 * 平台Ip地址信息
 */
public class NetworkPlatform {

    private Port portPrimary = new Port();

    private Port portStandby = new Port();

    private String floatIp = "";

    private String defaultGateway = "";

    private String haMode = "";

    public Port getPortPrimary() {
        return portPrimary;
    }

    public void setHaMode(String mode) {
        this.haMode = mode;
    }

    public Port getPortStandby() {
        if ("single".equals(haMode)) {
            return portPrimary;
        }
        return portStandby;
    }

    public void setFloatIp(String ip) {
        this.floatIp = ip;
    }

    public void setDefaultGateway(String ip) {
        this.defaultGateway = ip;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public String getFloatIp() {
        // Any other mode, including the initial empty one, gives the primary port's IP.
        if ("double".equals(haMode)) {
            return floatIp;
        }
        return portPrimary.getIp();

    }

    /**
     * 平台安装主机是否完成
     *
     * @return 主机信息是否完整
     */
    public boolean isPrimaryCompleted() {
        return !defaultGateway.equals("") && portPrimary.isCompleted();
    }

    /**
     * 平台安装备机是否完成
     *
     * @return 备机信息是否完整
     */
    public boolean isStandbyCompleted() {
        // Goes through the mode-aware getters, so in "single" mode only the gateway and a complete
        // primary port are needed.
        return !defaultGateway.equals("") && !getFloatIp().equals("") && getPortStandby().isCompleted();
    }

}
