/*
 * Pairs a network type, read and written as network_type, with a list of servers identified only
 * by their internal management IP.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class NetworkValidity {

    /**
     * 网络模式
     */
    @JSONField(name = "network_type")
    private String networkType;

    private List<Servers> servers;

    /**
     * A non-static inner class, so each Servers entry must be created through an enclosing
     * NetworkValidity instance.
     */
    public class Servers {
        private String managementInternalIp;

        public void setManagementInternalIp(String managementInternalIp) {
            this.managementInternalIp = managementInternalIp;
        }

        public String getManagementInternalIp() {
            return  this.managementInternalIp;
        }
    }
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkType() {
        return  this.networkType;
    }

    public void setServers(List<Servers> servers) {
        this.servers = servers;
    }

    public List<Servers> getServers() {
        return  this.servers;
    }
}
