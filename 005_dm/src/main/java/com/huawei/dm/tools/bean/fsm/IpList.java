/*
 * One IP entry of a network: either a single ipAddress or an ipSegment range, plus the subnet
 * prefix and the default gateway. All four are read and written under snake_case fastjson keys.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Nothing here checks that only one of ipAddress and ipSegment is set, or that subnetPrefix is
 * non-null. Both rules from the field comments are left to the code that fills or reads the
 * object.
 */
public class IpList {

    @JSONField(name = "ip_address")
    private String ipAddress;

    /**
     * ip地址段,和ipAddress两者选其一
     */
    @JSONField(name = "ip_segment")
    private IpSegment ipSegment;

    /**
     * subnet_prefix必选字段，不能为null
     */
    @JSONField(name = "subnet_prefix")
    private String subnetPrefix;

    @JSONField(name = "default_gateway")
    private String defaultGateway;

    @Override
    public String toString() {
        return "IpList{" +
                ", ipAddress='" + ipAddress + '\'' +
                ", ipSegment=" + ipSegment +
                ", subnetPrefix='" + subnetPrefix + '\'' +
                ", defaultGateway='" + defaultGateway + '\'' +
                '}';
    }

    public void setIpSegment(IpSegment ipSegment) {
        this.ipSegment = ipSegment;
    }

    public IpSegment getIpSegment() {
        return ipSegment;
    }

    public void setSubnetPrefix(String subnetPrefix) {
        this.subnetPrefix = subnetPrefix;
    }

    public String getSubnetPrefix() {
        return subnetPrefix;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
