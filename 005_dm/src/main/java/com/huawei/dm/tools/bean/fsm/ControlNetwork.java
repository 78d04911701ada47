/*
 * Describes the network settings of one control node (management IP, control IP, gateway, prefix,
 * IP version and interface name) as a plain bean. Its fastjson keys are snake_case, so
 * managementIp, for example, is read and written as management_ip.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

public class ControlNetwork {

    /**
     * 节点带内管理IP
     */
    @JSONField(name = "management_ip")
    private String managementIp;

    /**
     * 节点控制IP
     */
    @JSONField(name = "ctrl_ip")
    private String ctrlIp;

    /**
     * 默认网关IP(带内管理IP)
     */
    @JSONField(name = "default_gateway")
    private String defaultGateWay = "0.0.0.0";

    /**
     * 带内管理IP掩码
     */
    @JSONField(name = "subnet_prefix")
    private String subnetPrefix;

    /**
     * IP类型: ipv4 or ipv6
     */
    @JSONField(name = "ip_version")
    private String ipVersion;

    /**
     * iface网口名称
     */
    @JSONField(name = "iface_name")
    private String ifaceName;

    @Override
    public String toString() {
        return "ControlNetwork{" +
                "managementIp='" + managementIp + '\'' +
                ", ctrlIp='" + ctrlIp + '\'' +
                ", defaultGateWay='" + defaultGateWay + '\'' +
                ", subnetPrefix='" + subnetPrefix + '\'' +
                ", ipVersion='" + ipVersion + '\'' +
                ", ifaceName='" + ifaceName + '\'' +
                '}';
    }

    public String getManagementIp() {
        return managementIp;
    }

    public void setManagementIp(String managementIp) {
        this.managementIp = managementIp;
    }

    public String getCtrlIp() {
        return ctrlIp;
    }

    public void setCtrlIp(String ctrlIp) {
        this.ctrlIp = ctrlIp;
    }

    public String getDefaultGateWay() {
        return defaultGateWay;
    }

    public void setDefaultGateWay(String defaultGateWay) {
        this.defaultGateWay = defaultGateWay;
    }

    public String getSubnetPrefix() {
        return subnetPrefix;
    }

    public void setSubnetPrefix(String subnetPrefix) {
        this.subnetPrefix = subnetPrefix;
    }

    public String getIpVersion() {
        return ipVersion;
    }

    public void setIpVersion(String ipVersion) {
        this.ipVersion = ipVersion;
    }

    public String getIfaceName() {
        return ifaceName;
    }

    public void setIfaceName(String ifaceName) {
        this.ifaceName = ifaceName;
    }
}
